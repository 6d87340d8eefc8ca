/*
 * Checks how model metadata strings map to runtime, model and data types, and how
 * ExternalModelLoader builds NeuralNets from a temporary folder, filling in defaults and failing
 * when the meta file is absent.
 */
package com.draritro.mlbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void metaDataNamesAreReadIntoTypes() {
        // Names that do not match fall back: TFLITE in capitals gives NONE, segmentation gives
        // IMAGE_CLASSIFY and bfloat gives FLOAT.
        assertEquals(NeuralNet.RUNTIME_TYPE.TFMOBILE, NeuralNet.extToRuntimeType("pb"));
        assertEquals(NeuralNet.RUNTIME_TYPE.NONE, NeuralNet.extToRuntimeType("TFLITE"));
        assertEquals(NeuralNet.MODEL_TYPE.OBJECT_DETECTION, NeuralNet.toModelType("SSD"));
        assertEquals(NeuralNet.MODEL_TYPE.GAN, NeuralNet.toModelType("generative"));
        assertEquals(NeuralNet.MODEL_TYPE.IMAGE_CLASSIFY, NeuralNet.toModelType("segmentation"));
        assertEquals(NeuralNet.DTYPE.QUANTIZED_UINT8, NeuralNet.toDTYPE("UINT8"));
        assertEquals(NeuralNet.DTYPE.FLOAT, NeuralNet.toDTYPE("bfloat"));
    }

    @Test
    public void modelsOfAFolderTakeDefaultsAndNeedItsMetaData() throws IOException {
        File dir = Files.createTempDirectory("models").toFile();
        Files.writeString(new File(dir, "meta-data.json").toPath(), "{\"b.dlc\": {\"name\": \"big\", \"xres\": 320}}");
        // notes.txt has an extension outside the supported list, so only a.pb and b.dlc become
        // nets.
        for (String file : new String[] {"a.pb", "b.dlc", "notes.txt"}) Files.writeString(new File(dir, file).toPath(), "");
        ArrayList<NeuralNet> nets = ExternalModelLoader.GetModelsArrayList(RuntimeEnvironment.getApplication(),
                dir.getPath(), new String[] {"tflite", "pb", "dlc"}, "meta-data.json");
        // Directory listing order is not fixed, so the nets are sorted by name and SNPE: big comes
        // first.
        nets.sort((x, y) -> x.getName().compareTo(y.getName()));
        assertEquals(2, nets.size());
        assertEquals("SNPE: big", nets.get(0).getName());
        assertEquals(0, nets.get(0).getInputSize());
        // a.pb has no metadata entry, so its name defaults to the file name; the pretty name keeps
        // a leading space.
        assertEquals(" a.pb", nets.get(1).getPrettyName());
        assertEquals(dir.getPath() + "/a.pb", nets.get(1).getNetAssetName());
        // Defaults fill in the rest: input size 224 and float inference.
        assertEquals(224, nets.get(1).getInputSize());
        assertEquals(NeuralNet.DTYPE.FLOAT, nets.get(1).getInfType());
        try {
            // A relative path is read as an asset folder; with no meta-data.json there, opening it
            // throws IOException.
            ExternalModelLoader.GetModelsArrayList(RuntimeEnvironment.getApplication(), "no-such-models",
                    new String[] {"pb"}, "meta-data.json");
            fail();
        } catch (IOException expected) {
        }
    }
}

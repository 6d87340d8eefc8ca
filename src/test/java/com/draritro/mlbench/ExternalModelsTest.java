/*
 * Checks models from bundled assets and the OBB across the TFLite, SNPE and TF Mobile runtimes:
 * which appear in the spinner, how SNPE depends on hardware, each runtime's accuracy, the GAN's
 * output image, and TensorFlowMobileClassifier and NeuralNet used directly. The helpers build a
 * float 224 px classification NeuralNet and load the purple test image at that size.
 */
package com.draritro.mlbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ExternalModelsTest {

    @Test
    public void listsBundledAndObbModelsAndRunsEachRuntime() throws Exception {
        // Reporting qcom hardware lets SNPE models join the list; snpeModelsNeedQualcommHardware
        // checks the opposite case.
        ShadowBuild.setHardware("qcom");
        App app = App.start(true);
        Spinner spinner = app.activity.findViewById(R.id.spinnerNN);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add(spinner.getItemAtPosition(i).toString());
        // All nine names must appear in exactly this order, so a change in listing order fails
        // here.
        assertEquals(List.of("TFLite: MobileNet v1 224", "TFLite: MobileNet v1 quant 224", "TFLite: SSD MobileNet v1 quant",
                "SNPE: MobileNet v1 224", "TFMobile: MobileNet v1 224", "TFLite: negative GAN",
                "TFLite: Inception v3", "TFLite: mnasnet", "TFLite: resnet v2 50"), names);

        app.devRun("SNPE: MobileNet v1 224", 3);
        // Three images give thirds: one correct at top 1 is 33.33 %, two within the top 5 is 66.67
        // %.
        assertTrue(app.pressStartAndWait().endsWith("Accuracy : 33.33 % (TOP1),  66.67 % (TOP5)"));
        assertTrue(app.text(R.id.textViewLabel1).endsWith("ms\ngreen"));

        // Choosing the drawer item again turns developer mode off, so devRun's own toggle turns it
        // back on.
        app.chooseDrawerItem(R.id.app_bar_switch_devmode);
        app.devRun("TFMobile: MobileNet v1 224", 3);
        // Images 3 and 4 are wrong here: TF Mobile keeps no score under 0.1, so 4 is not in the top 5.
        assertTrue(app.pressStartAndWait().endsWith("Accuracy : 33.33 % (TOP1),  33.33 % (TOP5)"));
        // Unlike TFLite's label, TF Mobile's holds just the label, with no time line.
        assertEquals("green", app.text(R.id.textViewLabel1));
        TextView hit = app.activity.findViewById(R.id.textViewLabel1);
        assertEquals(Color.BLACK, hit.getCurrentTextColor());
        TextView miss = app.activity.findViewById(R.id.textViewLabel2);
        assertEquals(Color.parseColor("#dd3333"), miss.getCurrentTextColor());
    }

    @Test
    public void snpeModelsNeedQualcommHardware() throws Exception {
        App app = App.start(false);
        Spinner spinner = app.activity.findViewById(R.id.spinnerNN);
        for (int i = 0; i < spinner.getCount(); i++) {
            assertTrue(!spinner.getItemAtPosition(i).toString().startsWith("SNPE"));
        }
    }

    @Test
    public void showsTheGeneratedImage() throws Exception {
        App app = App.start(false).devRun("TFLite: negative GAN", 1);
        app.pressStartAndWait();
        Bitmap shown = ((BitmapDrawable) ((ImageView) app.activity.findViewById(R.id.imageViewFull)).getDrawable()).getBitmap();
        // The second coco image: a blue (30,60,220) car on white; its negative is dark on black.
        assertEquals(224, shown.getWidth());
        // Masking with 0xFEFEFE drops the alpha and each channel's lowest bit, so a corner that is
        // black within 1 per channel passes.
        assertTrue(Integer.toHexString(shown.getPixel(0, 0)), (shown.getPixel(0, 0) & 0xFEFEFE) == 0);
        int car = shown.getPixel(112, 140);
        // The blue (30,60,220) car inverts to about (225,195,35), hence red above 200 and blue
        // below 60.
        assertTrue(Integer.toHexString(car), Color.red(car) > 200 && Color.blue(car) < 60);
    }

    @Test
    public void tensorFlowMobileClassifierClassifiesAnImage() {
        NeuralNet net = net(NeuralNet.RUNTIME_TYPE.TFMOBILE, "models/mobilenet_v1_224.pb");
        // Built from the app's assets and the NeuralNet settings, without going through the
        // activity.
        Classifier classifier = TensorFlowMobileClassifier.create(RuntimeEnvironment.getApplication().getAssets(), net);
        Bitmap image = purpleImage();
        List<Classifier.Recognition> found = classifier.recognizeImage(image);
        assertEquals("purple", found.get(0).getTitle());
        assertEquals(1, found.size());
        InferenceResult result = classifier.classifyImage(image);
        // labelNum 8 is purple's index in the labels, as test image 8 shows.
        assertEquals(8, result.labelNum);
        assertEquals("purple", result.label);
        assertEquals("purple", result.text);
        assertTrue(result.execTime > 0);
        assertTrue(classifier.getStatString().startsWith("run: "));
        classifier.close();
    }

    @Test
    public void tensorFlowMobileScoresAnImageThatNoClassPassesAsAMiss() throws Exception {
        // Eleven classes alike: each scores 1/11, under the 0.1 threshold.
        File model = File.createTempFile("flat", ".pb");
        model.deleteOnExit();
        // Written as JSON giving the input and output names, a 1x224x224x3 shape and eleven
        // identical [0, 0, 0] class entries.
        Files.writeString(model.toPath(), "{\"input\": \"input\", \"output\": \"output\", \"shape\": [1, 224, 224, 3], \"classes\": ["
                + String.join(", ", Collections.nCopies(11, "[0, 0, 0]")) + "]}");
        NeuralNet net = net(NeuralNet.RUNTIME_TYPE.TFMOBILE, model.getPath());
        Bitmap image = purpleImage();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // create must return 0, meaning the model loaded; the SNPE case below expects -2 when it
        // cannot.
        assertEquals(0, net.create(activity, activity.getAssets(), false, false));
        InferenceResult result = net.run(image);
        // With every class at 1/11, about 0.0909, none reaches 0.1, so no label is chosen:
        // labelNum -1 and text unknown.
        assertEquals(-1, result.labelNum);
        assertEquals("unknown", result.text);
        result = TensorFlowMobileClassifier.create(RuntimeEnvironment.getApplication().getAssets(), net).classifyImage(image);
        assertEquals(-1, result.labelNum);
    }

    @Test
    public void snpeModelThatFailsToLoadIsNotCreated() {
        NeuralNet net = net(NeuralNet.RUNTIME_TYPE.SNPE, "models/missing.dlc");
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A missing SNPE model file makes create return -2.
        assertEquals(-2, net.create(activity, activity.getAssets(), false, false));
    }

    /** Test image 8, a purple square, at the models' 224 px. */
    private static Bitmap purpleImage() {
        // Decoded from the drawable and scaled with filtering to 224 by 224, the input size net()
        // sets.
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                RuntimeEnvironment.getApplication().getResources(), R.drawable.ilsvrc2012_val_00000008), 224, 224, true);
    }

    private static NeuralNet net(NeuralNet.RUNTIME_TYPE runtime, String model) {
        // Only the runtime and model path vary: float input and inference, mean 128, std 128, cpu
        // and ten results are fixed.
        return new NeuralNet(runtime, "test", NeuralNet.MODEL_TYPE.IMAGE_CLASSIFY, 224, 224, 3, model, "labels.txt",
                "ILSVRC2012_validation_ground_truth_tensorflow.txt", NeuralNet.DTYPE.FLOAT, NeuralNet.DTYPE.FLOAT,
                "input", "output", 128, 128f, "cpu", 10);
    }
}

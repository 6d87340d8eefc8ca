package com.draritro.mlbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ExternalModelsTest {

    @Test
    public void listsBundledAndObbModelsAndRunsEachRuntime() throws Exception {
        ShadowBuild.setHardware("qcom");
        App app = App.start(true);
        Spinner spinner = app.activity.findViewById(R.id.spinnerNN);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add(spinner.getItemAtPosition(i).toString());
        assertEquals(List.of("TFLite: MobileNet v1 224", "TFLite: MobileNet v1 quant 224", "TFLite: SSD MobileNet v1 quant",
                "SNPE: MobileNet v1 224", "TFMobile: MobileNet v1 224", "TFLite: negative GAN",
                "TFLite: Inception v3", "TFLite: mnasnet", "TFLite: resnet v2 50"), names);

        app.devRun("SNPE: MobileNet v1 224", 3);
        assertTrue(app.pressStartAndWait().endsWith("Accuracy : 33.33 % (TOP1),  66.67 % (TOP5)"));
        assertTrue(app.text(R.id.textViewLabel1).endsWith("ms\ngreen"));

        app.chooseDrawerItem(R.id.app_bar_switch_devmode);
        app.devRun("TFMobile: MobileNet v1 224", 3);
        // Images 3 and 4 are wrong here: TF Mobile keeps no score under 0.1, so 4 is not in the top 5.
        assertTrue(app.pressStartAndWait().endsWith("Accuracy : 33.33 % (TOP1),  33.33 % (TOP5)"));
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
        assertTrue(Integer.toHexString(shown.getPixel(0, 0)), (shown.getPixel(0, 0) & 0xFEFEFE) == 0);
        int car = shown.getPixel(112, 140);
        assertTrue(Integer.toHexString(car), Color.red(car) > 200 && Color.blue(car) < 60);
    }

    @Test
    public void tensorFlowMobileClassifierClassifiesAnImage() {
        NeuralNet net = new NeuralNet(NeuralNet.RUNTIME_TYPE.TFMOBILE, "TFMobile: MobileNet v1 224",
                NeuralNet.MODEL_TYPE.IMAGE_CLASSIFY, 224, 224, 3, "models/mobilenet_v1_224.pb", "labels.txt", "",
                NeuralNet.DTYPE.FLOAT, NeuralNet.DTYPE.FLOAT, "input", "output", 128, 128f, "none", 10);
        Classifier classifier = TensorFlowMobileClassifier.create(RuntimeEnvironment.getApplication().getAssets(), net);
        Bitmap image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                RuntimeEnvironment.getApplication().getResources(), R.drawable.ilsvrc2012_val_00000008), 224, 224, true);
        List<Classifier.Recognition> found = classifier.recognizeImage(image);
        assertEquals("purple", found.get(0).getTitle());
        assertEquals(1, found.size());
        InferenceResult result = classifier.classifyImage(image);
        assertEquals(8, result.labelNum);
        assertEquals("purple", result.label);
        assertEquals("purple", result.text);
        assertTrue(result.execTime > 0);
        assertTrue(classifier.getStatString().startsWith("run: "));
        classifier.close();
    }
}

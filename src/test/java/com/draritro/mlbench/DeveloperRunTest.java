/*
 * Runs single models in developer mode and checks what the screen shows: the summary with timing
 * and TOP1/TOP5 accuracy, label colours for hits and misses, detection boxes, the fallback image
 * count and STOP. imagesInLastSummary and labelColor read results back out of the views.
 */
package com.draritro.mlbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeveloperRunTest {

    /** The image count of the last summary shown. */
    private static int imagesInLastSummary(List<String> summaries) {
        // A summary begins "Total Image : n\n", so the number sits between that prefix and the
        // first newline; "Total Image : 5\nAverage..." yields 5.
        String summary = summaries.get(summaries.size() - 1);
        return Integer.parseInt(summary.substring("Total Image : ".length(), summary.indexOf('\n')));
    }

    private int labelColor(App app, int id) {
        return ((TextView) app.activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void classifiesImagesColoursLabelsAndKeepsFewResults() throws Exception {
        App app = App.start(false).devRun("TFLite: MobileNet v1 224", 5);
        String summary = app.pressStartAndWait();
        // Images 2 to 6 are scored (1 is the load): 3 is wrong, 4 is only in the top 5.
        assertTrue(summary, summary.matches("Total Image : 5\\nAverage Inference Time : \\d+ ms\\n"
                + "Min/Max Inference Time : [1-9]\\d* ms / [1-9]\\d* ms\\nModel Load Time :[1-9]\\d* ms\\n"
                + "Accuracy : 60.00 % \\(TOP1\\),  80.00 % \\(TOP5\\)"));
        // The first label ends with the inference time, then the predicted label on its own line.
        assertTrue(app.text(R.id.textViewLabel1).endsWith("ms\ngreen"));
        // Black, #dd3333 and #777777 match the hit, the miss and the top-5-only image described
        // above.
        assertEquals(Color.BLACK, labelColor(app, R.id.textViewLabel1));
        assertEquals(Color.parseColor("#dd3333"), labelColor(app, R.id.textViewLabel2));
        assertEquals(Color.parseColor("#777777"), labelColor(app, R.id.textViewLabel3));
        // Only five images ran, so the sixth label slot stays empty.
        assertEquals("", app.text(R.id.textViewLabel6));
        // Five images count as too few for an upload, so the run ends with this toast instead of a
        // ranking page.
        assertEquals("Result not sent to the server! (Reason: Too few inference)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quantizedModelRunsWithGpuDelegate() throws Exception {
        App app = App.start(false).devRun("TFLite: MobileNet v1 quant 224", 5);
        ((CheckBox) app.activity.findViewById(R.id.checkBoxUseGPUDelegate)).performClick();
        assertTrue(app.pressStartAndWait().endsWith("Accuracy : 60.00 % (TOP1),  80.00 % (TOP5)"));
    }

    @Test
    public void countOfZeroRunsHundredImagesAndSendsTheModelResult() throws Exception {
        App app = App.start(false).devRun("TFLite: MobileNet v1 224", 0);
        ((CheckBox) app.activity.findViewById(R.id.checkBoxUseNN)).performClick();
        assertTrue(app.pressStartAndWait().startsWith("Total Image : 100\n"));
        String url = app.openRanking(App.ranking("model_rank", 1));
        // Unlike the device ranking in BenchmarkTest, the model ranking URL has no type prefix:
        // /rank/ followed by the id.
        assertEquals(App.SERVER_URL + "/rank/1", url);
        assertTrue(App.fetch(url).contains("<tr class=\"mine\"><td>1</td><td>1</td><td>TFLite: MobileNet v1 224</td>"));
        // An empty count falls back to 100 as well.
        ((EditText) app.activity.findViewById(R.id.editTextNumImg)).setText("");
        assertTrue(app.pressStartAndWait().startsWith("Total Image : 100\n"));
        assertEquals("Start", app.startButton().getText().toString());
    }

    @Test
    public void detectsObjectsWithBoxesAndTitles() throws Exception {
        App app = App.start(false).devRun("TFLite: SSD MobileNet v1 quant", 5);
        List<String> summaries = app.pressStartAndWait(null);
        // The last coco image holds a black "boat" from (14,30) to (50,60) of 64 px: in 300 px,
        // about (65,140) to (234,281).
        String last = summaries.get(summaries.size() - 2);
        // The summary before the last holds the last image's detection; 64 px scaled to 300 gives
        // 14→65.6, 30→140.6, 50→234.4 and 60→281.25, and the pattern allows a few pixels of drift,
        // such as 140 matching 1[34]\d.
        assertTrue(last, last.matches("\\d+\\.\\d% boat \\(6\\d,1[34]\\d\\),\\(2[34]\\d,28\\d\\)\\n"));
        assertTrue(summaries.toString(), summaries.get(0).contains("% car ("));
        // The full view shows the image 300 px wide, the same scale as the box coordinates.
        Bitmap shown = ((BitmapDrawable) ((ImageView) app.activity.findViewById(R.id.imageViewFull)).getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        // Pixel (150,284) lies just below the box's bottom edge near 281, where the outline is
        // drawn; it must be mostly green.
        assertTrue(Color.green(shown.getPixel(150, 284)) > 200 && Color.red(shown.getPixel(150, 284)) < 100);
    }

    @Test
    public void stopInterruptsTheRun() throws Exception {
        App app = App.start(false).devRun("TFLite: MobileNet v1 224", 100);
        // STOP arrives as the third image is logged, so the last summary must count some but not
        // all of the hundred images.
        List<String> summaries = app.pressStartAndWait(App.atImage("ilsvrc2012_val_00000003"));
        assertEquals("Start", app.startButton().getText().toString());
        int images = imagesInLastSummary(summaries);
        assertTrue(summaries.toString(), images > 0 && images < 100);
    }

    @Test
    public void stopInterruptsADetectionRunDuringItsPause() throws Exception {
        App app = App.start(false).devRun("TFLite: SSD MobileNet v1 quant", 5);
        // STOP arrives when the log reaches this coco image; the last summary must then count
        // fewer than the five requested.
        List<String> summaries = app.pressStartAndWait(App.atImage("coco_val2017_000000000632"));
        assertTrue(summaries.toString(), imagesInLastSummary(summaries) < 5);
    }
}

/*
 * Checks that OverlayView runs every callback registered with addCallback on each draw, in the
 * order they were added, by drawing twice into small Robolectric bitmaps and recording the calls.
 */
package com.draritro.mlbench;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayViewTest {
    @Test
    public void runsCallbacksInTheOrderAdded() {
        OverlayView view = new OverlayView(RuntimeEnvironment.getApplication(), null);
        List<String> calls = new ArrayList<>();
        view.addCallback(canvas -> calls.add("first"));
        view.addCallback(canvas -> calls.add("second"));
        // Two draws are expected to run both callbacks twice, so the list grows by two entries per
        // draw.
        view.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        view.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertEquals(List.of("first", "second", "first", "second"), calls);
    }
}

/*
 * Runs the full benchmark through MainActivity with and without the OBB, checking the logged
 * per-network scores, the shown total, the upload and its ranking page, and what STOP and a
 * missing OBB do.
 */
package com.draritro.mlbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BenchmarkTest {

    @Test
    public void runsTheBenchmarkModelsAndShowsTheirTotalScore() throws Exception {
        App app = App.start(true);
        app.pressStartAndWait();
        // Each score is logged as "SCORE : n"; substring(8) skips that eight-character prefix, so
        // "SCORE : 42" yields 42.
        List<Integer> scores = ShadowLog.getLogsForTag("MLBench").stream()
                .filter(log -> log.msg.startsWith("SCORE : "))
                .map(log -> Integer.parseInt(log.msg.substring(8))).collect(Collectors.toList());
        // Five networks are scored, one line each; the third, index 2, must be the one logged as
        // Inception v3 below.
        assertEquals(5, scores.size());
        int total = scores.stream().mapToInt(Integer::intValue).sum();
        assertTrue(total > 0);
        assertEquals("Score : " + total, app.text(R.id.textViewScore));
        assertTrue(ShadowLog.getLogsForTag("MLBench").stream().anyMatch(log -> log.msg.contains(
                "'TFLite: Inception v3':{'score':" + scores.get(2) + ", 'images':30,")));
        // The score is uploaded and its ranking page opened, the row of this device marked.
        String url = app.openRanking(App.ranking("device_rank", 1));
        assertEquals(App.SERVER_URL + "/rank/device_rank1", url);
        // The fetched ranking page must hold this device's row, marked with class mine, carrying
        // the same total as the screen.
        assertTrue(App.fetch(url).contains("<tr class=\"mine\"><td>1</td><td>1</td><td>robolectric</td><td>robolectric</td><td>" + total + "</td></tr>"));
    }

    @Test
    public void stopEndsTheWholeBenchmarkAndSendsNothing() throws Exception {
        App app = App.start(true);
        // STOP is pressed once the log shows image 00000003 being processed, so a network is
        // mid-run when it arrives.
        app.pressStartAndWait(App.atImage("ilsvrc2012_val_00000003"));
        assertEquals("Start", app.startButton().getText().toString());
        // Only the network that was running when STOP came is scored; the rest never start.
        assertEquals(1, ShadowLog.getLogsForTag("MLBench").stream().filter(log -> log.msg.startsWith("SCORE : ")).count());
        // An empty MLBenchServer log shows that nothing was sent.
        assertTrue(ShadowLog.getLogsForTag("MLBenchServer").isEmpty());
    }

    @Test
    public void refusesWithoutTheObb() throws Exception {
        App app = App.start(false);
        // Start is clicked without pressStartAndWait because no run should begin; idle lets the
        // toast be posted.
        app.startButton().performClick();
        App.idle();
        assertEquals("Required Models not present!", ShadowToast.getTextOfLatestToast());
        assertEquals("Start", app.startButton().getText().toString());
    }
}

package com.draritro.mlbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
        List<Integer> scores = ShadowLog.getLogsForTag("MLBench").stream()
                .filter(log -> log.msg.startsWith("SCORE : "))
                .map(log -> Integer.parseInt(log.msg.substring(8))).collect(Collectors.toList());
        assertEquals(5, scores.size());
        int total = scores.stream().mapToInt(Integer::intValue).sum();
        assertTrue(total > 0);
        assertEquals("Score : " + total, app.text(R.id.textViewScore));
        assertTrue(ShadowLog.getLogsForTag("MLBench").stream().anyMatch(log -> log.msg.contains(
                "'TFLite: Inception v3':{'score':" + scores.get(2) + ", 'images':30,")));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("device_rank", intent.getStringExtra("type"));
    }

    @Test
    public void refusesWithoutTheObb() throws Exception {
        App app = App.start(false);
        app.startButton().performClick();
        App.idle();
        assertEquals("Required Models not present!", ShadowToast.getTextOfLatestToast());
        assertEquals("Start", app.startButton().getText().toString());
    }
}

/*
 * Checks the ranking screens end to end under Robolectric: the drawer item opens ResultActivity on
 * the device ranking and its close button finishes it, and a run whose upload cannot reach the
 * server still opens the model ranking.
 */
package com.draritro.mlbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.RankServer;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    @Test
    public void drawerItemOpensTheDeviceRankingAndCloseReturns() throws Exception {
        App app = App.start(false);
        app.chooseDrawerItem(R.id.nav_rank);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("my_id", -1));
        ResultActivity ranking = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        assertEquals(App.SERVER_URL + "/rank/device_rank",
                shadowOf((WebView) ranking.findViewById(R.id.webviewResult)).getLastLoadedUrl());
        assertTrue(!App.fetch(App.SERVER_URL + "/rank/device_rank").contains("mine\"><td>"));
        ranking.findViewById(R.id.buttonResultClose).performClick();
        assertTrue(ranking.isFinishing());
    }

    @Test
    public void uploadWithTheServerDownStillOpensTheRanking() throws Exception {
        int port = App.server.port();
        // Stopping the server makes the upload fail; the finally block starts a new one on the
        // same port for the other tests.
        App.server.stop();
        try {
            App app = App.start(false).devRun("TFLite: MobileNet v1 224", 100);
            assertTrue(app.pressStartAndWait().startsWith("Total Image : 100\n"));
            assertEquals(App.SERVER_URL + "/rank/", app.openRanking(App.ranking("model_rank", -1)));
        } finally {
            App.server = new RankServer(port);
        }
    }
}

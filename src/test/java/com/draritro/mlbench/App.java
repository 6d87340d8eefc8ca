package com.draritro.mlbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.RankServer;
import standin.StartApp;

/** Drives MainActivity as a user does: drawer items, the developer fields and the Start button. */
final class App {
    /** The ranking server stand-in, on a loopback port, that the app is pointed at. */
    static RankServer server;
    static final String SERVER_URL;

    static {
        try {
            server = new RankServer(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SERVER_URL = "http://127.0.0.1:" + server.port();
        System.setProperty("mlbench.server", SERVER_URL);
    }

    final MainActivity activity;

    private App(MainActivity activity) {
        this.activity = activity;
    }

    /** Starts the app on a device with external storage, with its OBB there or not. */
    static App start(boolean withObb) throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        if (withObb) StartApp.placeObb();
        else Files.deleteIfExists(StartApp.obbFile().toPath());
        App app = new App(Robolectric.buildActivity(MainActivity.class).setup().get());
        idle();
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void chooseDrawerItem(int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Turns developer mode on and picks a model and an image count. */
    App devRun(String model, int images) {
        chooseDrawerItem(R.id.app_bar_switch_devmode);
        Spinner spinner = activity.findViewById(R.id.spinnerNN);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(model)) spinner.setSelection(i);
        }
        assertTrue(model, spinner.getSelectedItem().toString().equals(model));
        ((EditText) activity.findViewById(R.id.editTextNumImg)).setText(Integer.toString(images));
        return this;
    }

    Button startButton() {
        return activity.findViewById(R.id.startButton);
    }

    /**
     * Presses Start; once stopWhen (if any) holds, presses the button again (STOP). Then runs the
     * main looper's tasks one by one until the button reads Start again, and returns every
     * summary shown meanwhile.
     */
    List<String> pressStartAndWait(BooleanSupplier stopWhen) throws InterruptedException {
        startButton().performClick();
        long end = System.currentTimeMillis() + 300000;
        if (stopWhen != null) {
            while (!stopWhen.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(1);
            assertEquals("STOP", startButton().getText().toString());
            startButton().performClick();
        }
        List<String> summaries = new ArrayList<>();
        TextView summary = activity.findViewById(R.id.textViewSummary);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
            String text = summary.getText().toString();
            if (!text.isEmpty() && (summaries.isEmpty() || !summaries.get(summaries.size() - 1).equals(text))) {
                summaries.add(text);
            }
        } while (!startButton().getText().toString().equals("Start") && System.currentTimeMillis() < end);
        idle();
        return summaries;
    }

    /** Holds once the app has logged that it is at the named test image. */
    static BooleanSupplier atImage(String name) {
        return () -> ShadowLog.getLogsForTag("MLBench").stream().anyMatch(log -> log.msg.startsWith("Image " + name));
    }

    String pressStartAndWait() throws InterruptedException {
        List<String> summaries = pressStartAndWait(null);
        return summaries.isEmpty() ? "" : summaries.get(summaries.size() - 1);
    }

    /** Opens the ranking screen that the app started last; returns the URL its web view loaded. */
    String openRanking(Intent expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(expected.getStringExtra("type"), intent.getStringExtra("type"));
        assertEquals(expected.getIntExtra("my_id", -2), intent.getIntExtra("my_id", -3));
        ResultActivity ranking = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        return shadowOf((WebView) ranking.findViewById(R.id.webviewResult)).getLastLoadedUrl();
    }

    static Intent ranking(String type, int id) {
        return new Intent().putExtra("type", type).putExtra("my_id", id);
    }

    static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

package com.draritro.mlbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StartApp;

/** Drives MainActivity as a user does: drawer items, the developer fields and the Start button. */
final class App {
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

    String pressStartAndWait() throws InterruptedException {
        List<String> summaries = pressStartAndWait(null);
        return summaries.isEmpty() ? "" : summaries.get(summaries.size() - 1);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

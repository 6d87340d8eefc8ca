package com.draritro.mlbench;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.Robolectric;

import standin.StartApp;

/** Drives MainActivity as a user does: drawer items, the developer fields and the Start button. */
final class App {
    final MainActivity activity;

    private App(MainActivity activity) {
        this.activity = activity;
    }

    /** Starts the app, with its OBB in place or not, and lets the OBB mount. */
    static App start(boolean withObb) throws Exception {
        if (withObb) StartApp.placeObb();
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

    /** Presses Start and waits, idling the main looper, until the button reads Start again. */
    App pressStartAndWait() throws InterruptedException {
        startButton().performClick();
        long end = System.currentTimeMillis() + 120000;
        do {
            Thread.sleep(20);
            idle();
        } while (!startButton().getText().toString().equals("Start") && System.currentTimeMillis() < end);
        idle();
        return this;
    }
}

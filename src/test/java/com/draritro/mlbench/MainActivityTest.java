/*
 * Checks MainActivity's first screen without the OBB and the drawer switch for developer mode:
 * which views are visible, the first listed model, the storage permission asked at start, and that
 * toggling shows and hides the developer controls.
 */
package com.draritro.mlbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithMainScreenAndAsksForStorage() throws Exception {
        App app = App.start(false);
        assertEquals("Start", app.startButton().getText().toString());
        for (int id : new int[] {R.id.imageView1, R.id.imageView9, R.id.textViewLabel9, R.id.textViewSummary}) {
            assertEquals(View.VISIBLE, app.activity.findViewById(id).getVisibility());
        }
        // The model spinner already holds models but stays invisible until developer mode is on.
        assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.spinnerNN).getVisibility());
        Spinner spinner = app.activity.findViewById(R.id.spinnerNN);
        assertEquals("TFLite: MobileNet v1 224", spinner.getItemAtPosition(0).toString());
        // Robolectric records the last permission request; WRITE_EXTERNAL_STORAGE must be first in
        // it.
        String[] asked = shadowOf(app.activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(asked[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void drawerSwitchTogglesDeveloperMode() throws Exception {
        App app = App.start(false);
        int[] devViews = {R.id.checkBoxUseNN, R.id.checkBoxUseGPUDelegate, R.id.editTextNumImg,
                R.id.spinnerNN, R.id.textViewNumTestImage, R.id.textViewSelectNet};
        app.chooseDrawerItem(R.id.app_bar_switch_devmode);
        Switch devSwitch = app.activity.findViewById(R.id.switch_devmode);
        // The drawer's switch follows the mode, so choosing the menu item checks it.
        assertTrue(devSwitch.isChecked());
        for (int id : devViews) assertEquals(View.VISIBLE, app.activity.findViewById(id).getVisibility());
        // Without the OBB and without Qualcomm hardware, five models are listed.
        assertEquals(3 + 2, ((Spinner) app.activity.findViewById(R.id.spinnerNN)).getCount());

        app.chooseDrawerItem(R.id.app_bar_switch_devmode);
        // Choosing the item again reverses everything: the switch unchecked and the developer
        // views invisible, not gone.
        assertTrue(!devSwitch.isChecked());
        for (int id : devViews) assertEquals(View.INVISIBLE, app.activity.findViewById(id).getVisibility());
    }
}

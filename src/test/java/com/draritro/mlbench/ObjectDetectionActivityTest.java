/*
 * Builds ObjectDetectionActivity through its full start-up and checks that a support action bar is
 * set.
 */
package com.draritro.mlbench;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectDetectionActivityTest {
    @Test
    public void opensWithToolbarAsActionBar() {
        ObjectDetectionActivity activity = Robolectric.buildActivity(ObjectDetectionActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
    }
}

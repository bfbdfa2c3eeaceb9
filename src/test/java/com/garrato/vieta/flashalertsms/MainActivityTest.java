/*
 * Clicks the call settings button and checks that the next started activity is
 * CallSettingActivity.
 */
package com.garrato.vieta.flashalertsms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void buttonOpensCallSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.call_setting_btn).performClick();
        // Robolectric records the started intent rather than launching it, so the test reads its
        // target component.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallSettingActivity.class.getName(), next.getComponent().getClassName());
    }
}

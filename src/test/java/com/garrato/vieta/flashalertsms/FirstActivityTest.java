/*
 * Checks the app's entry screen. The tests resolve the launch intent, confirm that it targets
 * FirstActivity, and start the activity with that intent. They verify that a first launch writes
 * default call and SMS settings and opens MainActivity after exactly three seconds. They also
 * verify that a later launch keeps values already stored.
 */
package com.garrato.vieta.flashalertsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private FirstActivity launch() {
        // The package manager resolves the launcher activity declared for the app. Asserting its
        // class proves that FirstActivity is what the user starts.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(FirstActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(FirstActivity.class, launcher).setup().get();
    }

    @Test
    public void firstLaunchSeedsDefaultsThenOpensMainActivityAfterThreeSeconds() {
        FirstActivity activity = launch();
        SharedPreferences preferences = context.getSharedPreferences(FirstActivity.Preference, Context.MODE_PRIVATE);
        assertEquals(500, preferences.getInt(FirstActivity.CallOnlength, 0));
        assertEquals(5, preferences.getInt(FirstActivity.Times, 0));
        assertEquals(10, preferences.getInt(FirstActivity.SmsBattery, 0));
        assertTrue(preferences.getBoolean(FirstActivity.AppOn, false));
        assertTrue(preferences.getBoolean(FirstActivity.Sms_Status, false));

        // At 2900 ms nothing has been started yet. The next 100 ms reaches 3000 ms, which releases
        // the delayed start of MainActivity and the activity's own finish.
        shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchKeepsStoredValues() {
        launch();
        SharedPreferences preferences = context.getSharedPreferences(FirstActivity.Preference, Context.MODE_PRIVATE);
        // Changes two seeded values, then launches again. The second launch must leave them as
        // they are rather than seed over them.
        preferences.edit().putInt(FirstActivity.CallOnlength, 700).putBoolean(FirstActivity.AppOn, false).commit();

        launch();
        assertEquals(700, preferences.getInt(FirstActivity.CallOnlength, 0));
        assertEquals(false, preferences.getBoolean(FirstActivity.AppOn, true));
    }
}

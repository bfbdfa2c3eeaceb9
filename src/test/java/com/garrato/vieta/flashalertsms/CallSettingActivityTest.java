/*
 * Robolectric tests for the call settings screen. Before each test, FirstActivity is run so that
 * it writes the default settings; a test may then overwrite some stored values and open
 * CallSettingActivity. The tests check how seek bar positions map to stored milliseconds and
 * labels, that save_btn puts default values back into the widgets without writing them, and how
 * pressing back behaves depending on whether a widget changed. They also check which dialog answer
 * stores the widgets.
 */
package com.garrato.vieta.flashalertsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallSettingActivityTest {
    private SharedPreferences preferences;

    /**
     * Robolectric gives each test a fresh application, so the defaults are seeded again before
     * every test.
     */
    @Before
    public void seedDefaults() {
        // The splash seeds the settings, as on first launch.
        Robolectric.buildActivity(FirstActivity.class).setup();
        preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences(FirstActivity.Preference, Context.MODE_PRIVATE);
    }

    /**
     * setup() drives the activity through create, start and resume, so its widgets already hold
     * the stored values.
     */
    private CallSettingActivity open() {
        return Robolectric.buildActivity(CallSettingActivity.class).setup().get();
    }

    private static SeekBar bar(CallSettingActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(CallSettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Moves the on-length bar and presses back. Returns the newest dialog, or null when none was
     * shown.
     */
    private AlertDialog backWithOnLengthAt(CallSettingActivity activity, int progress) {
        bar(activity, R.id.on_seekbar).setProgress(progress);
        activity.onBackPressed();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void widgetsShowStoredValuesAndBarsUpdateTheirLabels() {
        // 700 ms gives on-bar progress 14, so one step is 50 ms (14 × 50 = 700).
        preferences.edit().putInt(FirstActivity.CallOnlength, 700).putInt(FirstActivity.CallBattery, 30)
                .putBoolean(FirstActivity.CallSilent_Mode, false).commit();
        CallSettingActivity activity = open();
        assertEquals(14, bar(activity, R.id.on_seekbar).getProgress());
        assertEquals("700  ms", text(activity, R.id.on_txt));
        assertEquals(30, bar(activity, R.id.battery_seekbar).getProgress());
        assertFalse(((ToggleButton) activity.findViewById(R.id.silent_switch)).isChecked());

        // The off bar uses the same 50 ms step: progress 20 → 1000 ms, and progress 3 on the on
        // bar → 150 ms. The battery bar shows its progress as a percent. Every label has two
        // spaces before its unit.
        bar(activity, R.id.on_seekbar).setProgress(3);
        bar(activity, R.id.off_seekbar).setProgress(20);
        bar(activity, R.id.battery_seekbar).setProgress(55);
        assertEquals("150  ms", text(activity, R.id.on_txt));
        assertEquals("1000  ms", text(activity, R.id.off_txt));
        assertEquals("55  %", text(activity, R.id.battery_txt));
    }

    @Test
    public void undoPutsDefaultsBackInTheWidgetsOnly() {
        // Stores values that differ from the defaults, so the check below can tell a widget reset
        // apart from a stored write.
        preferences.edit().putInt(FirstActivity.CallOfflength, 900).putBoolean(FirstActivity.Call_Status, false).commit();
        CallSettingActivity activity = open();
        activity.findViewById(R.id.save_btn).performClick();
        // Progress 10 is the 500 ms default. The stored 900 and false stay as they were, so this
        // button changes only what is on screen.
        assertEquals(10, bar(activity, R.id.off_seekbar).getProgress());
        assertEquals("500  ms", text(activity, R.id.off_txt));
        assertTrue(((ToggleButton) activity.findViewById(R.id.incoming_switch)).isChecked());
        assertEquals(900, preferences.getInt(FirstActivity.CallOfflength, 0));
        assertFalse(preferences.getBoolean(FirstActivity.Call_Status, true));
    }

    @Test
    public void backAfterChangeAsksAndYesStoresTheWidgets() {
        CallSettingActivity activity = open();
        // Progress 12 is 600 ms, which differs from the seeded 500 ms. Back therefore shows a
        // dialog and keeps the activity open until it is answered.
        AlertDialog dialog = backWithOnLengthAt(activity, 12);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, preferences.getInt(FirstActivity.CallOnlength, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterChangeAndNoStoresNothing() {
        CallSettingActivity activity = open();
        AlertDialog dialog = backWithOnLengthAt(activity, 12);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 500 is the seeded default, so answering no wrote nothing but still closed the screen.
        assertEquals(500, preferences.getInt(FirstActivity.CallOnlength, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithNothingChangedJustCloses() {
        CallSettingActivity activity = open();
        // With every widget still at its stored value, back shows no dialog and finishes at once.
        activity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
    }
}

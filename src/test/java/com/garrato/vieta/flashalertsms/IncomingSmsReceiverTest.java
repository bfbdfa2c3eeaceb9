/*
 * Runs the SMS receiver against CountingCamera. Setup seeds the defaults, whose Times is 5, and
 * sets 100 ms on and off lengths. Each test sends a sticky battery level, sets the ringer mode and
 * broadcasts SMS_RECEIVED. The tests check for exactly five flashes off the main thread, five
 * opens and releases when the torch is refused, and no flash at level 10 or in silent mode once
 * SmsSilent_Mode is false.
 */
package com.garrato.vieta.flashalertsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountingCamera.class)
public class IncomingSmsReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void seedSettings() {
        Robolectric.buildActivity(FirstActivity.class).setup();
        context.getSharedPreferences(FirstActivity.Preference, Context.MODE_PRIVATE).edit()
                .putInt(FirstActivity.SmsOnlength, 100).putInt(FirstActivity.SmsOfflength, 100).commit();
        CountingCamera.opened.set(0);
        CountingCamera.released.set(0);
        CountingCamera.refuseTorch = false;
    }

    /**
     * The battery level and ringer mode are set before the SMS broadcast so that the receiver
     * reads them. Idling the main looper delivers that broadcast.
     */
    private void receiveSms(int batteryLevel, int ringerMode) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerMode);
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The flash cycles run on a worker thread: waits up to 5 s for n releases. */
    private static void awaitReleased(int n) throws InterruptedException {
        // 50 × 100 ms caps the wait at 5 s, and the loop ends early once n releases are seen. It
        // never fails by itself; the assertions after it do.
        for (int i = 0; i < 50 && CountingCamera.released.get() < n; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void smsFlashesTheTorchTimesTimesWithoutHoldingTheMainThread() throws InterruptedException {
        receiveSms(50, AudioManager.RINGER_MODE_VIBRATE);
        // Five 200 ms cycles take about a second. Fewer than five releases right after delivery
        // shows they did not all run on the main thread during the broadcast.
        assertTrue(CountingCamera.released.get() < 5);
        awaitReleased(5);
        // Five matches the seeded Times default, and opens equal releases.
        assertEquals(5, CountingCamera.opened.get());
        assertEquals(5, CountingCamera.released.get());
    }

    @Test
    public void cameraThatRefusesTorchModeIsReleasedEachTime() throws InterruptedException {
        CountingCamera.refuseTorch = true;
        receiveSms(50, AudioManager.RINGER_MODE_NORMAL);
        awaitReleased(5);
        // A refused torch still counts as one of the five flashes, and each refused camera is
        // released.
        assertEquals(5, CountingCamera.opened.get());
        assertEquals(5, CountingCamera.released.get());
    }

    @Test
    public void noFlashAtTheBatteryThresholdOrInASwitchedOffRingerMode() throws InterruptedException {
        // Level 10 with a normal ringer must not flash.
        receiveSms(10, AudioManager.RINGER_MODE_NORMAL);
        context.getSharedPreferences(FirstActivity.Preference, Context.MODE_PRIVATE).edit()
                .putBoolean(FirstActivity.SmsSilent_Mode, false).commit();
        // With SmsSilent_Mode false, silent ringer mode must not flash either. The 300 ms wait
        // gives a worker thread time to open a camera if it were going to.
        receiveSms(50, AudioManager.RINGER_MODE_SILENT);
        Thread.sleep(300);
        assertEquals(0, CountingCamera.opened.get());
    }
}

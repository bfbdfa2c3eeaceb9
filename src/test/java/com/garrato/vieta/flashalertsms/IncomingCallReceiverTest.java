/*
 * Runs the call receiver against CountingCamera, whose counters record every torch open and
 * release. Setup seeds the defaults through FirstActivity and shortens both flash lengths to 50
 * ms, so one on-off cycle takes about 100 ms. Tests set the call state and battery level and
 * broadcast a phone state change. They check that flashing continues while ringing and stops when
 * the call is answered or hung up, and that a torch-refusing camera is released each cycle. They
 * also check that nothing flashes at level 10, and that a broadcast while idle flashes until ten
 * seconds of main-looper time pass.
 */
package com.garrato.vieta.flashalertsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountingCamera.class)
public class IncomingCallReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowTelephonyManager telephony;

    @Before
    public void seedSettings() {
        // These static receiver fields outlive a single test, so they are reset before each test.
        IncomingCallReceiver.isFirst = true;
        IncomingCallReceiver.countReceive = 0;
        Robolectric.buildActivity(FirstActivity.class).setup();
        context.getSharedPreferences(FirstActivity.Preference, Context.MODE_PRIVATE).edit()
                .putInt(FirstActivity.CallOnlength, 50).putInt(FirstActivity.CallOfflength, 50).commit();
        telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // The camera counters and the refuse flag are static and shared by all tests, so they
        // start from zero every time.
        CountingCamera.opened.set(0);
        CountingCamera.released.set(0);
        CountingCamera.refuseTorch = false;
    }

    private void phoneState(int batteryLevel, int callState) {
        // The battery level is sent sticky, as the system does, so it stays available after this
        // broadcast. The call state is set before the phone broadcast so that the receiver sees
        // it. Idling the main looper delivers the broadcast.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel));
        telephony.setCallState(callState);
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits out a cycle that may be running, then checks that no flash follows and the camera is released. */
    private static void assertStopped() throws InterruptedException {
        // 150 ms outlasts one 100 ms cycle that may already be running. The 300 ms that follow
        // cover three more cycles, which must add no opens, and every open must have been
        // released.
        Thread.sleep(150);
        int opened = CountingCamera.opened.get();
        Thread.sleep(300);
        assertEquals(opened, CountingCamera.opened.get());
        assertEquals(opened, CountingCamera.released.get());
        assertNull(IncomingCallReceiver.cam);
    }

    @Test
    public void ringingFlashesUntilAnsweredOrHungUp() throws InterruptedException {
        phoneState(50, TelephonyManager.CALL_STATE_RINGING);
        Thread.sleep(600);
        assertTrue(CountingCamera.opened.get() >= 3);
        // Only the shadow's state changes here; the phone broadcast is not sent again. The
        // flashing must still stop.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertStopped();

        int before = CountingCamera.opened.get();
        // Ringing again after the answer must restart flashing: at least three opens in 600 ms.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        Thread.sleep(600);
        assertTrue(CountingCamera.opened.get() >= before + 3);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertStopped();
    }

    @Test
    public void cameraThatRefusesTorchModeIsReleasedAndRetriedEachCycle() throws InterruptedException {
        // CountingCamera now throws when torch mode is set. Flashing still retries every cycle,
        // and the later stop check proves that each refused camera was released.
        CountingCamera.refuseTorch = true;
        phoneState(50, TelephonyManager.CALL_STATE_RINGING);
        Thread.sleep(600);
        assertTrue(CountingCamera.opened.get() >= 3);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertStopped();
    }

    @Test
    public void noFlashAtTheBatteryThreshold() throws InterruptedException {
        // At battery level 10 no camera may open while ringing.
        phoneState(10, TelephonyManager.CALL_STATE_RINGING);
        Thread.sleep(400);
        assertEquals(0, CountingCamera.opened.get());
        // Ends the ringing state so that no flashing carries on past this test.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    @Test
    public void broadcastWhileIdleFlashesForTenSecondsWithoutHoldingTheMainThread() throws InterruptedException {
        // The main looper is not idled during the sleep, yet at least three flashes happen, so the
        // flashing runs off the main thread. Only after ten seconds of main-looper time does it
        // stop.
        phoneState(50, TelephonyManager.CALL_STATE_IDLE);
        int before = CountingCamera.opened.get();
        Thread.sleep(600);
        assertTrue(CountingCamera.opened.get() >= before + 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertStopped();
    }
}

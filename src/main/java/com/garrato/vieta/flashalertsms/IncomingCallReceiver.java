/*
 * Flashes the camera torch while the phone rings, following the stored switches, ringer-mode
 * flags, battery threshold and on/off lengths. If the call state is already idle when the first
 * broadcast arrives, it flashes directly for up to 10 s. Otherwise it registers phoneStateListener
 * and clears the static isFirst flag. From then on callState drives everything: ringing builds a
 * TimerTask that calls Flash and schedules it on a new Timer, and off-hook or idle calls off().
 * The timer thread and the callers of off() share timer, timerTask and the static cam, which is
 * why flashOn, flashOff and off are synchronized.
 */
package com.garrato.vieta.flashalertsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallReceiver extends BroadcastReceiver {
    TelephonyManager telephonyManager;
    /**
     * The ringer mode is read when flashing is triggered and decides which of the three mode flags
     * applies.
     */
    int audioMode;
    SharedPreferences preferences;
    int onLength;
    int offLength;
    Context mcontext;
    /**
     * Boxed and initially null. It is set true when a TimerTask has been built for the current
     * ringer mode.
     */
    Boolean on;
    boolean isFlash =false;

    public static String AppOn = "AppOn";
    public static String Preference = "MyPreference";

    public static String CallNormal_Mode = "callnormalmode";
    public static String CallSilent_Mode = "callsilentmode";
    public static String CallVibrate_Mode = "callvibratemode";
    public static String CallOnlength = "callOnlength";
    public static String CallOfflength = "callOfflength";
    public static String CallBattery = "CallBattery";
    public static String Call_Status  = "callstatus";

    Timer timer;
    TimerTask timerTask;


    /**
     * Receives each new call state from phoneStateListener. On RINGING it requires AppOn,
     * Call_Status and a battery level strictly above CallBattery before it looks at the ringer
     * mode. With a threshold of 10, level 10 gives no flash and level 11 does.
     */
    public void callState(int state) {
        if (state == TelephonyManager.CALL_STATE_RINGING && preferences.getBoolean(AppOn, true)) {
            Log.e("appon","" + preferences.getBoolean(AppOn, true));
            if (preferences.getBoolean(Call_Status, true)) {
                Log.e("callstatus","" + preferences.getBoolean(Call_Status, true));

                // Passing a null receiver returns the sticky battery intent without registering
                // anything, which gives the current level.
                Intent batteryStatus = mcontext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

                if (level > preferences.getInt(CallBattery, -1)) {
                    AudioManager audioManager = (AudioManager) mcontext.getSystemService(mcontext.AUDIO_SERVICE);
                    audioMode = audioManager.getRingerMode();
                    onLength = preferences.getInt(CallOnlength, 500);
                    offLength = preferences.getInt(CallOfflength, 500);
                    // Each ringer mode matches exactly one of the three blocks below. When that
                    // mode's flag is off, the normal and silent branches also cancel a leftover
                    // task.
                    if (audioMode == AudioManager.RINGER_MODE_NORMAL ) {
                        if (preferences.getBoolean(CallNormal_Mode, true)) {
                            timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    Flash(onLength, offLength);
                                }
                            };
                            on = true;
                        } else {
                            if (timerTask != null) {
                                timerTask.cancel();
                                timerTask = null;
                            }
                            on = false;
                        }
                    }
                    if (audioMode == AudioManager.RINGER_MODE_SILENT) {
                        if (preferences.getBoolean(CallSilent_Mode, true)) {

                            timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    Flash(onLength, offLength);
                                }
                            };
                            on = true;
                        } else {
                            if (timerTask != null) {
                                timerTask.cancel();
                                timerTask = null;
                            }
                            on = false;
                        }
                    }
                    if (audioMode == AudioManager.RINGER_MODE_VIBRATE) {
                        if (preferences.getBoolean(CallVibrate_Mode, true)) {
                            timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    Flash(onLength, offLength);
                                }
                            };
                            on = true;
                        } else on = false;
                    }
                    if (on == true) {
                        timer = new Timer();
                        // The first cycle runs after offLength ms, then repeats with period
                        // onLength. That period never exceeds one Flash run (onLength +
                        // offLength), and the Timer's single thread is busy while Flash sleeps. So
                        // each cycle starts as soon as the previous one ends: with the defaults,
                        // the first at 500 ms and then every 1000 ms.
                        timer.schedule(timerTask, offLength, onLength);
                    }
                }
            }
        }

        // Answering or ending the call stops the flashing.
        if (  state == TelephonyManager.CALL_STATE_OFFHOOK) {
            off();
        }
        if (  state == TelephonyManager.CALL_STATE_IDLE) {
            off();
        }
    }

    /**
     * Static, so every receiver instance shares one camera handle. flashOn replaces it on each
     * open, and flashOff, off and Flash's error path set it back to null on release.
     */
    public static  Camera cam = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ReceiveApp", "Yes");
        // countReceive and isFirst are static, so they keep their values across receiver instances
        // while the process lives.
        Log.d("countReceive","" + countReceive);
        countReceive= countReceive+1;
        mcontext = context;
        Log.d("isFirst","" + isFirst);
        // While isFirst is true, a broadcast can flash or register the listener. Once the listener
        // is registered, later broadcasts only bump the counter and callState takes over.
        if (isFirst == true) {
            telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            preferences = context.getSharedPreferences(Preference, Context.MODE_PRIVATE);
            Log.d("state","" + telephonyManager.getCallState());
            // Idle branch: flashes straight away for a fixed 10 s window instead of following
            // call-state changes.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

                // Only odd-numbered broadcasts flash. The first brings the count to 1 and flashes;
                // the second brings it to 2 and is skipped; and so on.
                if (preferences.getBoolean(AppOn, true)==true && countReceive % 2 ==1 ) {
                    AudioManager audioManager = (AudioManager) mcontext.getSystemService(mcontext.AUDIO_SERVICE);
                    audioMode = audioManager.getRingerMode();
                    Log.d("Audio Mode","" +audioMode);
                    onLength = preferences.getInt(CallOnlength, 500);
                    offLength = preferences.getInt(CallOfflength, 500);

                        if (preferences.getBoolean(Call_Status, true) == true) {
                            // These conditions use &&, so an unmatched mode leaves on and
                            // timerTask as they were instead of clearing them as callState does.
                            if (audioMode == AudioManager.RINGER_MODE_NORMAL && preferences.getBoolean(CallNormal_Mode, true)) {
                                timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Flash(onLength, offLength);
                                    }
                                };
                                on = true;
                            }
                            if (audioMode == AudioManager.RINGER_MODE_SILENT && preferences.getBoolean(CallSilent_Mode, true)) {
                                timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Flash(onLength, offLength);
                                    }
                                };
                                on = true;
                            }
                            if (audioMode == AudioManager.RINGER_MODE_VIBRATE && preferences.getBoolean(CallVibrate_Mode, true)) {
                                timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Flash(onLength, offLength);
                                    }
                                };
                                on = true;
                            }

                        }
                        // "on" stays unset when no mode matched
                        if (Boolean.TRUE.equals(on)) {
                            // Same schedule as in callState: back-to-back cycles, the first after
                            // offLength ms.
                            timer = new Timer();
                            timer.schedule(timerTask, offLength, onLength);
                        }
                        // Stops after 10 s without holding the main thread; goAsync keeps the
                        // broadcast alive until then.
                        final PendingResult result = goAsync();
                        // The Handler binds to the main looper because onReceive runs on the main
                        // thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                off();
                                result.finish();
                            }
                        }, 10000);

                }

            } else {
                // If the call state is not idle at the first broadcast, control passes to
                // phoneStateListener. Clearing isFirst means this branch runs once per process.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                isFirst =false;
            }
        }


    }

    /**
     * Static flag that stays true until the listener is registered.
     */
    static boolean isFirst = true;
    /**
     * One flash cycle on the Timer thread: torch on for on ms, then off for off ms. Camera.open
     * throws a RuntimeException when the camera cannot be opened; the handler below then releases
     * whatever cam holds so the next cycle can try again.
     */
    private void Flash ( int on, int off){
        try {
            flashOn();
            Thread.sleep(on);
            flashOff();
            Thread.sleep(off);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // The camera is held elsewhere or refused torch mode: release what this cycle opened.
            e.printStackTrace();
            synchronized (this) {
                if (cam != null) {
                    cam.release();
                    cam = null;
                }
            }
        }
    }

    /**
     * Static broadcast counter; only whether it is odd or even is used.
     */
    public static int countReceive=0;

    /**
     * Each step checks for null, so calling this when nothing is running does nothing. It also
     * releases a camera left open mid-cycle. Synchronized with flashOn and flashOff, which the
     * timer thread runs, so the camera is never released while a cycle is using it.
     */
    public synchronized void off (){
        if(timer != null ) {
            timer.cancel();
            timer = null;
            on = false;
        }
        if (timerTask != null){
            timerTask.cancel();
        }
        if (cam != null) {
            cam.release();
            cam = null;
        }
    }



    /**
     * Parameters from the most recent flashOn. flashOff reads them to decide whether the torch is
     * lit.
     */
    Camera.Parameters p;

    /**
     * Opens the camera again on every cycle and keeps it open until flashOff or off releases it.
     * Any exception from open or setParameters propagates to Flash.
     */
    public synchronized void flashOn() {
        isFlash = true;
        cam = Camera.open();
        p = cam.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        cam.setParameters(p);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Gives the preview a target surface on API 21 and above. A failure here is
                // ignored and the preview still starts.
                SurfaceTexture mPreviewTexture = new SurfaceTexture( 0 );
                cam.setPreviewTexture( mPreviewTexture );

            } catch (Exception ex) {
            }
        }

        cam.startPreview();

        // The autofocus result is not used.
        cam.autoFocus(new Camera.AutoFocusCallback() {

            @Override
            public void onAutoFocus(boolean success, Camera camera) {

            }
        });
    }

    public synchronized void flashOff() {
        isFlash = false;
        try {
            // Acts only if flashOn set its parameters to torch. It releases the camera each cycle
            // so the next flashOn can open it again. Exceptions are swallowed, so Flash continues
            // to its off sleep.
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                cam.setParameters(p);
                cam.stopPreview();
                cam.release();
                cam = null;
            }

        } catch (Exception e) {
        }

    }

    /**
     * Registered from onReceive. It forwards each call-state change to callState, which decides
     * whether to start or stop flashing.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.e("onCallStateChanged",state + "" + preferences.getBoolean(AppOn, true));
            callState(state);

        }

    };



}

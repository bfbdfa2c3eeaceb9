/*
 * Flashes the torch a set number of times when an SMS arrives, as long as the app and SMS alerts
 * are on, the battery is above the stored threshold and the current ringer mode's flag is set.
 * onReceive reads the settings, ringer mode and battery level on the main thread. It then runs the
 * checks and the flash cycles on a worker thread. Each cycle in Flash opens the camera, lights the
 * torch, sleeps, turns it off and releases it, and isFlashOn prevents a double open or release.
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
import android.util.Log;

public class IncomingSmsReceiver extends BroadcastReceiver {

    int offLength;
    int onLength ;
    public static String AppOn = "AppOn";
    SharedPreferences preferences;
    /**
     * Tracks whether the camera is open with the torch lit. turnOnFlash and turnOffFlash check it,
     * so each cycle opens and releases the camera only once.
     */
    private boolean isFlashOn;
    Camera.Parameters params;
    Camera camera = null;
    public static String Sms_Status = "smsstatus";
    public static String SmsOnlength = "smsOnlength";
    public static String SmsOfflength = "smsOfflength";
    int times;
    public static String Preference = "MyPreference";
    public static String SmsNormal_Mode = "smsnormalmode";
    public static String SmsSilent_Mode = "smssilentmode";
    public static String SmsVibrate_Mode = "smsvibratemode";
    public static String Times = "Times";
    public static String SmsBattery = "SmsBattery";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SMS1","yes");
        preferences = context.getSharedPreferences(Preference, Context.MODE_PRIVATE);
        onLength = preferences.getInt(SmsOnlength, 500);
        offLength = preferences.getInt(SmsOfflength, 500);
        AudioManager audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        int audioMode = audioManager.getRingerMode();
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        // The flash cycles run on a worker thread, so onReceive returns at once. goAsync keeps the
        // broadcast, and so the process, alive until they end.
        final PendingResult result = goAsync();
        new Thread() {
            @Override
            public void run() {
                // AppOn and Sms_Status fall back to false here, so nothing flashes until
                // FirstActivity has stored them.
                if (preferences.getBoolean(AppOn,false) == true) {
                    // The comparison is strict: with a threshold of 10, level 10 is skipped and
                    // level 11 flashes. The level is -1 if the extra is missing.
                    if (preferences.getBoolean(Sms_Status, false) == true && level > preferences.getInt(SmsBattery, 10)){
                        times = preferences.getInt(Times, 5);
                        // audioMode holds a single value, so at most one of the three blocks runs,
                        // and each also requires the SMS_RECEIVED action. If Times is 0 or
                        // negative, no cycle runs.
                        if (audioMode == AudioManager.RINGER_MODE_NORMAL && preferences.getBoolean(SmsNormal_Mode, true) == true) {
                            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") == true) {
                                // Takes Times cycles. With the defaults that is 5 × (500 + 500)
                                // = 5000 ms.
                                for (int i = 0; i < times; i++)
                                    Flash(onLength, offLength);
                            }
                        }
                        if (audioMode == AudioManager.RINGER_MODE_SILENT && preferences.getBoolean(SmsSilent_Mode, true) == true) {
                            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") == true) {
                                for (int i = 0; i < times; i++)
                                    Flash(onLength, offLength);
                            }
                        }
                        if (audioMode == AudioManager.RINGER_MODE_VIBRATE && preferences.getBoolean(SmsVibrate_Mode, true) == true) {
                            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") == true) {
                                for (int i = 0; i < times; i++)
                                    Flash(onLength, offLength);
                            }
                        }
                    }
                }
                // Reached after the checks whether or not anything flashed, and ends the async
                // broadcast.
                result.finish();
            }
        }.start();
    }

    /**
     * One cycle: torch on for on ms, then off for off ms. On a RuntimeException, isFlashOn is
     * reset along with the release, so the next loop iteration reopens the camera instead of
     * skipping the open.
     */
    private void Flash ( int on, int off){
        try {
            turnOnFlash();
            Thread.sleep( on);
            turnOffFlash();
            Thread.sleep( off );

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // The camera is held elsewhere or refused torch mode: release what this cycle opened.
            e.printStackTrace();
            if (camera != null) {
                camera.release();
                camera = null;
            }
            isFlashOn = false;
        }
    }


    /**
     * Opens and lights the camera only when it is not already on. On API 21 and above a
     * SurfaceTexture is set as the preview target, and a failure to set it is ignored.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            camera = Camera.open();
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    SurfaceTexture mPreviewTexture = new SurfaceTexture( 0 );
                    camera.setPreviewTexture( mPreviewTexture );

                } catch (Exception ex) {
                }
            }

            camera.startPreview();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {

                }
            });
            isFlashOn = true;
        }

    }

    // Turning Off flash
    private void turnOffFlash() {
        // Touches only a camera that turnOnFlash opened. After the release isFlashOn is false, so
        // the next cycle opens the camera again.
        if (isFlashOn) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();

            camera.release();
            camera = null;
            isFlashOn = false;
        }
    }
}

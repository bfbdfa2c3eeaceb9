/*
 * Splash screen that, on first launch, fills the shared preference file with default settings for
 * both the call and SMS flash alerts. After three seconds it opens MainActivity and closes itself.
 * The INIT_APP key records that this setup has been done, so later launches leave the user's
 * settings untouched.
 */
package com.garrato.vieta.flashalertsms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

public class FirstActivity extends Activity{
    /**
     * These key names are shared with the settings screen and both receivers. Changing a string
     * here without changing it there would split them onto different keys.
     */
    public static String Preference = "MyPreference";
    public static String Sms_Status = "smsstatus";
    public static String Call_Status  = "callstatus";
    public static String AppOn = "AppOn";
    public static String INIT_APP = "init";
    public static String Start_Success = "startsuccess";

    public static String CallNormal_Mode = "callnormalmode";
    public static String CallSilent_Mode = "callsilentmode";
    public static String CallVibrate_Mode = "callvibratemode";
    public static String CallOnlength = "callOnlength";
    public static String CallOfflength = "callOfflength";
    public static String CallBattery = "CallBattery";

    public static String SmsNormal_Mode = "smsnormalmode";
    public static String SmsSilent_Mode = "smssilentmode";
    public static String SmsVibrate_Mode = "smsvibratemode";
    public static String SmsOnlength = "smsOnlength";
    public static String SmsOfflength = "smsOfflength";
    public static String Times = "Times";
    public static String SmsBattery = "SmsBattery";

    SharedPreferences preferences;

    private static int SPLASH_TIME_OUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_layout);

        preferences = getSharedPreferences(Preference, MODE_PRIVATE);
        // Any value other than Start_Success, including the "not" fallback when the key is absent,
        // counts as not yet initialised.
        if (!preferences.getString(INIT_APP,"not").equals(Start_Success)) {
            SharedPreferences.Editor editor = getSharedPreferences(Preference, MODE_PRIVATE).edit();
            editor.putBoolean(AppOn,true);

            editor.putBoolean(Call_Status , true);
            editor.putBoolean(CallNormal_Mode, true);
            editor.putBoolean(CallSilent_Mode, true);
            editor.putBoolean(CallVibrate_Mode, true);

            editor.putBoolean(Sms_Status, true);
            editor.putBoolean(SmsNormal_Mode, true);
            editor.putBoolean(SmsSilent_Mode, true);
            editor.putBoolean(SmsVibrate_Mode, true);

            // Lengths are in milliseconds and are multiples of 50, so the settings bars (50 ms per
            // step) show them exactly. Times is the number of flash cycles per SMS, and the
            // battery values are minimum percentages.
            editor.putInt(SmsOnlength,500);
            editor.putInt(SmsOfflength,500);
            editor.putInt(Times,5);
            editor.putInt(SmsBattery,10);

            editor.putInt(CallOnlength,500);
            editor.putInt(CallOfflength,500);
            editor.putInt(CallBattery,10);

            // The marker is written in the same commit as the defaults, so it is stored together
            // with them.
            editor.putString(INIT_APP, Start_Success);
            editor.commit();
        }
        // Runs on the main thread. After SPLASH_TIME_OUT (3000 ms), MainActivity starts and
        // finish() removes the splash from the back stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(FirstActivity.this, MainActivity.class));
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}

/*
 * Screen for the incoming-call flash settings. It loads the stored switches, flash on and off
 * lengths and battery threshold from the shared preferences into toggles and seek bars, and keeps
 * the labels in step as the bars move. Nothing is written while the screen is open. On back,
 * change() compares every control with what is stored; if anything differs a dialog offers to
 * save, otherwise the activity closes normally. The reset button only changes the controls, so its
 * values also reach storage only through that dialog.
 */
package com.garrato.vieta.flashalertsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class CallSettingActivity extends Activity {
    ToggleButton onSwitch;
    ToggleButton normalSwitch;
    ToggleButton  silentSwitch;
    ToggleButton vibrateSwitch;
    SeekBar onlengthBar;
    SeekBar offlengthBar;
    SeekBar batteryBar;

    TextView textBattery;
    TextView textOn;
    TextView textOff;
    Button undoButt;

    /**
     * Preference keys. Each string must stay equal to the one in FirstActivity and
     * IncomingCallReceiver, because all three read and write the same "MyPreference" file.
     */
    public static String Call_Status  = "callstatus";
    public static String CallNormal_Mode = "callnormalmode";
    public static String CallSilent_Mode = "callsilentmode";
    public static String CallVibrate_Mode = "callvibratemode";
    public static String Preference = "MyPreference";
    public static String CallOnlength = "callOnlength";
    public static String CallOfflength = "callOfflength";
    public static String CallBattery = "CallBattery";

    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callsetting_layout);

        // This is the same private preference file the receivers read at each event, so saved
        // values apply to the next call.
        preferences = getSharedPreferences(Preference, MODE_PRIVATE);
        onSwitch = findViewById(R.id.incoming_switch);
        normalSwitch = findViewById(R.id.normal_switch);

        silentSwitch = findViewById(R.id.silent_switch);
        vibrateSwitch = findViewById(R.id.vibrate_switch);
        onlengthBar = findViewById(R.id.on_seekbar);
        offlengthBar = findViewById(R.id.off_seekbar);
        batteryBar = findViewById(R.id.battery_seekbar);
        textBattery = findViewById(R.id.battery_txt);
        textOn = findViewById(R.id.on_txt);
        textOff = findViewById(R.id.off_txt);
        undoButt = findViewById(R.id.save_btn);

        // These fallbacks match the defaults FirstActivity writes on first launch: 10 %, every
        // switch on, 500 ms.
        batteryBar.setProgress(preferences.getInt(CallBattery, 10));
        textBattery.setText(preferences.getInt(CallBattery, 10) + "%");
        normalSwitch.setChecked(preferences.getBoolean(CallNormal_Mode, true));
        vibrateSwitch.setChecked(preferences.getBoolean(CallVibrate_Mode, true));
        silentSwitch.setChecked(preferences.getBoolean(CallSilent_Mode, true));
        onSwitch.setChecked(preferences.getBoolean(Call_Status, true));
        // Lengths are stored in milliseconds, but the bars count 50 ms steps. A stored 500 shows
        // as progress 10. A value that is not a multiple of 50 is truncated, so 520 also shows as
        // 10.
        onlengthBar.setProgress(preferences.getInt(CallOnlength, 500)/50);
        offlengthBar.setProgress(preferences.getInt(CallOfflength, 500)/50);
        textOff.setText(preferences.getInt(CallOfflength, 500) + "  ms");
        textOn.setText(preferences.getInt(CallOnlength, 500) + "  ms");

        onlengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label tracks the bar as steps × 50, so progress 7 reads "350  ms". Nothing
                // is stored here.
                textOn.setText((seekBar.getProgress() * 50) + "  ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        offlengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textOff.setText((seekBar.getProgress() * 50) + "  ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        batteryBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The battery bar's progress is the percentage itself, with no scaling.
                textBattery.setText(seekBar.getProgress() + "  %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        undoButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the controls back to the first-launch defaults, with the bars at 10 (500
                // ms). The preferences change only if the user then confirms the save dialog on
                // back.
                batteryBar.setProgress(10);
                textBattery.setText("10%");
                normalSwitch.setChecked(true);
                vibrateSwitch.setChecked(true);
                silentSwitch.setChecked(true);
                onSwitch.setChecked(true);
                onlengthBar.setProgress(10);
                offlengthBar.setProgress(10);
                textOff.setText("500  ms");
                textOn.setText("500  ms");

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // A dialog appears only when some control differs from storage; otherwise back behaves as
        // usual and finishes the activity.
        if (change() == true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.save_title);
            // The dialog is not cancelable, so the user must pick yes or no, and both end with
            // finish().
            builder.setMessage(R.string.save_message).setCancelable(false).setPositiveButton(R.string.yes_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Lengths are converted back to milliseconds (progress × 50) so the receivers
                    // can use them directly as sleep and timer times. commit writes synchronously
                    // before the activity closes.
                    SharedPreferences.Editor editor = getSharedPreferences(Preference, MODE_PRIVATE).edit();
                    editor.putBoolean(Call_Status, onSwitch.isChecked());
                    editor.putBoolean(CallNormal_Mode, normalSwitch.isChecked());
                    editor.putBoolean(CallVibrate_Mode, vibrateSwitch.isChecked());
                    editor.putBoolean(CallSilent_Mode, silentSwitch.isChecked());
                    editor.putInt(CallOnlength, onlengthBar.getProgress() * 50);
                    editor.putInt(CallOfflength, offlengthBar.getProgress() * 50);
                    editor.putInt(CallBattery, batteryBar.getProgress());
                    editor.commit();
                    finish();
                }
            }).setNegativeButton(R.string.no_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Leaves without writing, so any edits are discarded.
                    finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
            super.onBackPressed();
    }

    /**
     * Returns true when any control differs from its stored value. Lengths are compared in bar
     * steps (stored ms / 50), so 520 ms stored against progress 10 counts as unchanged. When a key
     * is absent, the fallbacks here are false and 0 rather than onCreate's.
     */
    public boolean change() {
        boolean status = preferences.getBoolean(Call_Status, false);
        Log.d("status Call","" + status);
        boolean vibrate = preferences.getBoolean(CallVibrate_Mode, false);
        boolean normal = preferences.getBoolean(CallNormal_Mode, false);
        boolean silent = preferences.getBoolean(CallSilent_Mode, false);
        int onlength = preferences.getInt(CallOnlength , 0)/50;
        int offlength = preferences.getInt(CallOfflength , 0)/50;
        int battery = preferences.getInt(CallBattery , 0);
        if (onSwitch.isChecked() != status|| vibrateSwitch.isChecked() != vibrate
                || normalSwitch.isChecked() != normal
                || silentSwitch.isChecked() != silent
                || onlength != onlengthBar.getProgress()
                || offlength != offlengthBar.getProgress()
                || battery != batteryBar.getProgress()) {
            return true;
        } else
            return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Menu selections fall through to the platform handler.
        return super.onOptionsItemSelected(item);
    }
}

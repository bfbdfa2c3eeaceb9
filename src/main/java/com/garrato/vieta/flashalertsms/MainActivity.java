/*
 * Shows the main layout and wires its single button to start CallSettingActivity. It also inflates
 * the main options menu. Beyond the button reference it keeps no state.
 */
package com.garrato.vieta.flashalertsms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

/**
 * Main screen, opened by FirstActivity after the splash. Its button opens the call settings.
 */
public class MainActivity extends Activity {
    Button callSettingButt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        // The layout must contain call_setting_btn, or findViewById returns null and the next line
        // throws.
        callSettingButt = findViewById(R.id.call_setting_btn);
        callSettingButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CallSettingActivity.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }
}

/*
 * Each switch mirrors a boolean preference that is read when the screen opens and written on every
 * change. The Portal decides which push topics follow from them when it next opens.
 */
package com.fenrozo.vsa.schoolapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

// Notification switches (IP: primary school, IS: secondary school) and log-out (result 1 to the Portal).
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        SharedPreferences prefers = getApplicationContext().getSharedPreferences("vsaprefer", Context.MODE_PRIVATE);
        bindSwitch(findViewById(R.id.primary), prefers, "IP");
        bindSwitch(findViewById(R.id.secondary), prefers, "IS");
        findViewById(R.id.logout).setOnClickListener(v -> {
            setResult(1);
            finish();
        });
    }

    private void bindSwitch(CompoundButton toggle, SharedPreferences prefers, String key) {
        // The stored value, false when never set, is applied before the listener is attached, so
        // the initial state is not written back.
        toggle.setChecked(prefers.getBoolean(key, false));
        toggle.setOnCheckedChangeListener((button, checked) -> prefers.edit().putBoolean(key, checked).apply());
    }
}

/*
 * Maps a "send data" checkbox onto the analytics opt-out setting, which is stored inverted:
 * checked means not opted out.
 */
package edu.gallavan.dining.menus;

import android.os.Bundle;
import android.widget.CheckBox;

import edu.gallavan.dining.menus.data.LocalSettings;

public class AnalyticsSettingsActivity extends MenusBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_analytics);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalSettings localSettings = new LocalSettings(this);
        CheckBox sendDataCheckBox = findViewById(R.id.messages_send_data_checkbox);
        sendDataCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            menusApiClient.setAnalyticsOptOut(this, !isChecked);
        });
        // Because the listener is set first, restoring a checked state here also calls
        // setAnalyticsOptOut with false.
        sendDataCheckBox.setChecked(!localSettings.analyticsOptOut());
    }
}

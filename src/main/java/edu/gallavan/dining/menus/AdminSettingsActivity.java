/*
 * Shows a checkbox for message admin mode that starts from the locally stored setting and forwards
 * each change to the API client. It also watches the current user: the box is enabled only for
 * message editors, and the screen closes when no user is signed in.
 */
package edu.gallavan.dining.menus;

import android.os.Bundle;
import android.widget.CheckBox;

import edu.gallavan.dining.menus.data.LocalSettings;

public class AdminSettingsActivity extends MenusBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_admin);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalSettings localSettings = new LocalSettings(this);
        CheckBox messagesAdminModeCheckBox = findViewById(R.id.messages_admin_mode_checkbox);
        messagesAdminModeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            menusApiClient.changeMessagesAdminMode(isChecked);
        });
        // The listener is attached first, so if the stored value is true this call also fires
        // changeMessagesAdminMode(true).
        messagesAdminModeCheckBox.setChecked(localSettings.isMessagesAdminMode());
        addSubscription(menusApiClient.currentUser.observe().subscribe(optional -> {
            if (optional.isPresent()) {
                messagesAdminModeCheckBox.setEnabled(optional.get().isMessageEditor());
            }
            else {
                // With no signed-in user there is nothing to administer, so the screen closes.
                finish();
            }
        }));
    }
}

/*
 * Shows whether the current user's message and favorite notifications are on, and opens the
 * screens that change them. onCreate sets the layout, and onStart subscribes to the current user
 * stream, filling in both status labels or closing the screen when no user is present. Two rows
 * start the message and favorite notification settings activities.
 */
package edu.gallavan.dining.menus;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import edu.gallavan.dining.menus.data.CurrentUser;

public class NotificationSettingsActivity extends MenusBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_notifications);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // These lookups rely on onCreate having already called setContentView with the settings
        // layout.
        TextView messageEnabledTextView = findViewById(R.id.settings_notifications_messages_enabled);
        TextView favoritesEnabledTextView = findViewById(R.id.settings_notifications_favorites_enabled);

        addSubscription(menusApiClient.currentUser.observe().subscribe(currentUserOptional -> {
            if(currentUserOptional.isPresent()) {

                CurrentUser currentUser = currentUserOptional.get();

                // Each label inverts an opt-out flag: an opt-out of true shows "Disabled", false
                // shows "Enabled".
                messageEnabledTextView.setText(currentUser.getOptOutOfMessageNotifications() ? "Disabled" : "Enabled");
                favoritesEnabledTextView.setText(currentUser.getOptOutOfFavoriteNotifications() ? "Disabled" : "Enabled");

            } else {
                // The current user isn't present. Go back.
                finish();
            }
        }));

        findViewById(R.id.settings_notifications_messages).setOnClickListener(v -> startActivity(new Intent(NotificationSettingsActivity.this, NotificationSettingsMessagesActivity.class)));
        findViewById(R.id.settings_notifications_favorites).setOnClickListener(v -> startActivity(new Intent(NotificationSettingsActivity.this, NotificationSettingsFavoritesActivity.class)));
    }
}

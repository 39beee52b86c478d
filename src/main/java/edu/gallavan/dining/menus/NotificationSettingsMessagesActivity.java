/*
 * Lets the user opt in or out of message notifications as a whole and for each message tag. The
 * current-user stream sets the master checkbox and creates the UserSettings that every click edits
 * and sends through update. The tag list and its divider are shown only while the master checkbox
 * is checked. Each tag row's checkbox reads and writes that tag's opt-out in the same
 * UserSettings.
 */
package edu.gallavan.dining.menus;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.data.CurrentUser;
import edu.gallavan.dining.menus.data.MessageTag;
import edu.gallavan.dining.menus.data.UserSettings;
import edu.gallavan.dining.menus.views.MenusRecyclerViewAdapter;

import java.util.UUID;

public class NotificationSettingsMessagesActivity extends MenusBaseActivity {
    private RecyclerView messageTagsRecyclerView;
    private View messageTagsDividerView;

    //
    // Core members
    //
    private UserSettings userSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_notifications_messages);
    }

    @Override
    protected void onStart() {
        super.onStart();

        CheckBox allowMessagesCheckBox = findViewById(R.id.messages_checkbox);
        messageTagsRecyclerView = findViewById(R.id.tag_subscriptions);
        messageTagsDividerView = findViewById(R.id.tag_subscriptions_divider);

        TagSubscriptionAdapter tagSubscriptionAdapter = new TagSubscriptionAdapter(this);
        messageTagsRecyclerView.setAdapter(tagSubscriptionAdapter);
        messageTagsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Hide views by default. Checkbox will need to be checked in order to show.
        setVisibilities(false);

        // Bind message tag data to the adapter
        addSubscription(menusApiClient.messageTags.observe().subscribe(tagSubscriptionAdapter::updateList));

        // Get the UI to represent the current user's settings
        addSubscription(menusApiClient.currentUser.observe().subscribe((currentUserOptional) -> {
            if (currentUserOptional.isPresent()) {
                CurrentUser currentUser = currentUserOptional.get();

                // Allow the message checkbox to be checked automatically if the current user is not opted out.
                boolean allowMessages = !currentUser.getOptOutOfMessageNotifications();
                // setChecked fires the checked-change listener attached below, which only toggles
                // visibility. The click listener, which sends an update, runs only for user
                // clicks, so loading a user never writes back to the API.
                allowMessagesCheckBox.setChecked(allowMessages);
                // Also called directly, in case this emission arrives before the checked-change
                // listener is attached.
                setVisibilities(allowMessages);

                // Create a UserSettings to save changes
                userSettings = new UserSettings(currentUser);
            } else {
                finish();
            }
        }));

        allowMessagesCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> setVisibilities(isChecked));
        allowMessagesCheckBox.setOnClickListener((v) -> {
            boolean allowMessages = ((CheckBox) v).isChecked();
            // The stored flag is the inverse of the checkbox: checked means not opted out.
            userSettings.setOptOutOfMessages(!allowMessages);
            update();
        });
    }


    private class TagSubscriptionAdapter extends MenusRecyclerViewAdapter<MessageTag, TagSubscriptionAdapter.ViewHolder> {
        TagSubscriptionAdapter(Context context) {
            super(context);
        }

        @Override
        public TagSubscriptionAdapter.ViewHolder constructViewHolder(View view) {
            return new TagSubscriptionAdapter.ViewHolder(view);
        }

        @Override
        public void populateViewHolder(TagSubscriptionAdapter.ViewHolder holder, MessageTag model) {
            holder.textView.setText(model.getName());
            // Checked means not opted out of this tag. The ID stored as the checkbox's tag tells
            // the holder's single click listener which tag a recycled row is showing now.
            holder.checkBox.setChecked(!userSettings.isOptedOutOfMessageTag(model.getId()));
            holder.checkBox.setTag(model.getId());
        }

        @Override
        public int getViewIdentifier() {
            return R.layout.list_checkbox;
        }


        class ViewHolder extends MenusRecyclerViewAdapter.ViewHolder {
            private final TextView textView;
            private final CheckBox checkBox;

            public ViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.name);
                checkBox = itemView.findViewById(R.id.checkbox);
                // Created once per holder, so it reads the ID from the view tag set in
                // populateViewHolder instead of capturing one model.
                checkBox.setOnClickListener((v) -> {
                    UUID messageTagId = (UUID) v.getTag();
                    boolean checked = ((CheckBox) v).isChecked();

                    // Send an update to the API
                    userSettings.setOptOutOfMessageTag(messageTagId, !checked);
                    update();
                });

                // Remove image in list checkbox
                itemView.findViewById(R.id.image).setVisibility(View.GONE);
            }
        }
    }

    private void setVisibilities(boolean allowMessages) {
        messageTagsRecyclerView.setVisibility(allowMessages ? View.VISIBLE : View.GONE);
        messageTagsDividerView.setVisibility(allowMessages ? View.VISIBLE : View.GONE);
    }

    /**
     * Every change sends the whole UserSettings object.
     */
    private void update() {
        menusApiClient.updateUserSettings(userSettings);
    }
}

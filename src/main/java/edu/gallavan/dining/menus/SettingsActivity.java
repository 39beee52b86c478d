/*
 * Builds the settings screen, where each row opens a separate settings or sign-in activity.
 * onCreate only wires the click handlers. The visible rows are decided in onStart, which
 * subscribes to the current-user stream. For each emitted value it shows either the account block
 * with the menu and notification rows, or only the sign-in row. The admin row and its divider also
 * require the user to be an administrator. The analytics, legal and version rows are never
 * toggled, so they stay visible in both states.
 */
package edu.gallavan.dining.menus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.gallavan.dining.menus.data.CurrentUser;

/**
 * Displays settings for the application.
 */
public class SettingsActivity extends NavigationDrawerActivity {
    /**
     * Set up the interface and the user profile view.
     *
     * @param savedInstanceState Saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The admin listener is attached for every user; only the visibility set in onStart keeps
        // non-administrators from reaching it.
        findViewById(R.id.settings_admin).setOnClickListener(v -> {
            startActivity(new Intent(this, AdminSettingsActivity.class));
        });

        findViewById(R.id.settings_menu).setOnClickListener(v -> {
            startActivity(new Intent(this, MenuSettingsActivity.class));
        });

        findViewById(R.id.settings_notifications).setOnClickListener(v -> {
            startActivity(new Intent(this, NotificationSettingsActivity.class));
        });

        findViewById(R.id.settings_analytics).setOnClickListener(v -> {
            startActivity(new Intent(this, AnalyticsSettingsActivity.class));
        });

        findViewById(R.id.settings_legal).setOnClickListener(v -> {
            startActivity(new Intent(this, LegalNoticesActivity.class));
        });

        // The signed-out row itself is the sign-in entry point: tapping it opens the sign-in
        // screen.
        findViewById(R.id.signed_out_layout).setOnClickListener(v -> {
            startActivity(new Intent(this, SignInActivity.class));
        });
    }

    @Override
    protected void onStart(){
        super.onStart();

        ((TextView) findViewById(R.id.settings_version_number_value))
                .setText(BuildConfig.VERSION_NAME);

        // Each emission looks up the views again and sets the visibility of every toggled row in
        // both branches. A later emission therefore fully replaces the state left by an earlier
        // one, for example when a user signs out while the screen is open.
        addSubscription(menusApiClient.currentUser.observe().subscribe(maybeCurrentUser -> {
            RelativeLayout signedOutLayout = findViewById(R.id.signed_out_layout);

            RelativeLayout accountLayout = findViewById(R.id.account_layout);

            RelativeLayout adminSettingsLayout = findViewById(R.id.settings_admin);
            View adminDividerView = findViewById(R.id.settings_admin_divider);

            RelativeLayout menuSettingsLayout = findViewById(R.id.settings_menu);
            View menuDividerView = findViewById(R.id.settings_menu_divider);

            RelativeLayout notificationsLayout = findViewById(R.id.settings_notifications);
            View notificationsDividerView = findViewById(R.id.settings_notifications_divider);

            TextView commonNameView = findViewById(R.id.common_name_label);
            TextView emailView = findViewById(R.id.email_label);
            TextView adminView = findViewById(R.id.admin_label);

            if(maybeCurrentUser.isPresent()) {
                CurrentUser user = maybeCurrentUser.get();
                commonNameView.setText(user.getCommonName());
                emailView.setText(user.getEmail());
                // The admin label inside the account block is only updated when a user is present;
                // when signed out the whole account block is hidden instead.
                if(user.isAdministrator())
                    adminView.setVisibility(View.VISIBLE);
                else
                    adminView.setVisibility(View.GONE);

                signedOutLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.VISIBLE);
                // The same isAdministrator check drives the admin label, the admin row and its
                // divider, so the three always agree.
                adminSettingsLayout.setVisibility(user.isAdministrator()?
                        View.VISIBLE : View.GONE);
                adminDividerView.setVisibility(user.isAdministrator()?
                        View.VISIBLE : View.GONE);
                menuSettingsLayout.setVisibility(View.VISIBLE);
                menuDividerView.setVisibility(View.VISIBLE);
                notificationsLayout.setVisibility(View.VISIBLE);
                notificationsDividerView.setVisibility(View.VISIBLE);
            }
            else {
                // Signed out, everything that needs an account is hidden, including the dividers,
                // so no stray separator lines remain.
                accountLayout.setVisibility(View.GONE);
                adminSettingsLayout.setVisibility(View.GONE);
                adminDividerView.setVisibility(View.GONE);
                menuSettingsLayout.setVisibility(View.GONE);
                menuDividerView.setVisibility(View.GONE);
                notificationsLayout.setVisibility(View.GONE);
                notificationsDividerView.setVisibility(View.GONE);


                signedOutLayout.setVisibility(View.VISIBLE);
            }
        }));
    }

    @Override
    int getLayoutId(){
        return R.layout.activity_settings;
    }

    /**
     * Signs out the current user.
     *
     * @param view The view that triggered the event
     */
    public void signOut(View view){
        // Only the client is called here; this method changes no views. Any change to the rows
        // comes through the current-user subscription set up in onStart.
        menusApiClient.signOut();
    }
}

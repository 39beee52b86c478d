package edu.gallavan.dining.menus;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.data.CurrentUser;
import edu.gallavan.dining.menus.data.DefaultMealNotificationSetting;
import edu.gallavan.dining.menus.data.DiningCourt;
import edu.gallavan.dining.menus.data.LocationCategory;
import edu.gallavan.dining.menus.data.Optional;
import edu.gallavan.dining.menus.data.Time;
import edu.gallavan.dining.menus.data.UserMealNotificationSetting;
import edu.gallavan.dining.menus.data.UserSettings;
import edu.gallavan.dining.menus.views.ListSectionMixedTypeViewAdapter;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class NotificationSettingsFavoritesActivity extends MenusBaseActivity {
    private UserSettings userSettings;
    private NotificationSettingsFavoritesAdapter notificationSettingsFavoritesAdapter;

    private List<UserMealNotificationSetting> mealNotificationSettingsList = new ArrayList<>();
    private List<LocationNotificationSetting> locationNotificationSettingsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_notifications_favorites);
    }
    @Override
    protected void onStart() {
        super.onStart();

        // The adapter is recreated on each onStart, and the list stays empty until onUpdate runs.
        RecyclerView recyclerView = findViewById(R.id.settings_notifications_favorites);
        recyclerView.setAdapter(notificationSettingsFavoritesAdapter = new NotificationSettingsFavoritesAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // combineLatest emits only after all three sources have emitted once, then again whenever
        // any one changes. The LatestState constructor arguments must stay in this source order.
        addSubscription(Observable.combineLatest(
                menusApiClient.currentUser.observe(),
                menusApiClient.diningCourts.observe(),
                menusApiClient.defaultMealNotificationSettings.observe(),
                LatestState::new
        ).subscribe(this::onUpdate));
    }

    /**
     * Called when one of the inputs to the rx stream changes.
     * @param latestState The latest values from each stream
     */
    private Void onUpdate(LatestState latestState) {
        if(latestState.currentUser.isPresent()) {
            // Create the user settings object based on the current user, and update the defaults
            userSettings = new UserSettings(latestState.currentUser.get());
            userSettings.updateDefaults(latestState.defaultMealNotificationSettings);

            // Update the lists on each category of notifications sorted. Updates start with the defaults
            this.mealNotificationSettingsList = new ArrayList<>(userSettings.getMealFavoriteSettings());
            Collections.sort(this.mealNotificationSettingsList);

            Set<String> optedOutLocationIds = userSettings.getLocationFavoriteOptOuts();
            this.locationNotificationSettingsList = new ArrayList<>();
            for(DiningCourt diningCourt : LocationCategory.getAll(latestState.diningCourts)) {
                LocationNotificationSetting locationNotificationSetting = new LocationNotificationSetting(diningCourt);
                // Dining courts missing from the opt-out set default to subscribed.
                locationNotificationSetting.optOut = optedOutLocationIds.contains(diningCourt.getId());

                this.locationNotificationSettingsList.add(locationNotificationSetting);
            }
            Collections.sort(this.locationNotificationSettingsList);

            populateAdapter();
        } else {
            // Something is wrong with this user
            // User is not logged in, but this activity wants the user to be logged in so just go back.

            finish();
        }
        return null;
    }

    /**
     * Populates the adapter with views containing the appropriate notification settings.
     */
    private void populateAdapter() {
        // Sections: 0 is the master switch, 1 frequency, 2 meals, 3 locations. These indices must
        // match numberOfSections and the header and footer switches in the adapter.
        boolean allowNotifications = !userSettings.isOptedOutOfFavorites();

        List<ListSectionMixedTypeViewAdapter.ListItem> listItems = new ArrayList<>();
        AllowFavoriteNotificationsSetting allowFavoritesSetting = new AllowFavoriteNotificationsSetting(allowNotifications);
        ListSectionMixedTypeViewAdapter.CheckBoxListItem<AllowFavoriteNotificationsSetting> allowFavoriteListItem = new ListSectionMixedTypeViewAdapter.CheckBoxListItem<>(
                allowFavoritesSetting,
                allowFavoritesSetting.label,
                allowNotifications,
                0,
                true
        );
        allowFavoriteListItem.setOnCheckBoxClickListener(v -> {
            // Update the opt out based on the checkbox
            userSettings.setOptOutOfFavorites(!v.isChecked());

            updatePushNotificationSubscriptions();
        });
        listItems.add(allowFavoriteListItem);

        // A null time means notifications before meals; any time means once per day.
        FrequencyNotificationsSetting frequencyNotificationsSetting = new FrequencyNotificationsSetting(userSettings.getFavoriteNotificationsOncePerDayTime());
        ListSectionMixedTypeViewAdapter.DetailListItem frequencyListItem = new ListSectionMixedTypeViewAdapter.DetailListItem<>(
                frequencyNotificationsSetting,
                frequencyNotificationsSetting.label,
                frequencyNotificationsSetting.detailLabel,
                1,
                allowNotifications
        );
        frequencyListItem.accessoryType = ListSectionMixedTypeViewAdapter.AccessoryType.CHEVRON;
        frequencyListItem.isAccessoryVisible = true;
        frequencyListItem.setOnItemClickListener(view -> startActivity(new Intent(getBaseContext(), NotificationSettingsFavoritesFrequencyActivity.class)));
        listItems.add(frequencyListItem);

        for(UserMealNotificationSetting mealNotificationSetting : mealNotificationSettingsList) {
            ListSectionMixedTypeViewAdapter.CheckBoxListItem<UserMealNotificationSetting> mealListItem = new ListSectionMixedTypeViewAdapter.CheckBoxListItem<>(
                    mealNotificationSetting,
                    mealNotificationSetting.meal.name(),
                    mealNotificationSetting.isSubscribedToMeal(),
                    2,
                    allowNotifications
            );
            mealListItem.setOnCheckBoxClickListener(v -> {
                // Update the opt out based on the checkbox
                mealNotificationSetting.optOut = !v.isChecked();

                // Update the opt outs on the user settings object
                updateMealOptOuts();

                // Subscribe or unsubscribe from push notification topic
                updatePushNotificationSubscriptions();
            });
            listItems.add(mealListItem);
        }

        for(LocationNotificationSetting locationNotificationSetting : locationNotificationSettingsList) {
            ListSectionMixedTypeViewAdapter.CheckBoxListItem<LocationNotificationSetting> locationListItem = new ListSectionMixedTypeViewAdapter.CheckBoxListItem<>(
                    locationNotificationSetting,
                    locationNotificationSetting.label,
                    locationNotificationSetting.isSubscribedToLocation(),
                    3,
                    allowNotifications
            );
            locationListItem.setOnCheckBoxClickListener(v -> {
                // Update the opt out based on the checkbox
                locationNotificationSetting.optOut = !v.isChecked();

                // Update the opt outs on the user settings object
                updateLocationOptOuts();

                // Subscribe or unsubscribe from push notification topic
                updatePushNotificationSubscriptions();
            });
            listItems.add(locationListItem);
        }

        // Submit this list to the adapter
        notificationSettingsFavoritesAdapter.updateList(listItems);
    }

    /**
     * Update all meal opt outs in the user settings object.
     */
    private void updateMealOptOuts() {
        for(UserMealNotificationSetting mealNotificationSetting : mealNotificationSettingsList) {
            // Update the opt outs in the meal settings list
            for(UserMealNotificationSetting mealSetting : userSettings.getMealFavoriteSettings()) {
                if(mealNotificationSetting.meal.name().equals(mealSetting.meal.name())) {
                    // The meals match
                    mealSetting.optOut = mealNotificationSetting.optOut;
                }
            }
        }
    }

    /**
     * Update all location opt outs in the user settings object.
     */
    private void updateLocationOptOuts() {
        for(LocationNotificationSetting locationNotificationSetting : locationNotificationSettingsList) {
            // Update the opt outs in the user settings
            userSettings.setLocationFavoriteOptOut(locationNotificationSetting.diningCourt.getId(), locationNotificationSetting.optOut);
        }

    }

    /**
     * Update the subscriptions of this user to the push notification topics based on the current opt outs.
     */
    private void updatePushNotificationSubscriptions() {
        // Send the updated user settings to the API client
        menusApiClient.updateUserSettings(userSettings);
    }








    /////////////////////////////////////
    // Adapter and data representation
    /////////////////////////////////////

    /** Used to store a location, which is an opt out */
    private class LocationNotificationSetting implements Comparable<LocationNotificationSetting> {
        boolean optOut;
        String label;
        DiningCourt diningCourt;

        LocationNotificationSetting(DiningCourt diningCourt) {
            this.diningCourt = diningCourt;
            this.label = diningCourt.getName();
        }

        boolean isSubscribedToLocation() {
            return !optOut;
        }

        @Override
        public int compareTo(LocationNotificationSetting o) {
            return diningCourt.compareTo(o.diningCourt);
        }
    }

    private class FrequencyNotificationsSetting {
        String label;
        String detailLabel;
        
        FrequencyNotificationsSetting(Time setting) {
            this.label = getResources().getString(R.string.settings_notifications_favorites_frequency);
            this.detailLabel = getResources().getString(setting == null ? R.string.settings_notifications_favorites_frequency_before_meals : R.string.settings_notifications_favorites_frequency_once_per_day);
        }
    }

    private class AllowFavoriteNotificationsSetting {
        String label;
        boolean allowFavoriteNotifications;

        AllowFavoriteNotificationsSetting(boolean allowFavoriteNotifications) {
            this.label = getResources().getString(R.string.settings_notifications_favorites_allow);

            this.allowFavoriteNotifications = allowFavoriteNotifications;
        }
    }

    private class NotificationSettingsFavoritesAdapter extends ListSectionMixedTypeViewAdapter {
        NotificationSettingsFavoritesAdapter() {
            // Starts with an empty list so the RecyclerView can bind before the first onUpdate.
            updateList(new ArrayList<>());
        }

        @Override
        protected int numberOfSections() {
            // Must cover section indices 0 to 3 used in populateAdapter.
            return 4;
        }

        @Override
        protected String titleForHeaderInSection(int section) {
            // Sections 0 and 1 have no header; null is returned for them.
            switch(section) {
                case 2:
                    return getResources().getString(R.string.meals);
                case 3:
                    return getResources().getString(R.string.dining_locations);
            }
            return null;
        }

        @Override
        protected String titleForFooterInSection(int section) {
            switch(section) {
                case 1:
                    return getResources().getString(R.string.settings_notifications_favorites_frequency_footer);
                case 2:
                    return getResources().getString(R.string.settings_notifications_favorites_meals_footer);
                case 3:
                    return getResources().getString(R.string.settings_notifications_favorites_locations_footer);
            }

            return null;
        }
    }

    /** Stores current state of values for merging */
    private class LatestState {
        final Optional<CurrentUser> currentUser;
        final List<LocationCategory<DiningCourt>> diningCourts;
        final Set<DefaultMealNotificationSetting> defaultMealNotificationSettings;

        private LatestState(Optional<CurrentUser> currentUser, List<LocationCategory<DiningCourt>> diningCourts, Set<DefaultMealNotificationSetting> defaultMealNotificationSettings) {
            this.currentUser = currentUser;
            this.diningCourts = diningCourts;
            this.defaultMealNotificationSettings = defaultMealNotificationSettings;
        }
    }

}

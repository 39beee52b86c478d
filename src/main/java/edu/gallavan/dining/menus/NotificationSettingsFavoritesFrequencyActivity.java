/*
 * Lets the user choose how favorite-food notifications arrive: once per day at one time, or before
 * each meal at per-meal times. onStart combines the current-user and default-notification streams
 * into a LatestState. Each emission rebuilds the settings objects and calls populateAdapter, which
 * builds the list rows and attaches listeners that change those shared objects. Every change goes
 * through updatePushNotificationSubscriptions, which copies the objects into userSettings, sends
 * them to the API and redraws. The mode has no field of its own: a non-null once-per-day time
 * means once per day, and null means before each meal.
 */
package edu.gallavan.dining.menus;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.data.CurrentUser;
import edu.gallavan.dining.menus.data.DefaultMealNotificationSetting;
import edu.gallavan.dining.menus.data.Meal;
import edu.gallavan.dining.menus.data.Optional;
import edu.gallavan.dining.menus.data.Time;
import edu.gallavan.dining.menus.data.UserMealNotificationSetting;
import edu.gallavan.dining.menus.data.UserSettings;
import edu.gallavan.dining.menus.views.ListSectionMixedTypeViewAdapter;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationSettingsFavoritesFrequencyActivity extends MenusBaseActivity {

    /**
     * Created again on each onStart. The listeners and updatePushNotificationSubscriptions call
     * updateList on whichever instance is current.
     */
    private NotificationSettingsFavoritesFrequencyAdapter notificationSettingsFavoritesFrequencyAdapter;

    //
    // Core members
    //
    private UserSettings userSettings;

    // Menus API data
    private Set<DefaultMealNotificationSetting> defaultMealNotificationSettings = new HashSet<>();

    //
    // View members
    //
    private OncePerDayFavoriteNotificationsFrequencySetting oncePerDayFavoriteNotificationsFrequencySetting;
    /**
     * Sorted copy of the user's meal settings. Listeners edit its elements in place, and
     * updatePushNotificationSubscriptions hands the whole list back to userSettings.
     */
    private List<UserMealNotificationSetting> mealNotificationSettings = new ArrayList<>();
    /**
     * Rebuilt by populateAdapter. Listeners change flags on these same items and then pass this
     * list to updateList again.
     */
    private List<ListSectionMixedTypeViewAdapter.ListItem> listItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_notifications_favorites_frequency);
    }

    @Override
    protected void onStart() {
        super.onStart();

        RecyclerView menuRecyclerView = findViewById(R.id.settings_notifications_favorites_frequency);
        // The adapter is set before subscribing, so the first onUpdate has an adapter to fill;
        // until then it shows an empty list.
        menuRecyclerView.setAdapter(notificationSettingsFavoritesFrequencyAdapter = new NotificationSettingsFavoritesFrequencyAdapter());
        menuRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // combineLatest emits nothing until both streams have emitted once. After that it emits on
        // every change of either stream, paired with the other stream's latest value.
        addSubscription(Observable.combineLatest(
                menusApiClient.currentUser.observe(),
                menusApiClient.defaultMealNotificationSettings.observe(),
                LatestState::new
        ).subscribe(this::onUpdate));
    }

    /**
     * Declared to return Void so it can be passed as this::onUpdate; it always returns null. An
     * empty Optional (no signed-in user) closes the screen instead of rebuilding it.
     */
    private Void onUpdate(LatestState latestState) {
        if (latestState.currentUser.isPresent()) {
            // Update the current user
            userSettings = new UserSettings(latestState.currentUser.get());
            oncePerDayFavoriteNotificationsFrequencySetting = new OncePerDayFavoriteNotificationsFrequencySetting(userSettings.getFavoriteNotificationsOncePerDayTime());
            defaultMealNotificationSettings = latestState.defaultMealNotificationSettings;
            // Runs before getMealFavoriteSettings, so the meal list is read only after
            // userSettings has been given the new defaults.
            userSettings.updateDefaults(defaultMealNotificationSettings);
            mealNotificationSettings = new ArrayList<UserMealNotificationSetting>(userSettings.getMealFavoriteSettings());
            // Uses UserMealNotificationSetting's natural order, which sets the order of the meal
            // rows built below.
            Collections.sort(mealNotificationSettings);

            populateAdapter();
        } else {
            finish();
        }
        return null;
    }

    private void populateAdapter() {
        // A fresh list each time, so a rebuild never appends to rows from an earlier update.
        listItems = new ArrayList<>();

        // Once per day
        ListSectionMixedTypeViewAdapter.TimePickerListItem oncePerDayTimePicker = new ListSectionMixedTypeViewAdapter.TimePickerListItem<OncePerDayFavoriteNotificationsFrequencySetting>(
                oncePerDayFavoriteNotificationsFrequencySetting,
                oncePerDayFavoriteNotificationsFrequencySetting.label,
                oncePerDayFavoriteNotificationsFrequencySetting.getNotificationTime(),
                0,
                true
        );
        // The checkbox marks the active mode. For this row it is visible only while a once-per-day
        // time is set.
        oncePerDayTimePicker.accessoryType = ListSectionMixedTypeViewAdapter.AccessoryType.CHECKBOX;
        // The cast holds because the item passed to the constructor above is the once-per-day
        // setting.
        oncePerDayTimePicker.isAccessoryVisible = ((OncePerDayFavoriteNotificationsFrequencySetting) oncePerDayTimePicker.item).isOncePerDay();
        listItems.add(oncePerDayTimePicker);

        // Before each meal
        BeforeEachMealFavoriteNotificationsFrequencySetting beforeEachMealFavoriteNotificationsFrequencySetting = new BeforeEachMealFavoriteNotificationsFrequencySetting(!oncePerDayFavoriteNotificationsFrequencySetting.isOncePerDay());
        // Its flag is built as the opposite of isOncePerDay, so exactly one of the two mode rows
        // starts checked. The fourth argument is 0 for both mode rows and 1 for the meal rows,
        // matching the two section numbers numberOfSections can report.
        ListSectionMixedTypeViewAdapter.ListItem beforeEachMealListItem = new ListSectionMixedTypeViewAdapter.ListItem<BeforeEachMealFavoriteNotificationsFrequencySetting>(
                beforeEachMealFavoriteNotificationsFrequencySetting,
                beforeEachMealFavoriteNotificationsFrequencySetting.label,
                0,
                true
        );
        beforeEachMealListItem.accessoryType = ListSectionMixedTypeViewAdapter.AccessoryType.CHECKBOX;
        beforeEachMealListItem.isAccessoryVisible = ((BeforeEachMealFavoriteNotificationsFrequencySetting) beforeEachMealListItem.item).isBeforeEachMeal();

        // Once per day listeners
        oncePerDayTimePicker.setOnItemClickListener((Consumer<ListSectionMixedTypeViewAdapter.ListItem>) (listItem) -> {
            ListSectionMixedTypeViewAdapter.TimePickerListItem<OncePerDayFavoriteNotificationsFrequencySetting> timePickerListItem =
                    (ListSectionMixedTypeViewAdapter.TimePickerListItem<OncePerDayFavoriteNotificationsFrequencySetting>) listItem;

            // If the user has set the picker to once per day, but has not selected a time yet, set a default time.
            if (oncePerDayFavoriteNotificationsFrequencySetting.notificationTime == null) {
                // Only a click made while no time is set does anything; once a time exists, edits
                // come through the time-change listener. The time comes from the AllDay entry of
                // the defaults, and if there is no such entry nothing changes.
                for (DefaultMealNotificationSetting defaultMealNotificationSetting : defaultMealNotificationSettings) {
                    if (defaultMealNotificationSetting.getMeal() == Meal.Type.AllDay) {
                        oncePerDayFavoriteNotificationsFrequencySetting.setNotificationTime(defaultMealNotificationSetting.getDefaultNotificationTime());

                        // Setting a time makes isOncePerDay true, so the before-each-meal flag is
                        // cleared to keep only one mode checked.
                        beforeEachMealFavoriteNotificationsFrequencySetting.isBeforeEachMeal = false;

                        // Update
                        timePickerListItem.setTime(defaultMealNotificationSetting.getDefaultNotificationTime());
                        // Both checkbox flags are recomputed from the settings rather than
                        // toggled, so they always agree with the current mode.
                        oncePerDayTimePicker.isAccessoryVisible = oncePerDayFavoriteNotificationsFrequencySetting.isOncePerDay();
                        beforeEachMealListItem.isAccessoryVisible = beforeEachMealFavoriteNotificationsFrequencySetting.isBeforeEachMeal();
                        updatePushNotificationSubscriptions();
                        notificationSettingsFavoritesFrequencyAdapter.updateList(listItems);

                    }
                }
            }
        });
        // The picked time replaces the stored one and is sent to the API at once.
        oncePerDayTimePicker.setOnItemTimeChangeListener((Consumer<ListSectionMixedTypeViewAdapter.TimePickerListItem>) (timePickerListItem) -> {
            oncePerDayFavoriteNotificationsFrequencySetting.setNotificationTime(timePickerListItem.getTime());

            updatePushNotificationSubscriptions();
        });

        // Clearing the once-per-day time is what switches the mode. isOncePerDay turns false,
        // numberOfSections returns 2 so the meal-time rows appear, and a null once-per-day time is
        // sent.
        beforeEachMealListItem.setOnItemClickListener((Consumer<ListSectionMixedTypeViewAdapter.ListItem>) (listItem) -> {
            beforeEachMealFavoriteNotificationsFrequencySetting.isBeforeEachMeal = true;
            oncePerDayFavoriteNotificationsFrequencySetting.setNotificationTime(null);

            // setNotificationTime(null) leaves detailLabel unchanged, so the row keeps the text of
            // the last chosen time.
            oncePerDayTimePicker.detailText = oncePerDayFavoriteNotificationsFrequencySetting.detailLabel;
            oncePerDayTimePicker.isAccessoryVisible = oncePerDayFavoriteNotificationsFrequencySetting.isOncePerDay();
            beforeEachMealListItem.isAccessoryVisible = beforeEachMealFavoriteNotificationsFrequencySetting.isBeforeEachMeal();

            updatePushNotificationSubscriptions();
            notificationSettingsFavoritesFrequencyAdapter.updateList(listItems);
        });
        listItems.add(beforeEachMealListItem);

        for (UserMealNotificationSetting userMealNotificationSetting : mealNotificationSettings) {
            // The meal's enum name becomes the row label.
            MealFrequencyNotificationsSetting mealFrequencyNotificationsSetting = new MealFrequencyNotificationsSetting(
                    userMealNotificationSetting.meal.name(),
                    userMealNotificationSetting.notificationTime
            );

            ListSectionMixedTypeViewAdapter.TimePickerListItem mealFrequencyNotificationTimePickerListItem =
                    new ListSectionMixedTypeViewAdapter.TimePickerListItem<MealFrequencyNotificationsSetting>(
                            mealFrequencyNotificationsSetting,
                            mealFrequencyNotificationsSetting.label,
                            mealFrequencyNotificationsSetting.getNotificationTime(),
                            1,
                            userMealNotificationSetting.isSubscribedToMeal()
                    );
            // Each listener captures its own userMealNotificationSetting. It edits that element of
            // mealNotificationSettings before the whole list is sent.
            mealFrequencyNotificationTimePickerListItem.setOnItemTimeChangeListener((Consumer<ListSectionMixedTypeViewAdapter.TimePickerListItem>) (updatedMealFrequencyNotificationTimePickerListItem) -> {
                userMealNotificationSetting.notificationTime = updatedMealFrequencyNotificationTimePickerListItem.getTime();
                updateMealSettings(userMealNotificationSetting);

                updatePushNotificationSubscriptions();
            });

            listItems.add(mealFrequencyNotificationTimePickerListItem);
        }

        // One updateList call after all rows are built.
        notificationSettingsFavoritesFrequencyAdapter.updateList(listItems);
    }

    /** Copies the edited setting's notification time to the other settings of the same meal */
    private void updateMealSettings(UserMealNotificationSetting userMealNotificationSetting) {
        // Matching is by meal name, and the edited setting is also compared with itself. With no
        // duplicate names every other time stays as it was.
        for (UserMealNotificationSetting mealNotificationSetting : mealNotificationSettings) {
            // Meals are compared by enum name, not by reference.
            if (userMealNotificationSetting.meal.name().equals(mealNotificationSetting.meal.name())) {
                mealNotificationSetting.notificationTime = userMealNotificationSetting.notificationTime;
            }
        }
    }

    /**
     * Needs onUpdate to have run first, because it writes into userSettings. Every change sends
     * both the once-per-day time (null in before-each-meal mode) and the full meal list, then
     * redraws.
     */
    private void updatePushNotificationSubscriptions() {
        userSettings.setFavoriteNotificationsOncePerDayTime(oncePerDayFavoriteNotificationsFrequencySetting.getNotificationTime());
        userSettings.setMealFavoriteSettings(mealNotificationSettings);
        menusApiClient.updateUserSettings(userSettings);
        notificationSettingsFavoritesFrequencyAdapter.updateList(listItems);
    }

    /**
     * The pair that combineLatest in onStart emits, holding both streams' latest values for
     * onUpdate.
     */
    private class LatestState {
        // Menus API data
        final Optional<CurrentUser> currentUser;
        final Set<DefaultMealNotificationSetting> defaultMealNotificationSettings;

        private LatestState(Optional<CurrentUser> currentUser, Set<DefaultMealNotificationSetting> defaultMealNotificationSettings) {
            this.currentUser = currentUser;
            this.defaultMealNotificationSettings = defaultMealNotificationSettings;
        }
    }

    /*
     * List item classes.
     * Determines how the different list items appear and interoperate with each other.
     */

    private class Setting {
        String label;

        Setting() {
            label = null;
        }
    }

    /**
     * Base for rows that carry a time. detailLabel is the time's UI text and is derived whenever a
     * non-null time is set.
     */
    private class FavoriteNotificationsFrequencySetting extends Setting {
        Time notificationTime;
        String detailLabel;

        private FavoriteNotificationsFrequencySetting() {
            notificationTime = null;
            detailLabel = null;
        }

        void setNotificationTime(Time notificationTime) {
            this.notificationTime = notificationTime;

            // A null time leaves detailLabel as it was.
            if (notificationTime != null) {
                detailLabel = notificationTime.toUiString();
            }
        }

        Time getNotificationTime() {
            return notificationTime;
        }
    }

    private class OncePerDayFavoriteNotificationsFrequencySetting extends FavoriteNotificationsFrequencySetting {
        /**
         * Hides Setting.label. Code that reads label through this type gets this resource string,
         * while the inherited Setting.label stays null.
         */
        String label = NotificationSettingsFavoritesFrequencyActivity.this.getResources().getString(R.string.settings_notifications_favorites_frequency_once_per_day);

        OncePerDayFavoriteNotificationsFrequencySetting(Time notificationTime) {
            super();
            setNotificationTime(notificationTime);
        }

        /**
         * The mode is derived from the time: null means before each meal.
         */
        boolean isOncePerDay() {
            return notificationTime != null;
        }
    }

    /**
     * Also hides Setting.label with its own resource string. Its flag starts as the inverse of the
     * once-per-day mode, and the listeners set it directly.
     */
    private class BeforeEachMealFavoriteNotificationsFrequencySetting extends Setting {
        String label = NotificationSettingsFavoritesFrequencyActivity.this.getResources().getString(R.string.settings_notifications_favorites_frequency_before_meals);
        private boolean isBeforeEachMeal;

        BeforeEachMealFavoriteNotificationsFrequencySetting(boolean isSelected) {
            this.isBeforeEachMeal = isSelected;
        }

        boolean isBeforeEachMeal() {
            return isBeforeEachMeal;
        }
    }

    /**
     * Unlike the other two settings, it sets the inherited Setting.label itself, to the meal name
     * passed in.
     */
    private class MealFrequencyNotificationsSetting extends FavoriteNotificationsFrequencySetting {
        MealFrequencyNotificationsSetting(String label, Time notificationTime) {
            super();

            this.label = label;
            this.setNotificationTime(notificationTime);
        }
    }

    private class NotificationSettingsFavoritesFrequencyAdapter extends ListSectionMixedTypeViewAdapter {

        NotificationSettingsFavoritesFrequencyAdapter() {
            // Starts empty; populateAdapter supplies the rows.
            updateList(new ArrayList<>());
        }

        @Override
        protected int numberOfSections() {
            // Before onUpdate builds the once-per-day setting, the field is null, the call throws,
            // and the catch reports 0 sections. Once-per-day mode shows only section 0;
            // before-each-meal mode adds section 1 with the meal times.
            try {
                if (oncePerDayFavoriteNotificationsFrequencySetting.isOncePerDay()) {
                    return 1;
                } else {
                    return 2;
                }
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        protected String titleForHeaderInSection(int section) {
            // Only the meal-time section has a header.
            switch (section) {
                case 1:
                    return NotificationSettingsFavoritesFrequencyActivity.this.getResources().getString(R.string.settings_notifications_favorites_frequency_notification_time);
                case 0:
                default:
                    return null;
            }
        }

        @Override
        protected String titleForFooterInSection(int section) {
            switch (section) {
                case 1:
                    return NotificationSettingsFavoritesFrequencyActivity.this.getResources().getString(R.string.settings_notifications_favorites_frequency_notification_time_footer);
                case 0:
                    // Section 0's footer text follows the active mode. The catch covers the same
                    // not-yet-loaded case as numberOfSections.
                    try {
                        if (oncePerDayFavoriteNotificationsFrequencySetting.isOncePerDay()) {
                            return NotificationSettingsFavoritesFrequencyActivity.this.getResources().getString(R.string.settings_notifications_favorites_frequency_period_footer_once);
                        } else {
                            return NotificationSettingsFavoritesFrequencyActivity.this.getResources().getString(R.string.settings_notifications_favorites_frequency_period_footer_each);
                        }
                    } catch (Exception e) {
                        return null;
                    }
                default:
                    return null;
            }
        }

    }

}

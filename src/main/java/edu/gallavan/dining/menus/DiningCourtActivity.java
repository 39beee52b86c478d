package edu.gallavan.dining.menus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import edu.gallavan.dining.menus.data.DiningCourt;
import edu.gallavan.dining.menus.data.Location;
import edu.gallavan.dining.menus.data.LocationCategory;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This activity is responsible for handling the user when they view a dining court.
 *
 */
public class DiningCourtActivity extends LocationActivity {

    /**
     * getIntentForDiningCourtMenu and getItem use the literal strings "locationName" and
     * "mealName", which must stay equal to these keys.
     */
    public final static String LOCATION_NAME_ARGUMENT = "locationName";
    public final static String DATE_ARGUMENT = "mealDate";
    public final static String MEAL_ARGUMENT = "mealName";

    private String diningCourtName;
    private String mealName;
    private DiningCourt diningCourt;

    @Override
    protected Location getLocation() {
        return diningCourt;
    }

    /**
     * Defines activity behavior when created. Currently does two things. The first thing it does is
     * perform the standard sequence of building a view, and populating it with the layout XML. The
     * second thing it does is extract the dining court name from the intent.
     * @param savedInstanceState Saved state information.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All arguments are read before super.onCreate so the fields are set when the pager is
        // built below.
        Intent intent = getIntent();
        Calendar mealDate;
        Uri data = intent.getData();
        // App link path segments are read as [any, court name, year, month, day]. The date is used
        // only when all five are present.
        if (data != null) {
            // This activity was started by an app link.
            List<String> pathSegments = data.getPathSegments();
            // With no court name, this navigates up, but onCreate still runs on with
            // diningCourtName null.
            if (pathSegments.size() < 2) {
                NavUtils.navigateUpFromSameTask(this);
            }
            else {
                diningCourtName = pathSegments.get(1);
            }
            if (pathSegments.size() >= 5) {
                String year = pathSegments.get(2);
                String month = pathSegments.get(3);
                String day = pathSegments.get(4);
                try {
                    // SimpleDateFormat is lenient by default, so an out-of-range month or day
                    // rolls over rather than failing. Any parse error leaves mealDate null, which
                    // opens today's tab.
                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                    Date date = format.parse(month + "/" + day + "/" + year);
                    Calendar calendar = Calendar.getInstance();
                    if (date != null) {
                        calendar.setTime(date);
                    }
                    mealDate = calendar;
                }
                catch (Exception e) {
                    mealDate = null;
                }
            }
            else {
                mealDate = null;
            }
        }
        else {
            // This activity was started by another activity in the app.
            diningCourtName = intent.getStringExtra(LOCATION_NAME_ARGUMENT);
            // The date and meal name may both be absent. A null date opens today's tab.
            mealDate = (Calendar)intent.getSerializableExtra(DATE_ARGUMENT);
            mealName = intent.getStringExtra(MEAL_ARGUMENT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diningcourt);
        setTitle(diningCourtName);

        ViewPager viewPager = findViewById(R.id.dayTabPager);
        if (viewPager != null) {
            MealPagerAdapter pagerAdapter = new MealPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // This needs to happen after the pager has been set up though.
            viewPager.setCurrentItem(pagerAdapter.getDayPositionForPager(
                    mealDate));

            PagerSlidingTabStrip tabs = findViewById(R.id.dayTabs);
            if (tabs != null) {
                tabs.setViewPager(viewPager);
            }
        }
    }

    /**
     * Starts listening for updates to the dining courts.
     *
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Subscribed on every start. The court is looked up again by name each time the list
        // emits.
        addSubscription(menusApiClient.diningCourts.observe().subscribe(this::onLocationsChange));
    }

    private void onLocationsChange(List<LocationCategory<DiningCourt>> locationCategories) {
        // singleOrError requires exactly one court with this name across all categories. Zero or
        // duplicate matches trigger doOnError, and then blockingGet rethrows the error.
        diningCourt = Observable.fromIterable(locationCategories)
                .flatMap((LocationCategory<DiningCourt> category) -> {
                    return Observable.fromIterable(category.getLocations());
                })
                .filter((DiningCourt court) -> diningCourtName.equals(court.getName()))
                .singleOrError()
                .doOnError((Throwable error) -> {
                    // Dining court wasn't found (which should never happen) so just return back.
                    NavUtils.navigateUpFromSameTask(this);
                })
                .blockingGet();
        View mobileOrderButton = findViewById(R.id.mobile_order_button_section);
        // The mobile order button is shown only when the court is loaded and has a mobile order
        // ID.
        if (diningCourt != null && diningCourt.getTransactMobileOrderId() != null) {
            mobileOrderButton.setVisibility(View.VISIBLE);
        }
        else {
            mobileOrderButton.setVisibility(View.GONE);
        }
        // Update the menu options now that the dining court is known
        invalidateOptionsMenu();
    }

    /**
     * Creates the options menu for the dining court activity.
     * @param menu The menu to populate.
     * @return Whether the menu should be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the court is loaded, the menu stays empty. invalidateOptionsMenu in
        // onLocationsChange rebuilds it.
        if (diningCourt != null) {
            getMenuInflater().inflate(R.menu.dining_court, menu);
            if (!diningCourt.isLineLengthCrowdsourcingEnabled()) {
                menu.removeItem(R.id.line_length_vote);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles options menu selection. Builds the appropriate intent, and starts that activity for
     * the requested menu item.
     *
     * @param item The menu item the user selected.
     * @return Whether the selection was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The builder returns null for IDs it does not handle, such as up navigation, and those go
        // to super.
        Intent intent = DiningCourtActivity.getIntentForDiningCourtMenu(item.getItemId(), this,
                diningCourt);
        if (intent != null) {
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null for any other ID. diningCourt must be non-null for line_length_vote and call,
     * which read its fields.
     */
    public static Intent getIntentForDiningCourtMenu(int menuItemId, Context context, DiningCourt diningCourt) {
        Intent intent = null;
        switch (menuItemId) {
            case R.id.map:
                intent = new Intent(context, MapSingleLocationActivity.class);
                intent.putExtra("location", diningCourt);
                break;
            case R.id.line_length_vote:
                intent = new Intent(context, LineLengthReportActivity.class);
                intent.putExtra("locationName", diningCourt.getName());
                break;
            case R.id.info:
                intent = new Intent(context, DiningCourtAboutActivity.class);
                intent.putExtra(DiningCourtAboutActivity.LOCATION_ARGUMENT, diningCourt);
                break;
            case R.id.call:
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + diningCourt.getPhoneNumber()));
                break;
        }
        return intent;
    }

    /**
     * An adapter class for generating the ViewPage with the appropriate MenuViewFragments in the
     * proper order.
     *
     */
    public class MealPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Calendar> dates;
        private final SimpleDateFormat dateFormat;

        /**
         * Initializes the pager adapter, and sets up 16 consecutive dates starting with yesterday,
         * one MenuViewFragment per date.
         *
         * @param fm The FragmentManager for this DiningCourtActivity pager.
         */
        MealPagerAdapter(FragmentManager fm) {
            super(fm);
            // The pattern is reordered for the locale, for example "MMMM d" in US English and "d
            // MMMM" in many European locales.
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMM d");
            dateFormat = new SimpleDateFormat(pattern);
            dates = new ArrayList<>();
            // Dates start at yesterday: index 0 is yesterday, 1 is today, and 15 is fourteen days
            // ahead.
            Calendar currentDate = Calendar.getInstance();
            //set to yesterday's date
            currentDate.add(Calendar.DAY_OF_MONTH, -1);
            // Must be at least 2, because getDayPositionForPager falls back to index 1.
            int diningCourtPagerCount = 16; // >= 2
            for (int i = 0; i < diningCourtPagerCount; i++) {
                // Cloned because currentDate keeps advancing. Without the clone, every entry would
                // be the same mutated Calendar.
                dates.add((Calendar)currentDate.clone());
                currentDate.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        /**
         * Generates the appropriate title for the tab.
         * @param position The position of the fragment in the adapter.
         * @return Returns the human readable title for the fragment's tab.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Labels compare against the clock at call time, not when dates were built, so after
            // midnight they can shift by one.
            Calendar dayBuffer = dates.get(position);
            Calendar yesterday = Calendar.getInstance();
            // One Calendar is stepped forward a day at a time to test yesterday, today and
            // tomorrow in order.
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            if (Utils.datesOnSameDay(yesterday, dayBuffer)) {
                return "Yesterday";
            }
            yesterday.add(Calendar.DAY_OF_YEAR, 1);
            if (Utils.datesOnSameDay(yesterday, dayBuffer)) {
                return "Today";
            }
            yesterday.add(Calendar.DAY_OF_YEAR, 1);
            if (Utils.datesOnSameDay(yesterday, dayBuffer)) {
                return "Tomorrow";
            }
            return dateFormat.format(dayBuffer.getTime());
        }

        /**
         * Generates the proper position for a MealPagerAdapter given the date of the meal of
         * interest.
         *
         * @param date The Date of the meal that needs a position
         * @return The position of the fragment in the Pager.
         */
        int getDayPositionForPager(Calendar date) {
            // Defaults to 1, today, when the date is null or outside the 16-day window.
            int fragPosition = 1;
            if (date != null) {
                for (Calendar calendar : dates) {
                    if (Utils.datesOnSameDay(calendar, date)) {
                        fragPosition = dates.indexOf(calendar);
                        break;
                    }
                }
            }
            return fragPosition;
        }

        /**
         * Generate the number of fragments in the pager.
         * @return The number of fragments in the pager.
         */
        @Override
        public int getCount() {
            return dates.size();
        }

        /**
         * Creates the appropriate MenuViewFragment for the given position.
         * @param position The position of the fragment in the pager.
         * @return The fragment that should be displayed at that position in the pager.
         */
        @Override
        public Fragment getItem(int position) {
            // A new fragment is built for each call. Its state lives only in the arguments, so a
            // recreated fragment rebuilds from them.
            MenuViewFragment ft = new MenuViewFragment();
            Bundle args = new Bundle();
            args.putString("locationName", diningCourtName);
            args.putString("date",
                    MenuViewFragment.DATE_ARGUMENT_FORMAT.format(dates.get(position).getTime()));
            // mealName is set only when started from another activity. For app links it is null.
            args.putString("mealName", mealName);
            ft.setArguments(args);
            return ft;
        }
    }

}

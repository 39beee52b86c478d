/*
 * Shows one location's menu for a day inside a progress fragment. The arguments give the location
 * name, the day and an optional meal; onStart fetches the menu and the user's dietary tags through
 * the application's menus API client, and onMenuLoad picks a meal for showMeal. showMeal sets the
 * status text, hours, notes and a row of meal buttons, while StationViewAdapter reads the shared
 * menu and selectedMeal fields to list each station's items as a section. Dietary tags decide
 * which items are shown or highlighted, and tapping an item opens ItemViewActivity. The progress
 * indicator stays up until a meal is shown or the load fails.
 */
package edu.gallavan.dining.menus;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.progressfragment.ProgressFragment;

import edu.gallavan.dining.menus.data.Item;
import edu.gallavan.dining.menus.data.Meal;
import edu.gallavan.dining.menus.data.Menu;
import edu.gallavan.dining.menus.data.MenusApiClient;
import edu.gallavan.dining.menus.data.Station;
import edu.gallavan.dining.menus.data.UserDietaryTags;
import edu.gallavan.dining.menus.views.ListSectionMixedTypeViewAdapter;

import io.reactivex.disposables.CompositeDisposable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MenuViewFragment extends ProgressFragment {

    /**
     * Parses the date argument, written as four-digit year, two-digit month and two-digit day
     * joined by hyphens.
     */
    static final DateFormat DATE_ARGUMENT_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    static final String LOCATION_NAME_ARGUMENT = "locationName";
    static final String DATE_ARGUMENT = "date";
    static final String MEAL_NAME_ARGUMENT = "mealName";
    /**
     * Kept because onCreateView returns the superclass view; onActivityCreated later passes this
     * layout to setContentView.
     */
    private View rootView;
    /**
     * Kept so inflateMealButton can inflate buttons after onCreateView has returned.
     */
    private LayoutInflater inflater;

    private UserDietaryTags userDietaryTags;

    private String locationName;
    private Date date;
    private String mealName;
    /**
     * Set by onMenuLoad and null until the first menu arrives, which StationViewAdapter treats as
     * having no sections.
     */
    private Menu menu;
    /**
     * The meal whose stations are listed and whose button gets the selected icon; only showMeal
     * sets it.
     */
    private Meal selectedMeal;

    /**
     * Created anew in each onStart because a disposed CompositeDisposable disposes anything added
     * to it afterwards.
     */
    private CompositeDisposable subscriptions;

    private RecyclerView stationsView;
    private StationViewAdapter stationViewAdapter;
    private LinearLayout mealSelector;
    private TextView hours;
    /**
     * Static so that a tap in any instance can cancel the toast left by an earlier tap.
     */
    private static Toast toast;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.rootView = inflater.inflate(R.layout.menu_view, container, false);
        this.mealSelector = rootView.findViewById(R.id.mealSelector);
        this.stationsView = rootView.findViewById(R.id.stations_view);
        this.hours = rootView.findViewById(R.id.mealHours);

        Bundle args = getArguments();
        // requireNonNull makes a fragment created without arguments fail here rather than at a
        // later lookup.
        this.locationName = Objects.requireNonNull(args).getString(LOCATION_NAME_ARGUMENT);
        String dateStr = args.getString(DATE_ARGUMENT);
        try {
            // An unparsable date falls back to the current moment.
            this.date = DATE_ARGUMENT_FORMAT.parse(dateStr);
        } catch (ParseException e) {
            this.date = new Date();
        }

        // Null when no meal was requested; onMenuLoad then chooses by the current time.
        this.mealName = args.getString(MEAL_NAME_ARGUMENT);

        this.stationViewAdapter = new StationViewAdapter();
        this.stationViewAdapter.setShowEmptySections(true);
        this.stationsView.setAdapter(this.stationViewAdapter);
        this.stationsView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The returned view is the superclass wrapper for the progress and empty states; rootView
        // is placed into it by onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(this.rootView);

        setEmptyText(R.string.menu_unavailable);

        // Starts in the progress state; onMenuLoad or the fetch error later switch it to content
        // or to the empty text.
        setContentShown(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        subscriptions = new CompositeDisposable();

        Activity activity = getActivity();
        // When detached, the method returns after creating an empty composite, so onStop still has
        // something to dispose.
        if(activity == null)
            return;
        MenusApiClient menusApiClient = ((Application) activity.getApplication()).getMenusApiClient();

        // A failed fetch shows the menu_unavailable empty text instead of the progress indicator.
        subscriptions.add(menusApiClient.fetchDiningCourtMenu(locationName, date).subscribe(menu -> onMenuLoad(menu), error -> {
            setContentEmpty(true);
            setContentShown(true);
        }));

        // Each emission of the user's tags rebuilds the list, so hidden and highlighted items
        // follow the new tags.
        subscriptions.add(menusApiClient.userDietaryTags.observe().subscribe(userDietaryTags -> {
            this.userDietaryTags = userDietaryTags;
            stationViewAdapter.updateViewMembers();
        }));
    }

    private void onMenuLoad(Menu menu) {
        // A menu that arrives after the view is gone is dropped.
        View view = getView();
        if(view == null)
            return;

        this.menu = menu;

        Meal meal = null;
        // Choice order: the requested meal by name, else the meal for the current time, else the
        // first meal, else the empty text. For example, with no name, no meal matching now and
        // meals Breakfast then Lunch, Breakfast is shown.
        if(mealName != null)
            meal = menu.getMealByName(mealName);
        else
            meal = menu.getMealForDate(Calendar.getInstance());

        if(meal != null) {
            showMeal(meal);
        }
        else {
            List<Meal> meals = menu.getMeals();
            if(meals.size() > 0)
                showMeal(meals.get(0));
            else {
                // With no meals at all, the menu_unavailable empty text replaces the progress
                // indicator.
                setContentEmpty(true);
                setContentShown(true);
            }
        }
    }

    @Override
    public void onStop() {
        // Disposing ends both the menu fetch and the tags subscription, so neither callback runs
        // after stop.
        subscriptions.dispose();
        super.onStop();
    }

    private void showMeal(Meal meal) {
        // Set first, because updateViewMembers, getNotes and the meal buttons all read
        // selectedMeal.
        this.selectedMeal = meal;

        TextView view = rootView.findViewById(R.id.mealStatus);

        // Only an open meal shows stations and hours; closed and unavailable meals hide both and
        // show a status text instead.
        switch (meal.getStatus()){
            case Open:
                stationsView.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
                hours.setVisibility(View.VISIBLE);
                // Rebuilds the item list from the newly selected meal's stations.
                stationViewAdapter.updateViewMembers();
                hours.setText(meal.getHoursDescription());
                break;
            case Closed:
                view.setVisibility(View.VISIBLE);
                stationsView.setVisibility(View.GONE);
                hours.setVisibility(View.GONE);
                view.setText(R.string.no_meal_served);
                break;
            case Unavailable:
                view.setVisibility(View.VISIBLE);
                stationsView.setVisibility(View.GONE);
                hours.setVisibility(View.GONE);
                view.setText(R.string.menu_unavailable);
                break;
        }

        final TextView menuNote = rootView.findViewById(R.id.menuNote);

        // Meal notes take precedence over menu notes; the note view is hidden when both are empty.
        final String notes = getNotes();
        menuNote.setText(notes);
        menuNote.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);

        // Every button is rebuilt on each call, so the selected icon moves to the newly shown
        // meal.
        mealSelector.removeAllViews();
        if(menu != null) {
            for(Meal mealOption : menu.getMeals()) {
                mealSelector.addView(inflateMealButton(mealOption));
            }
        }

        // Clears any empty state left by an earlier failed or empty load.
        setContentEmpty(false);
        setContentShown(true);
    }

    private View inflateMealButton(final Meal meal) {
        View view = inflater.inflate(R.layout.meal_selector, mealSelector, false);
        final ImageButton mealButton = view.findViewById(R.id.mealButton);
        // Compared against selectedMeal, which showMeal sets before building the buttons, so the
        // shown meal gets the selected icon and the others the plain one.
        final boolean selected = meal.equals(selectedMeal);
        mealButton.setOnClickListener(v -> {
            // A tap re-runs showMeal, which rebuilds all the buttons, including this one.
            showMeal(meal);
            String text = "Showing " +meal.getName();
            // The toast is static and shared, so a tap cancels the previous toast instead of
            // queueing a new one behind it. It holds the application context, so it keeps no
            // activity alive.
            if (toast!= null) {
                toast.cancel();
            }
            toast = Toast.makeText(v.getContext().getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 60);
            toast.show();
        });
        // Breakfast, lunch and dinner each have their own icon pair; any other type uses a fourth
        // pair.
        switch (meal.getType()) {
            case Breakfast:
                mealButton.setImageResource(selected ? R.drawable.ic_bacon_mackey_48dp : R.drawable.ic_bacon_black_38_48dp);
                break;
            case Lunch:
                mealButton.setImageResource(selected ? R.drawable.ic_pizza_mackey_48dp : R.drawable.ic_pizza_black_38_48dp);
                break;
            case Dinner:
                mealButton.setImageResource(selected ? R.drawable.ic_burger_mackey_48dp : R.drawable.ic_burger_black_38_48dp);
                break;
            default:
                mealButton.setImageResource(selected ? R.drawable.ic_apple_mackey_48dp : R.drawable.ic_apple_black_38_48dp);
                break;
        }

        ImageView closed = view.findViewById(R.id.closedIndicator);
        // INVISIBLE rather than GONE keeps the indicator's space, so buttons with and without it
        // take the same room.
        closed.setVisibility(meal.getStatus().equals(Meal.Status.Closed) ? View.VISIBLE : View.INVISIBLE);

        TextView label = view.findViewById(R.id.mealNameTextView);
        label.setText(meal.getName());

        return view;
    }

    private String getNotes() {
        // Needs selectedMeal to be set, as showMeal does before calling this.
        String notes = selectedMeal.getNotes();
        if(notes == null || notes.isEmpty()) {
            if(menu != null)
                notes = menu.getNotes();
        }

        // Never returns null, so showMeal can call isEmpty on the result.
        return notes != null ? notes : "";
    }

    /**
     * Maps the selected meal into sections: one per station in order, plus one after them that
     * carries only the disclaimer footer.
     */
    class StationViewAdapter extends ListSectionMixedTypeViewAdapter
    {
        @Override
        protected int numberOfSections() {
            // For example, three stations give four sections, numbered 0 to 3, and section 3 is
            // the disclaimer section.
            if(menu == null || selectedMeal == null)
                return 0;
            else
                return selectedMeal.getStations().size() + 1;
        }

        private Station getStationForSection(int section) {
            if(menu == null)
                return null;

            final List<Station> stations = selectedMeal.getStations();
            // Sections past the station list, such as the disclaimer section, have no station, so
            // the header methods give null text and white colors.
            return section < stations.size() ? stations.get(section) : null;
        }

        @Override
        protected String titleForHeaderInSection(int section) {
            final Station station = getStationForSection(section);

            return station == null ? null : station.getName();
        }

        @Override
        protected String subtitleForHeaderInSection(int section) {
            final Station station = getStationForSection(section);
            return station == null ? null : station.getNotes();
        }

        @Override
        protected String iconUrlForHeaderInSection(int section) {
            final Station station = getStationForSection(section);
            return station == null ? null : station.getIconUrl();
        }

        @Override
        protected int foregroundColorForHeaderInSection(int section) {
            final Station station = getStationForSection(section);
            return station == null ? Color.WHITE : station.getForegroundColor();
        }

        @Override
        protected int backgroundColorForHeaderInSection(int section) {
            final Station station = getStationForSection(section);
            return station == null ? Color.WHITE : station.getBackgroundColor();
        }

        @Override
        protected String titleForFooterInSection(int section) {

            if(menu == null)
                return null;

            // Only the section one past the stations gets the disclaimer; with three stations that
            // is section 3.
            if(section == selectedMeal.getStations().size())
                return getString(R.string.disclaimer);
            else
                return null;
        }

        /**
         * Flattens all items into one list, tagged with their station's index. Hidden items are
         * still added with showItem false. With no menu or no selected meal the list is emptied.
         */
        void updateViewMembers() {
            List<ListItem> viewMembers = new ArrayList<>();

            if(menu == null || selectedMeal == null) {
                // An empty list still replaces the old items, so none linger from an earlier meal.
                updateList(viewMembers);
                return;
            }

            // Counts every station, including ones with no items, so each item's section number
            // matches its station's header.
            int sectionNumber = 0;
            for(Station station : selectedMeal.getStations()) {
                for(final Item item : station.getItems()) {
                    boolean showItem = true;
                    // Without tags, every item is shown and none is highlighted.
                    if(userDietaryTags != null)
                        showItem = userDietaryTags.shouldBeShown(item);
                    final ListItem listItem = new ListItem<Item>(item, item.getName(), sectionNumber, showItem);
                    listItem.isNavigable = true;

                    Resources res = getResources();

                    // Flagged items get the highlight color, and all others the normal color.
                    listItem.backgroundColor = userDietaryTags != null && userDietaryTags.shouldBeFlagged(item) ?
                            res.getColor(R.color.item_highlighted) : res.getColor(R.color.item_normal);

                    listItem.setOnItemClickListener((Consumer<ListItem<Item>>) this::onItemClick);
                    viewMembers.add(listItem);
                }
                sectionNumber++;
            }

            updateList(viewMembers);
        }

        private void onItemClick(ListItem<Item> listItem) {
            // Opens the item detail screen with the item's id and name as extras.
            Intent myIntent = new Intent(getActivity(), ItemViewActivity.class);
            myIntent.putExtra("itemId", listItem.item.getId());
            myIntent.putExtra("itemName", listItem.item.getName());
            // Called on the outer fragment, since this adapter has no startActivity of its own.
            MenuViewFragment.this.startActivity(myIntent);
        }
    }
}

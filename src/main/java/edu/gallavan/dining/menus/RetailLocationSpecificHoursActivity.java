package edu.gallavan.dining.menus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.data.RetailLocation;
import edu.gallavan.dining.menus.views.ListSectionViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Lists an array of {@link RetailLocation.OpenPeriod} objects sorted by day in a recycler view.
 */
public class RetailLocationSpecificHoursActivity extends MenusBaseActivity {
    /** The array of {@link RetailLocation.OpenPeriod}s held by this activity. */
    private ArrayList<RetailLocation.OpenPeriod> hours;

    /** The key for retrieving the hour array. */
    public static final String HOURS_ARGUMENT = "hours";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        hours = getIntent().getParcelableArrayListExtra(HOURS_ARGUMENT);
        super.onCreate(savedInstanceState);
        headerFormat = DateFormat.getLongDateFormat(this);
        setContentView(R.layout.activity_retail_location_hours);
    }

    @Override
    protected void onStart(){
        super.onStart();

        RecyclerView hoursView = findViewById(R.id.hours_view);

        // If the layout has no list view, nothing is shown and no adapter is built.
        if(hoursView != null){
            // A new adapter is built on every start, so the sections are recomputed from the
            // intent's list each time.
            SpecificHoursAdapter hourAdapter = new SpecificHoursAdapter(hours);
            // Periods without a location ignore taps and open no detail screen.
            hourAdapter.setOnItemClickListener(openPeriod -> {
                if(openPeriod.getLocation() == null)
                    return;

                Intent intent = new Intent(getBaseContext(),
                                           RetailLocationSpecificEventActivity.class);
                intent.putExtra(RetailLocationSpecificEventActivity.SPECIFIC_EVENT_ARGUMENT,
                                openPeriod);
                startActivity(intent);
            });
            hoursView.setAdapter(hourAdapter);
            hoursView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    /** Section view adapter that separates items into sections based on the day they occur on. */
    class SpecificHoursAdapter extends ListSectionViewAdapter<RetailLocation.OpenPeriod> {
        /** The map of items arranged by the day they start on. */
        private final Map<Calendar, List<RetailLocation.OpenPeriod>> data;

        /** The sorted set of keys for {@link #data}. */
        private final List<Calendar> sections;

        /**
         * Creates a new data adapter using the given array of open periods.
         *
         * @param hours The data array that backs the created adapter.
         */
        SpecificHoursAdapter(List<RetailLocation.OpenPeriod> hours){
            super();
            // Groups periods by their start day with the time stripped. For example, periods
            // starting at 08:00 and 17:00 on the same day share one section.
            data = Utils.index(hours, value -> Utils.dateWithoutTime(value.getStart()));
            sections = new ArrayList<>(data.keySet());
            // Calendar orders by instant, so the sections run chronologically.
            Collections.sort(sections);
            // Runs only after data and sections are assigned, because the section methods below
            // read both.
            updateViewMembers();
        }

        /**
         * Returns the number of sections in this table view.
         *
         * @return The number of sections that this adapter can display.
         */
        @Override
        protected int numberOfSections(){
            return sections.size();
        }

        /**
         * Returns the header for the given section.
         *
         * @param index The index of the header to return.
         * @return The header for the given section.
         */
        @Override
        protected String titleForHeaderInSection(int index){
            // Headers use the outer activity's long date format for the section's day.
            return headerFormat.format(sections.get(index).getTime());
        }

        /**
         * Returns all items in the given section.
         *
         * @param section The section of items to return.
         * @return All {@link RetailLocation.OpenPeriod} objects held by this adapter in the
         *         given section.
         */
        @Override
        protected List<RetailLocation.OpenPeriod> getItemsInSection(int section){
            return data.get(sections.get(section));
        }

        /**
         * Returns a string representation of the given item for displaying in the UI.
         *
         * @param item The item to stringify.
         * @return The string representation of the item.
         */
        @Override
        protected String getItemText(RetailLocation.OpenPeriod item){
            return item.getHoursDescription();
        }

        /**
         * Returns a secondary string representation of the given item for displaying in the UI.
         *
         * @param item The item to stringify.
         * @return The string representation of the item.
         */
        @Override
        protected String getItemDetailText(RetailLocation.OpenPeriod item){
            // With neither a location nor an event name, there is no detail line. A location with
            // no name and no event name gives an empty string instead.
            if(item.getLocation() == null && item.getEventName() == null)
                return null;

            List<String> segments = new ArrayList<>();
            if(item.getLocation() != null && item.getLocation().getName() != null)
                segments.add(item.getLocation().getName());

            if(item.getEventName() != null)
                segments.add(item.getEventName());

            // For a location named "A" and an event "B", this gives "A - B".
            return TextUtils.join(" - ", segments);
        }
    }

    /** The date format object used for formatting date headers. */
    private java.text.DateFormat headerFormat;
}

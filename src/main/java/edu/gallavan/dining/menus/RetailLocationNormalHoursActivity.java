package edu.gallavan.dining.menus;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.data.Hours;
import edu.gallavan.dining.menus.data.RetailLocation;
import edu.gallavan.dining.menus.views.ListSectionViewAdapter;

import java.text.DateFormatSymbols;
import java.util.List;

/**
 * Lists a retail location's regular weekly hours, with one section per day and that day's hours as
 * its rows. The schedule arrives as a parcelable intent extra, and onStart passes it to the
 * adapter.
 */
public class RetailLocationNormalHoursActivity extends MenusBaseActivity {

    public static final String SCHEDULE_ARGUMENT = "schedule";

    private RetailLocation.NormalSchedule normalSchedule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate. The adapter calls getDays on it without a null check, so the
        // extra must be present.
        this.normalSchedule = getIntent().getParcelableExtra(SCHEDULE_ARGUMENT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retail_location_hours);
    }

    @Override
    protected void onStart() {
        super.onStart();

        RecyclerView hoursRecyclerView = findViewById(R.id.hours_view);
        RecyclerView.Adapter adapter = new NormalHoursAdapter(normalSchedule);
        if (hoursRecyclerView != null) {
            hoursRecyclerView.setAdapter(adapter);
            hoursRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    class NormalHoursAdapter extends ListSectionViewAdapter<Hours> {
        private List<RetailLocation.NormalSchedule.Day> days;

        NormalHoursAdapter(RetailLocation.NormalSchedule schedule) {
            this.days = schedule.getDays();

            updateViewMembers();
        }

        @Override
        protected int numberOfSections() {
            return days.size();
        }

        @Override
        protected String titleForHeaderInSection(int section) {
            // getWeekdays is indexed by Calendar day constants, 1 for Sunday through 7 for
            // Saturday, and index 0 is unused. Adding 1 treats getDayOfWeek as zero-based from
            // Sunday, so 0 gives Sunday and 2 gives Tuesday.
            return DateFormatSymbols.getInstance().getWeekdays()[days.get(section).getDayOfWeek() + 1];
        }

        @Override
        protected List<Hours> getItemsInSection(int section) {
            return days.get(section).getHours();
        }

        @Override
        protected String getItemText(Hours item) {
            return item.toString();
        }
    }

}

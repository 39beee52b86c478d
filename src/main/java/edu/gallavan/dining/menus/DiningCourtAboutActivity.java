/*
 * Shows a dining court's phone number, address and regular weekly hours, taken from the
 * DiningCourt parcelled into the intent under LOCATION_ARGUMENT. Tapping the phone number or
 * address reuses DiningCourtActivity.getIntentForDiningCourtMenu with the call or map id, so
 * dialing and mapping behave as they do in the dining court menu. Hours appear as a sectioned list
 * with one section per day and one row per meal.
 */
package edu.gallavan.dining.menus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.data.DiningCourt;
import edu.gallavan.dining.menus.data.NormalScheduleDay;
import edu.gallavan.dining.menus.data.NormalScheduleMeal;
import edu.gallavan.dining.menus.views.ListSectionViewAdapter;

import java.util.List;

public class DiningCourtAboutActivity extends MenusBaseActivity {

    public final static String LOCATION_ARGUMENT = "location";

    private DiningCourt diningCourt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The court is read before the base onCreate runs, so the field is already set during
        // creation.
        this.diningCourt = this.getIntent().getParcelableExtra(LOCATION_ARGUMENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diningcourt_about);
        TextView phoneNumber = findViewById(R.id.phone);
        if (phoneNumber != null) {
            phoneNumber.setText(diningCourt.getPhoneNumber());
        }
        TextView address = findViewById(R.id.address);
        if (address != null) {
            address.setText(Utils.stringForAddress(diningCourt.getAddress()));
        }
        RecyclerView normalHoursView = findViewById(R.id.hours_view);
        // When the court has no current normal hours, no adapter is attached and the list stays
        // empty.
        if (normalHoursView != null && diningCourt.getCurrentNormalHours() != null) {
            final NormalHoursAdapter normalHoursAdapter
                    = new NormalHoursAdapter(diningCourt.getCurrentNormalHours().getDays());
            normalHoursView.setAdapter(normalHoursAdapter);
            normalHoursView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    public void onClickPhoneNumber(View v) {
        // getIntentForDiningCourtMenu returns null only for ids it does not handle; call and map
        // are both handled, so an intent is started here.
        Intent intent = DiningCourtActivity.getIntentForDiningCourtMenu(R.id.call, this, diningCourt);
        if (intent != null) {
            startActivity(intent);
        }
    }

    public void onClickAddress(View v) {
        Intent intent = DiningCourtActivity.getIntentForDiningCourtMenu(R.id.map, this, diningCourt);
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Adapts the days to ListSectionViewAdapter: one section per day, headed by the day's name,
     * with one row per meal showing its name and hours description. For example, two days with 3
     * and 2 meals give 2 sections and 5 rows.
     */
    class NormalHoursAdapter extends ListSectionViewAdapter<NormalScheduleMeal> {

        private final List<NormalScheduleDay> hours;

        NormalHoursAdapter(List<NormalScheduleDay> hours) {
            this.hours = hours;
            // updateViewMembers is called only after hours is assigned, because the section
            // methods above read that field.
            this.updateViewMembers();
        }
        protected int numberOfSections() {
            return hours.size();
        }
        protected String titleForHeaderInSection(int section) {
            return hours.get(section).getName();
        }
        protected List<NormalScheduleMeal> getItemsInSection(int section) {
            return hours.get(section).getMeals();
        }
        protected String getItemText(NormalScheduleMeal model) {
            return model.getName();
        }
        protected String getItemDetailText(NormalScheduleMeal model) {
            return model.getHoursDescription();
        }
    }

}

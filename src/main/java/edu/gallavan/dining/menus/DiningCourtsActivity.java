/*
 * Lists dining courts with their current or next meal, a crowd-reported line length and a mobile
 * ordering badge, and offers a bottom-sheet menu for each court. While the activity is started, a
 * single-thread executor rebinds the rows every minute so meal status follows the clock, and it
 * fetches line-length reports every minute. Courts from the store and reports from the API arrive
 * separately, so both are held in fields and setLineLengths merges them whenever either one
 * changes. Rows are built through the LocationsActivity hooks at the end. Each row's contextual
 * button carries the court id that contextualMenu uses to find the court for the sheet.
 */
package edu.gallavan.dining.menus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import edu.gallavan.dining.menus.data.DiningCourt;
import edu.gallavan.dining.menus.data.LineLengthReport;
import edu.gallavan.dining.menus.data.LocationCategory;
import edu.gallavan.dining.menus.data.Store;
import edu.gallavan.dining.menus.data.UpcomingMeal;
import edu.gallavan.dining.menus.views.ListSectionMixedTypeViewAdapter;
import edu.gallavan.dining.menus.views.MenuAdapter;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shows a list of dining courts as well as opening hours for each dining court.
 */
public class DiningCourtsActivity extends LocationsActivity<DiningCourt> implements MenuAdapter.OnMenuItemClickListener {
    /**
     * The sheet is created in contextualMenu and dismissed in onMenuItemClick, so a menu click
     * assumes a sheet has already been shown.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * A new executor is created in each onStart and shut down in onStop, because a
     * ThreadPoolExecutor cannot be restarted after shutdown.
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Stays null until the store first emits. contextualMenu looks courts up here by the id that
     * populateViewHolder stores in the button tag.
     */
    private Map<String, DiningCourt> diningCourts;
    /**
     * Holds the court whose sheet was opened last, so onMenuItemClick can build the intent for
     * that court after the sheet is gone.
     */
    private DiningCourt contextLocation;
    /**
     * Starts empty, so setLineLengths changes nothing until the first report list arrives.
     */
    private List<LineLengthReport> lineLengthReports = new ArrayList<>();

    @Override
    Store<List<LocationCategory<DiningCourt>>> getStore() {
        // Supplies the dining-court store to LocationsActivity. onStart observes this same store
        // to keep the id map current.
        return menusApiClient.diningCourts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_diningCourts);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each emission rebuilds the id map and then reapplies the stored reports to the court
        // objects in the new map.
        addSubscription(menusApiClient.diningCourts.observe().subscribe(categories -> {
            diningCourts = LocationCategory.getDiningCourtMap(categories);
            setLineLengths();
        }));

        // With one thread the two tasks never run at the same time.
        executor = new ScheduledThreadPoolExecutor(1);

        // The first refresh waits for Utils.secondsUntilNextMinute and then repeats every 60
        // seconds, so the rebinding stays in step with clock minutes.
        executor.scheduleAtFixedRate(new MealStatusUpdater(), Utils.secondsUntilNextMinute(), 60, TimeUnit.SECONDS);
        // Line lengths are fetched right away and then once a minute.
        executor.scheduleAtFixedRate(new LineLengthUpdater(), 0, 60, TimeUnit.SECONDS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels both repeating tasks and interrupts a task that is running.
        executor.shutdownNow();
    }

    private class MealStatusUpdater implements Runnable {
        @Override
        public void run() {
            // The task runs on the executor thread, but adapter changes must run on the UI thread.
            // Rebinding makes populateViewHolder recompute the current and next meal.
            runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    /**
     * Gives each dining court the description of the latest report with its name. It runs when
     * either the reports or the dining courts arrive, so neither has to come first.
     */
    private void setLineLengths() {
        // Without courts there is nothing to update yet. The reports stay stored and are applied
        // when the store subscription calls this again.
        if (diningCourts == null) return;
        for (LineLengthReport report : lineLengthReports) {
            for (DiningCourt diningCourt : diningCourts.values()) {
                // Matches by name, so every report is checked against every court. If two reports
                // share a court's name, the later one in the list wins because it overwrites the
                // earlier one.
                if (diningCourt.getName().equals(report.getLocationName())) {
                    diningCourt.setLineLength(report.getDescription());
                }
            }
        }
    }

    /**
     * The reports are kept and handed to the courts, and the refresh rebinds rows, which read
     * DiningCourt.getLineLength. Each run subscribes again and replaces the stored Disposable.
     */
    private class LineLengthUpdater implements Runnable, SingleObserver<List<LineLengthReport>> {
        /**
         * Replaced on every subscription, because the same observer object is reused for every
         * run.
         */
        private Disposable disposable;

        @Override
        public void run() {
            // Passes this object as the observer, so onSubscribe, onSuccess and onError below
            // receive each minute's result.
            menusApiClient.getLineLength()
                    .subscribe(this);
        }

        @Override
        public void onSubscribe(Disposable d) {
            disposable = d;
        }

        @Override
        public void onSuccess(List<LineLengthReport> reports) {
            // The new list replaces the old one completely, so a court missing from it keeps
            // whatever line length it was last given.
            lineLengthReports = reports;
            setLineLengths();
            adapter.notifyDataSetChanged();
            // Releases this run's subscription once its single result has been handled.
            disposable.dispose();
        }

        @Override
        public void onError(Throwable e) {
            // On failure the previous reports and line lengths stay, and the rows are still
            // rebound.
            adapter.notifyDataSetChanged();
            disposable.dispose();
        }
    }

    public void contextualMenu(View v) {
        // The tag is the court id that populateViewHolder set on the row's contextual button.
        String id = (String) v.getTag();
        contextLocation = diningCourts.get(id);
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.recycler_view_frag);
        RecyclerView recyclerView = bottomSheetDialog.findViewById(R.id.recycler_view);

        // This activity is the click listener, so a choice in the sheet goes to onMenuItemClick.
        MenuAdapter adapter = new MenuAdapter(this, R.menu.dining_court);
        // The line-length vote entry appears only for courts that have crowdsourcing enabled.
        if (!contextLocation.isLineLengthCrowdsourcingEnabled()) {
            adapter.removeMenuItem(R.id.line_length_vote);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        bottomSheetDialog.show();
    }

    @Override
    public void onMenuItemClick(int id) {
        // The sheet closes even when no intent results. If DiningCourtActivity returns null for
        // the chosen id, nothing is started.
        bottomSheetDialog.dismiss();
        Intent intent = DiningCourtActivity.getIntentForDiningCourtMenu(id, this, contextLocation);
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.map) {
            Intent intent = new Intent(this, MapLocationsActivity.class);
            // Tells MapLocationsActivity which set of locations to show.
            intent.putExtra("locations", MapLocationsActivity.TYPE_RESIDENTIAL);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    class DiningCourtHolder extends ListSectionMixedTypeViewAdapter.ViewHolder<DiningCourtViewMember> {
        private final TextView nameView;
        private final TextView servingView;
        private final TextView timeView;
        private final TextView lineLengthView;
        private final TextView mobileOrderingView;
        private final ImageView logoView;
        private final ImageButton contextualButton;

        DiningCourtHolder(View itemView, ListSectionMixedTypeViewAdapter adapter) {
            super(itemView, adapter);

            nameView = itemView.findViewById(R.id.diningcourt_view_cell_nameView);
            servingView = itemView.findViewById(R.id.diningcourt_view_cell_servingView);
            timeView = itemView.findViewById(R.id.diningcourt_view_cell_servingTimeView);
            lineLengthView = itemView.findViewById(R.id.diningcourt_view_cell_waitTimeView);
            mobileOrderingView = itemView.findViewById(R.id.diningcourt_view_cell_mobileOrderView);
            logoView = itemView.findViewById(R.id.dining_court_logo);
            contextualButton = itemView.findViewById(R.id.diningcourt_view_cell_contextualMenu);
        }

        @Override
        protected void populateViewHolder(DiningCourtViewMember member) {
            DiningCourt diningCourt = member.diningCourt;
            Context context = timeView.getContext();

            nameView.setText(diningCourt.getName());
            // Holders are recycled, so a row hidden for an earlier court must be made visible
            // again before the cases below.
            timeView.setVisibility(View.VISIBLE);

            // Open now: shows the meal name and its hours. Closed: shows the closed text plus the
            // next meal's name and short start time if it starts today, its weekday name if it
            // starts later, or no time line if there is no next meal.
            UpcomingMeal meal = diningCourt.getCurrentMeal();
            if (meal != null) {
                servingView.setText(context.getString(R.string.diningcourt_view_cell_serving_open, meal.getName()));
                timeView.setText(meal.getHoursDescription());
            } else {
                servingView.setText(R.string.diningcourt_view_cell_serving_closed);
                meal = diningCourt.getNextMeal();
                if (meal != null) {
                    Calendar current = Calendar.getInstance();
                    // Compares the next meal's start with the current time to choose between the
                    // today text and the weekday text.
                    if (Utils.datesOnSameDay(meal.getStartTime(), current)) {
                        String startTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(meal.getStartTime().getTime());
                        timeView.setText(context.getString(R.string.diningcourt_view_cell_time_today, meal.getName(), startTime));
                    } else {
                        // "EEEE" gives the full weekday name in the default locale, for example
                        // "Monday".
                        String day = new SimpleDateFormat("EEEE").format(meal.getStartTime().getTime());
                        timeView.setText(context.getString(R.string.diningcourt_view_cell_time_future, day));
                    }
                } else {
                    timeView.setVisibility(View.GONE);
                }
            }

            String lineLength = diningCourt.getLineLength();
            // isEmpty is true for both null and "", so a court with no report hides the
            // line-length view.
            if (TextUtils.isEmpty(lineLength)) {
                lineLengthView.setVisibility(View.GONE);
            } else {
                lineLengthView.setVisibility(View.VISIBLE);
                lineLengthView.setText(lineLength);
            }

            // The mobile ordering view is shown only when the court has a Transact mobile order
            // id.
            if (diningCourt.getTransactMobileOrderId() == null) {
                mobileOrderingView.setVisibility(View.GONE);
            } else {
                mobileOrderingView.setVisibility(View.VISIBLE);
            }

            ((Application) getApplication()).getMenusApiClient().getPicasso().load(diningCourt.getLogoUrl()).into(logoView);
            // contextualMenu reads this tag back to find the court.
            contextualButton.setTag(diningCourt.getId());
        }
    }

    class DiningCourtViewMember extends ListSectionMixedTypeViewAdapter.ViewMember {
        /**
         * Holds the court bound to this row. DiningCourtHolder reads it when populating.
         */
        DiningCourt diningCourt;

        DiningCourtViewMember(DiningCourt diningCourt) {
            this.diningCourt = diningCourt;
        }

        @Override
        protected int getLayout() {
            return R.layout.diningcourt_view_cell;
        }

        @Override
        protected void onClick() {
            // Tapping a row opens the intent the court builds for itself.
            startActivity(diningCourt.getIntent(DiningCourtsActivity.this));
        }
    }

    class DiningCourtListItem extends ListSectionMixedTypeViewAdapter.ListItem<DiningCourt> {
        DiningCourtListItem(DiningCourt diningCourt, int section) {
            super(diningCourt, diningCourt.getName(), section, true);
        }

        @Override
        public DiningCourtViewMember newViewMember() {
            return new DiningCourtViewMember(item);
        }
    }

    @Override
    DiningCourtListItem buildListItem(DiningCourt location, int section) {
        // Called by LocationsActivity to wrap each court in its section.
        return new DiningCourtListItem(location, section);
    }

    @Override
    int getViewType() {
        // The row layout id also serves as the view type, matching the layout that
        // DiningCourtViewMember returns.
        return R.layout.diningcourt_view_cell;
    }

    @Override
    ListSectionMixedTypeViewAdapter.ViewHolder buildViewHolder(View view, ListSectionMixedTypeViewAdapter adapter) {
        return new DiningCourtHolder(view, adapter);
    }
}

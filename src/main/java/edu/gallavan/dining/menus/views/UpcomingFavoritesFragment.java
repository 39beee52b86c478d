/*
 * A fragment that lists upcoming favorite items, grouped under one header per date. onCreateView
 * inflates the layout and sets up the list. onStart creates a fresh adapter and subscribes to the
 * upcoming-favorites observable. Each emission rebuilds the sections and stops the pull-to-refresh
 * spinner. Pulling to refresh calls fetch on the same source. Tapping an item opens
 * DiningCourtActivity with that favorite's meal date, meal name and location name as extras.
 */
package edu.gallavan.dining.menus.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import edu.gallavan.dining.menus.DiningCourtActivity;
import edu.gallavan.dining.menus.MenusBaseFragment;
import edu.gallavan.dining.menus.R;
import edu.gallavan.dining.menus.SimpleDate;
import edu.gallavan.dining.menus.Utils;
import edu.gallavan.dining.menus.data.UpcomingFavorite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UpcomingFavoritesFragment extends MenusBaseFragment {
    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    private UpcomingFavoritesAdapter adapter;

    public UpcomingFavoritesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upcoming_favorites_list, container, false);

        // Get the pull to refresh
        refreshLayout = view.findViewById(R.id.swipe_refresh_upcoming_favorites);

        // The list view
        listView = view.findViewById(R.id.upcoming_favorites_list);
        listView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Tells the RecyclerView that changes to the adapter's contents do not change the list's
        // own size.
        listView.setHasFixedSize(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new adapter is built on every start, so its sections stay empty until the subscription
        // below emits.
        adapter = new UpcomingFavoritesAdapter();
        listView.setAdapter(adapter);

        // Listen to favorites observable
        addSubscription(menusApiClient.upcomingFavorites.observe()
                .subscribe(occurrences -> {
                    adapter.updateOccurrences(occurrences);
                    // The spinner is turned off only when the observable emits, whether the data
                    // came from a refresh or from the first delivery.
                    refreshLayout.setRefreshing(false);
                })
        );

        // On refresh listener
        refreshLayout.setOnRefreshListener( menusApiClient.upcomingFavorites::fetch );
    }

    private class UpcomingFavoritesAdapter extends ListSectionMixedTypeViewAdapter {
        /**
         * The distinct dates in sorted order; a date's position here is the section number stored
         * in its list items. It is null until the first update, which yields zero sections.
         */
        private List<SimpleDate> sections;

        @Override
        protected int numberOfSections() {
            return sections == null ? 0 : sections.size();
        }

        @Override
        protected String titleForHeaderInSection(int section) {
            return Utils.getLongStringForDate(Utils.dateToCalendar(sections.get(section).getDate())).toString();
        }

        void updateOccurrences(List<UpcomingFavorite> favorites) {
            // Build the list items, grouped into one section per date
            List<ListItem> new_items = new ArrayList<>();

            // Groups favorites by a SimpleDate built from the meal date's millisecond time, so
            // favorites whose dates give equal SimpleDate keys share a section.
            Map<SimpleDate, List<UpcomingFavorite>> index = Utils.index(favorites, (favorite) -> new SimpleDate(favorite.getMealDate().getTime()));
            sections = new ArrayList<>(index.keySet());
            // The keys are sorted so that section numbers follow SimpleDate's natural order. For
            // example, map keys [D2, D1] become [D1, D2]; D1's favorites get section 0 and D2's
            // get section 1.
            Collections.sort(sections);

            int i = 0;
            for (SimpleDate sd : sections) {
                // Items are appended one date at a time, so the flat list matches the header
                // order. Within a date, they keep the order in the index's list.
                for(UpcomingFavorite favorite : index.get(sd)) {
                    new_items.add(new UpcomingFavoriteListItem(favorite, i));
                }
                // Counts in step with the loop, so `i` always equals the current date's index in
                // `sections`.
                i++;
            }

            // Update the adapter's data source.
            updateList(new_items);
        }


        class ViewMember extends ListSectionMixedTypeViewAdapter.ViewMember {
            UpcomingFavoriteListItem listItem;

            ViewMember(UpcomingFavoriteListItem listItem) {
                this.listItem = listItem;
            }

            @Override
            protected int getLayout() {
                return R.layout.fragment_upcoming_favorite;
            }

            @Override
            protected void onClick() {
                // Reads the favorite through the list item this member was created for.
                UpcomingFavorite favorite = listItem.item;
                Intent intent = new Intent(listView.getContext(), DiningCourtActivity.class);
                intent.putExtra("mealDate", favorite.getMealDate());
                intent.putExtra("mealName", favorite.getMealName());
                intent.putExtra("locationName", favorite.getLocationName());
                startActivity(intent);
            }
        }

        class ViewHolder extends ListSectionMixedTypeViewAdapter.ViewHolder<ViewMember> {
            final TextView itemNameView;
            final TextView locationNameView;
            final TextView mealNameView;
            final TextView mealTimeView;

            ViewHolder(View view, UpcomingFavoritesAdapter adapter) {
                super(view, adapter);
                itemNameView = view.findViewById(R.id.upcoming_favorite_item_name);
                locationNameView = view.findViewById(R.id.upcoming_favorite_location_name);
                mealNameView = view.findViewById(R.id.upcoming_favorite_meal_name);
                mealTimeView = view.findViewById(R.id.upcoming_favorite_meal_time);
            }

            @Override
            protected void populateViewHolder(ViewMember viewMember) {
                UpcomingFavorite favorite = viewMember.listItem.item;

                itemNameView.setText(favorite.getItemName());
                locationNameView.setText(favorite.getLocationName());
                mealNameView.setText(favorite.getMealName());
                mealTimeView.setText(favorite.getMealTime());
            }

        }

        class UpcomingFavoriteListItem extends ListSectionMixedTypeViewAdapter.ListItem<UpcomingFavorite> {

            UpcomingFavoriteListItem(UpcomingFavorite favorite, int section) {
                // Passes the favorite, its item name and the section index from updateOccurrences
                // to the base list item.
                super(favorite, favorite.getItemName(), section, true);
            }

            @Override
            public ViewMember newViewMember() {
                // Each list item creates its own member that points back to it, so binding and
                // clicks both reach the same favorite.
                return new ViewMember(this);
            }
        }

        @Override
        public ListSectionMixedTypeViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate a new view hierarchy from the specified xml resource.
            if (viewType == R.layout.fragment_upcoming_favorite) {
                View view = getLayoutInflater().inflate(viewType, parent, false);

                return new ViewHolder(view, this);
            }

            return super.onCreateViewHolder(parent, viewType);
        }
    }
}

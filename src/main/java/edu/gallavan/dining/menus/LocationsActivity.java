/*
 * Base for screens listing locations grouped into named categories, with subclasses supplying the
 * data store, list items and row view. onStart runs a version check, shows the refresh spinner and
 * subscribes to the store, so every emitted category list rebuilds the sections and stops the
 * spinner. Pulling to refresh asks the store to fetch again, and the new data arrives through that
 * same subscription.
 */
package edu.gallavan.dining.menus;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import edu.gallavan.dining.menus.data.Location;
import edu.gallavan.dining.menus.data.LocationCategory;
import edu.gallavan.dining.menus.data.Store;
import edu.gallavan.dining.menus.views.ListSectionMixedTypeViewAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationsActivity<T extends Location> extends NavigationDrawerActivity {

    protected LocationAdapter adapter;

    @Override
    int getLayoutId() {
        return R.layout.activity_diningcourts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecyclerView v = findViewById(R.id.diningCourts);
        // The field is set here and is also what the adapter's own onCreateViewHolder hands to
        // buildViewHolder.
        v.setAdapter(adapter = new LocationAdapter());
        v.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.location_index, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        addSubscription(menusApiClient.performSirenVersionCheck(this));

        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefresh);

        swipeRefresh.setOnRefreshListener(() -> getStore().fetch());
        addSubscription(getStore().observe().subscribe(l -> {
            adapter.setTypes(l);
            swipeRefresh.setRefreshing(false);
        }));

        // The spinner stays on until the store's first emission turns it off.
        swipeRefresh.setRefreshing(true);
    }

    abstract Store<List<LocationCategory<T>>> getStore();

    abstract ListSectionMixedTypeViewAdapter.ListItem<T> buildListItem(T location, int section);
    abstract int getViewType();
    abstract ListSectionMixedTypeViewAdapter.ViewHolder buildViewHolder(View view, ListSectionMixedTypeViewAdapter adapter);

    class LocationAdapter extends ListSectionMixedTypeViewAdapter {

        private List<String> types = new ArrayList<>();

        /**
         * Category names become section titles by index, and each location becomes an item tagged
         * with its category's index. For categories A with two locations, B with none and C with
         * one, titles are A, B, C and the items carry sections 0, 0 and 2, so empty categories
         * still take a section number.
         */
        public void setTypes(List<LocationCategory<T>> types) {
            this.types = new ArrayList<>();
            List<ListItem> items = new ArrayList<>();
            int index = 0;

            for (LocationCategory<T> type : types) {
                this.types.add(type.getName());
                for (T location : type.getLocations()) {
                    items.add(buildListItem(location, index));
                }
                index++;
            }

            updateList(items);
        }

        @Override
        protected int numberOfSections() {
            if (types == null) return 0;
            return types.size();
        }

        @Override
        protected String titleForHeaderInSection(int section) {
            return types.get(section);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // The view type is also used as the layout resource to inflate, so subclasses must
            // return a layout id from getViewType.
            if (type == getViewType()) {
                View view = getLayoutInflater().inflate(type, parent, false);
                return buildViewHolder(view, adapter);
            } else {
                return super.onCreateViewHolder(parent, type);
            }
        }
    }
}

package edu.gallavan.dining.menus;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.gallavan.dining.menus.data.LocationCategory;
import edu.gallavan.dining.menus.data.RetailLocation;
import edu.gallavan.dining.menus.data.Store;
import edu.gallavan.dining.menus.views.ListSectionMixedTypeViewAdapter;

import java.util.List;

/**
 * Displays a list of retail locations.
 */
public class RetailLocationsActivity extends LocationsActivity<RetailLocation> {
    /**
     * Opens the location map when the map item is selected.
     *
     * @param item The selected menu item
     *
     * @return Whether or not the selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        //When the map item is selected, launch the location map activity
        if(item.getItemId() == R.id.map){
            Intent intent = new Intent(this, MapLocationsActivity.class);
            intent.putExtra("locations", MapLocationsActivity.TYPE_RETAIL);
            startActivity(intent);
            return true;
        }
        // Any other menu item falls through to the base activity.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates an {@link RetailLocation} view holder for the given row view.
     *
     * @param view The row view including the required elements to configure the created view
     *             holder.
     * @param adapter The parent adapter of the view holder.
     *
     * @return The created view holder.
     */
    @Override
    ListSectionMixedTypeViewAdapter.ViewHolder buildViewHolder(View view, ListSectionMixedTypeViewAdapter adapter){
        // The holder looks up views by id, so it only works with the layout returned by
        // getViewType.
        return new RetailLocationHolder(view, adapter);
    }

    /**
     * Builds the list item required to display an {@link RetailLocation}.
     *
     * @param item The {@link RetailLocation} whose contents to include in the built item.
     * @param section The zero-based index of the section the returned list item is intended for.
     * @return The list item built from the retail location.
     */
    @Override
    RetailLocationListItem buildListItem(RetailLocation item, int section){
        // The section index is passed through so the base adapter can place the row under the
        // right header.
        return new RetailLocationListItem(item, section);
    }

    /**
     * Returns the layout id for the list item. Must match elements required by
     * {@link #buildViewHolder(View, ListSectionMixedTypeViewAdapter)}.
     *
     * @return The layout id for the list item.
     */
    @Override
    int getViewType(){
        // Must stay the same layout as RetailLocationViewMember.getLayout.
        return R.layout.list_location;
    }

    /**
     * Returns the retail location store stored in the data helper.
     *
     * @return The retail location store stored in the data helper.
     */
    @Override
    Store<List<LocationCategory<RetailLocation>>> getStore(){
        return menusApiClient.retailLocations;
    }

    /** A list item that holds a retail location. */
    class RetailLocationListItem
            extends ListSectionMixedTypeViewAdapter.ListItem<RetailLocation>{
        /**
         * Creates a list item for the given retail location.
         *
         * @param location The retail location backing the item.
         * @param section The zero-based index of the section the item belongs to.
         */
        RetailLocationListItem(
                RetailLocation location, int section){
            // The location's name becomes the item's text.
            super(location, location.getName(), section, true);
        }

        /**
         * A factory method that creates a new view member of this list item.
         *
         * @return A new view member of this list item.
         */
        @Override
        public RetailLocationViewMember newViewMember(){
            // Each view member wraps the location this item was built from.
            return new RetailLocationViewMember(this.item);
        }
    }

    /** A view member that backs a retail location row. */
    class RetailLocationViewMember extends ListSectionMixedTypeViewAdapter.ViewMember{
        /** The retail location object backing this view member. */
        RetailLocation location;

        /**
         * Creates a retail location view member for the given retail location.
         *
         * @param location The retail location backing the member.
         */
        RetailLocationViewMember(RetailLocation location){
            this.location = location;
        }

        /** Starts the activity given by the associated location's intent. */
        @Override
        protected void onClick(){
            // The location builds its own intent, so which screen opens depends on the location
            // rather than on this list.
            startActivity(location.getIntent(RetailLocationsActivity.this));
        }

        /**
         * The layout identifier to use when instantiating the view member's view.
         *
         * @return The layout id to use when instantiating this view member's view.
         */
        @Override
        protected int getLayout(){
            // Must match getViewType, or the holder's id lookups run against a different layout.
            return R.layout.list_location;
        }
    }

    /** A view holder that manages a location view. */
    class RetailLocationHolder extends ListSectionMixedTypeViewAdapter.ViewHolder<RetailLocationViewMember>{
        /** The text views that hold the location's name, status and mobile order notice. */
        final TextView nameView, subtitleView, mobileOrderView;

        /** The image view that holds an image for the location. */
        final ImageView imageView;

        /**
         * Creates a location view holder for the given view.
         *
         * @param view The view that backs the holder.
         * @param adapter The adapter that manages the holder.
         */
        RetailLocationHolder(View view,
                             ListSectionMixedTypeViewAdapter adapter){
            super(view, adapter);
            // Each id must exist in list_location; a missing one leaves a null field, and
            // populateViewHolder then fails on it.
            nameView = view.findViewById(R.id.retails_label);
            subtitleView = view.findViewById(R.id.retails_subtext);
            imageView = view.findViewById(R.id.retails_logo);
            mobileOrderView = view.findViewById(R.id.retails_mobileOrderView);
        }

        /**
         * Populates this holder's views with values from the given view member's model.
         *
         * @param viewModel The view model whose values populate this holder's views.
         */
        @Override
        protected void populateViewHolder(RetailLocationViewMember viewModel){
            RetailLocation location = viewModel.location;
            nameView.setText(location.getName());
            // Visibility is set in both branches because holders are reused. A row hidden for one
            // location would otherwise stay hidden for the next.
            if(location.getStatusText() == null)
                subtitleView.setVisibility(View.GONE);
            else{
                subtitleView.setText(location.getStatusText());
                subtitleView.setVisibility(View.VISIBLE);
            }
            ((Application)getApplication())
                    .getMenusApiClient()
                    .getPicasso()
                    .load(location.getLogoUrl())
                    .into(imageView);
            // The mobile order notice appears only when the location has a mobile order id, and is
            // reset both ways for reused holders.
            if(location.getTransactMobileOrderId() == null)
                mobileOrderView.setVisibility(View.GONE);
            else
                mobileOrderView.setVisibility(View.VISIBLE);
        }
    }
}

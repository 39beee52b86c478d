/*
 * Binds each Location to a row showing its name, a logo loaded through the application's Picasso
 * instance, and a mobile-ordering label that appears only when the location has a transact mobile
 * order id. Row ids come from the location's hashCode, and stable ids are switched on so
 * RecyclerView can match rows to items across full data changes.
 */
package edu.gallavan.dining.menus.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.gallavan.dining.menus.R;
import edu.gallavan.dining.menus.data.Location;

import java.util.List;

public class LocationsAdapter<T extends Location> extends MenusRecyclerViewAdapter<T, LocationsAdapter.LocationHolder> {

    public LocationsAdapter(Context context, List<T> locations) {
        super(context, locations);
        setHasStableIds(true);
    }

    @Override
    public LocationHolder constructViewHolder(View itemView) {
        return new LocationHolder(itemView);
    }

    /**
     * Both visibility branches are set because holders are reused; a row last bound to a
     * mobile-order location would otherwise keep the label.
     */
    @Override
    public void populateViewHolder(LocationsAdapter.LocationHolder holder, T item) {
        // Name
        holder.nameView.setText(item.getName());

        // Logo image
        getApplication().getMenusApiClient().getPicasso().load(item.getLogoUrl())
                .into(holder.imageView);

        // Mobile ordering available
        if (item.getTransactMobileOrderId() == null)
            holder.mobileOrderView.setVisibility(View.GONE);
        else
            holder.mobileOrderView.setVisibility(View.VISIBLE);
    }

    @Override
    public long getItemId(T location) {
        // Two locations with equal hash codes get the same id.
        return location.hashCode();
    }

    @Override
    public int getViewIdentifier() {
        return R.layout.list_location;
    }

    class LocationHolder extends MenusRecyclerViewAdapter.ViewHolder {
        final TextView nameView;
        final ImageView imageView;
        final TextView mobileOrderView;

        LocationHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.retails_label);

            // The subtext view is hidden once here and never bound.
            TextView subtext = view.findViewById(R.id.retails_subtext);
            subtext.setVisibility(View.GONE);

            imageView = view.findViewById(R.id.retails_logo);
            mobileOrderView = view.findViewById(R.id.retails_mobileOrderView);
        }
    }
}

/*
 * Builds the list fragment's view from fragment_progress_list, paints its background white and
 * gives the list a transparent divider, so rows sit on plain white with no visible lines between
 * them.
 */
package edu.gallavan.dining.menus.views;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import edu.gallavan.dining.menus.R;

/**
 * A progress list fragment with a white background and transparent dividers.
 */
public class ProgressListFragment extends com.devspark.progressfragment.ProgressListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress_list, container, false);

        view.setBackgroundColor(Color.WHITE);

        // Set the dividers to be transparent
        ColorDrawable divDrawable = new ColorDrawable(getResources().getColor(android.R.color.transparent));
        // The layout must contain a ListView with the framework id android.R.id.list, or
        // findViewById returns null and setDivider throws.
        ListView listView = view.findViewById(android.R.id.list);
        listView.setDivider(divDrawable);

        return view;
    }
}

/*
 * Base adapter for lists whose rows are one line of text ending in a chevron. The layout and
 * holder type are fixed here, so subclasses only bind data in populateViewHolder by calling
 * setText on the holder.
 */
package edu.gallavan.dining.menus.views;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.gallavan.dining.menus.R;

public abstract class ListViewAdapter<T extends Parcelable> extends MenusRecyclerViewAdapter<T, ListViewAdapter.ViewHolder> {

    public ListViewAdapter(Context context) {
        super(context);
    }

    /**
     * Final so every subclass builds the holder that matches the fixed layout below.
     */
    @Override
    public final ViewHolder constructViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public final int getViewIdentifier() {
        return R.layout.list_single_line_text_navigable;
    }

    /**
     * Non-static, as the base holder is an inner class of its adapter.
     */
    public class ViewHolder extends MenusRecyclerViewAdapter.ViewHolder {
        private final TextView textView;

        ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.text);

            // Add right-pointing arrowhead
            ((ImageView) view.findViewById(R.id.accessory_drawable)).setImageResource(R.drawable.ic_baseline_chevron_right_24);
        }

        public void setText(String str) {
            textView.setText(str);
        }
    }
}

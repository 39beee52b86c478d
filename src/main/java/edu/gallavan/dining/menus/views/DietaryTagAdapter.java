/*
 * Binds DietaryTag models to recycler rows in one of two layouts chosen by Mode: ITEM rows show a
 * tag on a menu item, highlighted with a warning icon when the user flags it, while SETTING rows
 * show the user's current setting title. The base adapter asks getViewIdentifier for the layout,
 * constructViewHolder to wrap the view, and populateViewHolder per model. User settings arrive
 * later through setUserDietaryTags, which rebinds every row; until then rows render as if no
 * setting exists.
 */
package edu.gallavan.dining.menus.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.gallavan.dining.menus.R;
import edu.gallavan.dining.menus.data.DietaryTag;
import edu.gallavan.dining.menus.data.UserDietaryTags;

public class DietaryTagAdapter extends MenusRecyclerViewAdapter<DietaryTag, DietaryTagAdapter.DietaryTagHolder> {

    /**
     * Fixed at construction; selects both the layout and how populateViewHolder binds each row.
     */
    private Mode mode;
    private UserDietaryTags userDietaryTags;

    public DietaryTagAdapter(Context context, Mode mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public int getViewIdentifier() {
        switch (mode) {
            case ITEM:
                return R.layout.dietary_tag;
            case SETTING:
                return R.layout.dietary_tag_setting;
        }

        throw new RuntimeException("Unknown mode :o");
    }

    @Override
    public DietaryTagHolder constructViewHolder(View view) {
        return new DietaryTagHolder(view);
    }

    @Override
    public void populateViewHolder(DietaryTagHolder holder, DietaryTag model) {
        holder.textView.setText(model.getName());
        getApplication().getMenusApiClient().getPicasso().load(model.getIconUrl()).into(holder.imageView);

        // Null when settings have not been loaded yet, which the ITEM branch treats like any
        // non-FLAG setting.
        UserDietaryTags.Mode setting = userDietaryTags == null ? null : userDietaryTags.getSetting(model.getName());

        switch (mode) {
            case ITEM: {
                Resources res = holder.itemView.getContext().getResources();

                boolean visible;
                int bgColor;

                // Only FLAG highlights; any other setting, or null, gives the normal background
                // and hides the warning.
                if (setting == UserDietaryTags.Mode.FLAG) {
                    visible = true;
                    bgColor = R.color.item_highlighted;
                } else {
                    visible = false;
                    bgColor = R.color.item_normal;
                }

                // GONE rather than INVISIBLE, so the hidden indicator takes no space in the row.
                holder.warningView.setVisibility(visible ? View.VISIBLE : View.GONE);
                holder.itemView.setBackgroundColor(res.getColor(bgColor));

                break;
            }

            case SETTING: {
                if (userDietaryTags == null) {
                    // nothing has been loaded yet
                    break;
                }

                holder.detailView.setText(setting.getTitle());

            }
        }
    }

    public void setUserDietaryTags(UserDietaryTags userDietaryTags) {
        this.userDietaryTags = userDietaryTags;
        // Each row's look depends on these settings, so rows already bound must be bound again.
        notifyDataSetChanged();
    }

    class DietaryTagHolder extends MenusRecyclerViewAdapter.ViewHolder {

        private final TextView textView;
        private final ImageView imageView;
        private final ImageView warningView;
        private final TextView detailView;

        DietaryTagHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.name);
            imageView = view.findViewById(R.id.image);
            warningView = view.findViewById(R.id.warning_indicator);
            detailView = view.findViewById(R.id.detail_text);
        }

    }

    public enum Mode {
        ITEM,
        SETTING,
    }
}

/*
 * A RecyclerView adapter for a single-choice list, where each row shows a radio button. The chosen
 * item is kept in `selected`. Tapping a row or its radio button makes that row's model the
 * selection, rebinds every row so the checked state follows it, and then tells the optional
 * listener. The caller supplies the row layout, which the base adapter gets through
 * getViewIdentifier.
 */
package edu.gallavan.dining.menus.views;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import edu.gallavan.dining.menus.R;

import java.util.List;

public class RadioListViewAdapter<T extends Parcelable> extends MenusRecyclerViewAdapter<T, RadioListViewAdapter.ViewHolder> {
    /**
     * Can be null, either from the constructor or from setSelected; then no row is checked,
     * because a well-behaved equals returns false for null.
     */
    private T selected;
    private final int layoutRes;

    private OnSelectListener<T> onSelectListener;

    public interface OnSelectListener<T> {
        void onSelect(T item);
    }

    public class ViewHolder extends MenusRecyclerViewAdapter.ViewHolder implements View.OnClickListener {
        private final TextView textView;
        private final TextView secondaryText;
        private final RadioButton radioButton;

        ViewHolder(View view) {
            super(view);

            textView = itemView.findViewById(R.id.text);
            secondaryText = itemView.findViewById(R.id.detail_text);
            radioButton = itemView.findViewById(R.id.radio_button);

            // Both the whole row and the radio button go to the same onClick, so tapping either
            // one selects the item.
            view.setOnClickListener(this);
            radioButton.setOnClickListener(this);
        }

        public void setText(int res) {
            textView.setText(res);
        }

        public void setText(String text) {
            textView.setText(text);
        }

        public void setSecondaryText(int res) {
            secondaryText.setText(res);
        }

        @Override
        public void onClick(View v) {
            // Takes the model at this holder's laid-out position. The full notifyDataSetChanged
            // that follows rebinds every row, which clears the check on the row that was selected
            // before.
            selected = getModelAtPosition(getLayoutPosition());
            notifyDataSetChanged();

            // The listener is optional and runs only after the new selection is stored and the
            // refresh has been requested.
            if (onSelectListener != null) {
                onSelectListener.onSelect(selected);
            }
        }
    }

    public RadioListViewAdapter(Context context, List<T> items, T selected, int layoutRes) {
        super(context, items);

        this.selected = selected;
        this.layoutRes = layoutRes;
    }

    public T getSelected() {
        return selected;
    }

    public void setSelected(T value) {
        this.selected = value;
        this.notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener<T> l) {
        this.onSelectListener = l;
    }

    @Override
    public int getViewIdentifier() {
        return layoutRes;
    }

    @Override
    public ViewHolder constructViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void populateViewHolder(RadioListViewAdapter.ViewHolder viewHolder, T model) {
        // Only the checked state is set here. Rows are compared by equals, so every model equal to
        // `selected` shows as checked.
        viewHolder.radioButton.setChecked(model.equals(selected));
    }
}

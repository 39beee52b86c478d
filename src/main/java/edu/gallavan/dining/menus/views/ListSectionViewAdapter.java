/*
 * Groups items of one type into RecyclerView rows: for each section the subclass reports through
 * numberOfSections, getItemsInSection and titleForHeaderInSection, it adds a header, one row per
 * item and a divider. Rows are ViewMember objects whose getLayout is both the view type and the
 * layout inflated, and a single ViewHolder class serves every layout by filling whichever text
 * views that layout has. A row click looks up the member at the holder's position, and only item
 * rows pass it on to the OnItemClickListener. No rows exist until a subclass calls
 * updateViewMembers.
 */
package edu.gallavan.dining.menus.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ListSectionViewAdapter<ItemType extends Comparable<ItemType>> extends RecyclerView.Adapter<ListSectionViewAdapter.ViewHolder> {

    /**
     * Starts empty; only updateViewMembers rebuilds it.
     */
    private List<ViewMember> viewMembers = new ArrayList<>();
    private OnItemClickListener<ItemType> listener;

    private abstract class ViewMember {
        abstract int getLayout();
        /**
         * The default null leaves the bound TextView empty for headers and dividers.
         */
        String getText() { return null; }
        String getDetailText() { return null; }

        void onClick() {}
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView textView;
        final TextView detailTextView;

        ViewHolder(View view) {
            super(view);
            this.textView = view.findViewById(R.id.text);
            this.detailTextView = view.findViewById(R.id.detail_text);
            // Header layouts may have a subtitle view; this adapter never fills it, so it is
            // hidden.
            TextView subtitleView = view.findViewById(R.id.subtitle);

            if (subtitleView != null) {
                subtitleView.setVisibility(View.GONE);
            }
            // The member is looked up at click time from the current layout position, so the click
            // reaches the right member after rows move or the list is rebuilt.
            view.setOnClickListener((v) -> ListSectionViewAdapter.this.viewMembers.get(getLayoutPosition()).onClick());
        }
    }

    private class SectionViewMember extends ViewMember {
        private final String sectionTitle;

        SectionViewMember(String sectionTitle) {
            this.sectionTitle = sectionTitle;
        }

        @Override
        public String getText() {
            return sectionTitle;
        }

        @Override
        public int getLayout() {
            return R.layout.list_header;
        }
    }

    private class ItemViewMember extends ViewMember {
        final ItemType item;

        ItemViewMember(ItemType item) {
            this.item = item;
        }

        @Override
        public String getText() {
            return getItemText(this.item);
        }

        @Override
        public String getDetailText() {
            return getItemDetailText(this.item);
        }

        @Override
        public int getLayout() {
            // getItemDetailText decides the layout: null gives the single-line layout, and
            // anything else, even an empty string, gives the two-line one; the hook runs again
            // when the row is bound.
            return (getDetailText() == null) ? R.layout.list_single_line_text : R.layout.list_two_line_text;
        }

        @Override
        public void onClick() {
            if (listener != null) {
                listener.onItemClick(item);
            }
        }
    }

    private class DividerViewMember extends ViewMember {
        @Override
        public int getLayout() {
            return R.layout.divider;
        }
    }

    protected ListSectionViewAdapter() {}

    public void setOnItemClickListener(OnItemClickListener<ItemType> listener) {
        this.listener = listener;
    }

    /**
     * Must be called by the subclass after its data changes, and once at the start, since the
     * constructor builds nothing; a section with no items is skipped entirely, header included.
     */
    protected void updateViewMembers() {
        viewMembers = new ArrayList<>();
        int sectionCount = this.numberOfSections();
        for (int section = 0; section < sectionCount; ++section) {
            List<ItemType> items = getItemsInSection(section);
            if (!(items.isEmpty())) {
                // The header row is added even when the title is null.
                viewMembers.add(new SectionViewMember(titleForHeaderInSection(section)));
                for (ItemType item : items) {
                    viewMembers.add(new ItemViewMember(item));
                }
                viewMembers.add(new DividerViewMember());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // Every layout shares this holder; views a layout lacks are null and are skipped when
        // binding.
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListSectionViewAdapter.ViewHolder viewHolder, int position) {
        ViewMember member = viewMembers.get(position);
        if (viewHolder.textView != null) {
            viewHolder.textView.setText(member.getText());
        }
        if (viewHolder.detailTextView != null) {
            viewHolder.detailTextView.setText(member.getDetailText());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return viewMembers.get(position).getLayout();
    }

    @Override
    public int getItemCount() {
        return viewMembers.size();
    }

    /*
    Cell Click Listener
     */
    public interface OnItemClickListener<ItemType> {
        void onItemClick(ItemType item);
    }

    /*
    Cell Delegate
     */
    protected abstract String getItemText(ItemType item);
    /**
     * The default null keeps every item on the single-line layout.
     */
    @SuppressWarnings({"SameReturnValue", "unused"})
    protected String getItemDetailText(ItemType item) { return null; }

    /*
    Section Delegate
     */
    protected abstract int numberOfSections();
    protected abstract String titleForHeaderInSection(int section);
    protected abstract List<ItemType> getItemsInSection(int section);
}

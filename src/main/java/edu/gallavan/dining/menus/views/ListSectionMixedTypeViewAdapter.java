/*
 * Turns a flat list of ListItem objects into RecyclerView rows grouped by section; a subclass
 * supplies the section count and, per section, an optional header, footer, subtitle, icon and
 * colours. updateViewMembers rebuilds the viewMembers list (header, visible items, footer and
 * divider for each shown section) and notifies the RecyclerView. Each member's getLayout doubles
 * as the view type, which onCreateViewHolder maps to a holder class and onBindViewHolder passes
 * back through that holder's populate. Clicks go from the row's holder to its member and then to
 * the listener stored on the ListItem. Holders for time-picker rows are kept in a shared list, so
 * any row click first folds every picker away.
 */
package edu.gallavan.dining.menus.views;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.Application;
import edu.gallavan.dining.menus.Consumer;
import edu.gallavan.dining.menus.R;
import edu.gallavan.dining.menus.data.Time;

import java.util.ArrayList;
import java.util.List;

public abstract class ListSectionMixedTypeViewAdapter extends RecyclerView.Adapter<ListSectionMixedTypeViewAdapter.ViewHolder> {
    /**
     * Source items in the order the caller passed them; replaced as a whole by updateList and
     * filtered per section on every rebuild.
     */
    private List<ListItem> listItems = new ArrayList<>();
    /**
     * Flattened rows, one per adapter position; getItemCount, getItemViewType and onBindViewHolder
     * all index into it, so it must be rebuilt and notified whenever listItems or
     * showEmptySections changes.
     */
    private List<ViewMember> viewMembers;
    /**
     * Every time-picker holder onCreateViewHolder has made; entries are only ever added, so
     * closeTimePickers also reaches holders that are recycled or currently bound to nothing.
     */
    private final List<ListSingleLineDetailWithTimePickerViewHolder> timePickerViewHolders = new ArrayList<>();
    /**
     * When true, a section with no visible items still gets its header, footer and divider.
     */
    private boolean showEmptySections = false;

    /**
     * One row's data and behaviour; getLayout returns the layout resource that serves both as the
     * view type and as the layout to inflate.
     */
    public abstract static class ViewMember {
        /**
         * Optional row colour applied by ViewHolder.populate after populateViewHolder; null keeps
         * the layout's own background.
         */
        Integer backgroundColor;

        protected abstract int getLayout();
        protected void onClick() {}
    }

    private static class ListSingleLineTextViewHolder extends ViewHolder<ItemViewMember> {

        final TextView textView;
        final ImageView accessoryView;

        ListSingleLineTextViewHolder(View view, ListSectionMixedTypeViewAdapter adapter) {
            super(view, adapter);
            textView = view.findViewById(R.id.text);
            accessoryView = view.findViewById(R.id.accessory_drawable);
        }

        @Override
        protected void populateViewHolder(ItemViewMember viewMember) {
            textView.setText(viewMember.listItem.labelText);
            accessoryView.setImageResource(viewMember.listItem.accessoryType.getAccessoryResource());
            accessoryView.setVisibility(viewMember.listItem.isAccessoryVisible ? View.VISIBLE : View.GONE);
        }
    }

    private static class ListSingleLineDetailViewHolder extends ViewHolder<DetailItemViewMember> {

        final TextView textView;
        final TextView detailTextView;
        final ImageView accessoryView;

        ListSingleLineDetailViewHolder(View view, ListSectionMixedTypeViewAdapter adapter) {
            super(view, adapter);
            textView = view.findViewById(R.id.primary_text);
            detailTextView = view.findViewById(R.id.detail_text);
            accessoryView = view.findViewById(R.id.chevron);
        }

        @Override
        protected void populateViewHolder(DetailItemViewMember viewMember) {
            textView.setText(viewMember.listItem.labelText);
            detailTextView.setText(viewMember.listItem.detailText);
            accessoryView.setImageResource(viewMember.listItem.accessoryType.getAccessoryResource());
            // INVISIBLE keeps the accessory's space reserved when it is hidden, unlike the plain
            // text row, which uses GONE and collapses it.
            accessoryView.setVisibility(viewMember.listItem.isAccessoryVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Row whose time picker opens and closes on click; edits made in the picker are written
     * straight into the bound TimePickerListItem.
     */
    private static class ListSingleLineDetailWithTimePickerViewHolder extends ViewHolder<TimePickerItemViewMember> {

        final TextView textView;
        final TextView detailTextView;
        final ImageView accessoryView;
        final TimePicker timePicker;

        ListSingleLineDetailWithTimePickerViewHolder(View view, ListSectionMixedTypeViewAdapter adapter) {
            super(view, adapter);
            textView = view.findViewById(R.id.primary_text);
            detailTextView = view.findViewById(R.id.detail_text);
            accessoryView = view.findViewById(R.id.accessory);
            timePicker = view.findViewById(R.id.timePicker);
            // Pickers start closed; only onClick opens one.
            timePicker.setVisibility(View.GONE);
            timePicker.setOnTimeChangedListener((timePicker1, hourOfDay, minute) -> {
                // Ignores changes that happen while populate is binding this holder, so showing a
                // stored time neither writes it back into the item nor fires the item's time
                // listener.
                if (isPopulating()) return;
                // viewMember is the member bound last; setTime also recomputes detailText, which
                // is copied to the label before the listener runs.
                viewMember.listItem.setTime(new Time(hourOfDay, minute));
                detailTextView.setText(viewMember.listItem.detailText);
                viewMember.onTimeChange();
            });
        }

        void setTimePickerVisibility(boolean isVisible) {
            timePicker.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void populateViewHolder(TimePickerItemViewMember viewMember) {
            textView.setText(viewMember.listItem.labelText);
            detailTextView.setText(viewMember.listItem.detailText);
            accessoryView.setImageResource(viewMember.listItem.accessoryType.getAccessoryResource());
            accessoryView.setVisibility(viewMember.listItem.isAccessoryVisible ? View.VISIBLE : View.INVISIBLE);

            // With a null time, the picker's current values are left as they are.
            Time time = viewMember.listItem.getTime();
            if (time != null) {
                time.populateTimePicker(timePicker);
            }
        }

        @Override
        void onClick() {
            // Toggle the visibility of the timePicker
            int visibility = timePicker.getVisibility();
            // Visibility must be read before super.onClick, because that call runs
            // closeTimePickers and hides this picker too; read afterwards it would always be GONE.
            // Example: open picker → read VISIBLE → all closed → stays GONE; closed picker → read
            // GONE → all closed → this one shown.
            super.onClick();
            setTimePickerVisibility(visibility != View.VISIBLE);
        }
    }

    private static class ListCheckBoxViewHolder extends ViewHolder<CheckBoxItemViewMember> {

        final ImageView imageView;
        final TextView textView;
        final CheckBox checkBoxView;

        ListCheckBoxViewHolder(View view, ListSectionMixedTypeViewAdapter adapter) {
            super(view, adapter);
            imageView = view.findViewById(R.id.image);
            textView = view.findViewById(R.id.name);
            checkBoxView = view.findViewById(R.id.checkbox);
            // The CheckBox view itself is passed to the item's checkbox listener; the lambda is
            // set once per holder and always reaches whichever member is currently bound.
            checkBoxView.setOnClickListener((v) -> viewMember.onCheckBoxClick(checkBoxView));
        }

        @Override
        protected void populateViewHolder(CheckBoxItemViewMember viewMember) {
            textView.setText(viewMember.listItem.labelText);
            // isChecked is a copy taken when the member was built, so a tap changes only the
            // CheckBox widget until updateList builds new members.
            checkBoxView.setChecked(viewMember.isChecked);
            // Here isAccessoryVisible controls the image, not the checkbox.
            imageView.setVisibility(viewMember.listItem.isAccessoryVisible ? View.VISIBLE : View.GONE);
        }
    }

    private static class ListHeaderViewHolder extends ViewHolder<SectionHeaderViewMember> {

        final TextView textView;
        final TextView subtitleView;
        final ImageView imageView;
        final View background;
        final ColorStateList textColors;
        final ColorStateList subtitleColors;

        ListHeaderViewHolder(View view, ListSectionMixedTypeViewAdapter adapter) {
            super(view, adapter);
            textView = view.findViewById(R.id.text);
            subtitleView = view.findViewById(R.id.subtitle);
            imageView = view.findViewById(R.id.icon);
            background = view;
            // Colours from the inflated layout are saved so a reused header can return to them
            // when its section has no foreground override.
            textColors = textView.getTextColors();
            // Some header layouts have no subtitle or icon view, so both are null-checked before
            // use.
            subtitleColors = subtitleView != null ? subtitleView.getTextColors() : null;
        }

        @Override
        protected void populateViewHolder(SectionHeaderViewMember viewMember) {
            // Uses the header's own int backgroundColor, which hides ViewMember's Integer field;
            // populate reads the inherited field, which stays null for headers, so this line alone
            // colours the header. The default hook gives 0, a fully transparent background.
            background.setBackgroundColor(viewMember.backgroundColor);
            textView.setText(viewMember.headerText);
            if (subtitleView != null) {
                if (viewMember.subtitleText == null || viewMember.subtitleText.isEmpty()) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setText(viewMember.subtitleText);
                    subtitleView.setVisibility(View.VISIBLE);
                }
                // 0 means no override and restores the saved layout colours, which matters because
                // a recycled holder may still carry another section's colour.
                if (viewMember.foregroundColor != 0) {
                    subtitleView.setTextColor(viewMember.foregroundColor);
                } else {
                    subtitleView.setTextColor(subtitleColors);
                }
            }
            if (viewMember.foregroundColor != 0) {
                textView.setTextColor(viewMember.foregroundColor);
            } else {
                textView.setTextColor(textColors);
            }
            if (imageView != null) {
                // A null URL hides the icon; otherwise the image is loaded through the app's
                // shared Picasso instance into this view.
                if (viewMember.iconUrl == null) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    ((Application) imageView.getContext().getApplicationContext()).getMenusApiClient().getPicasso()
                            .load(viewMember.iconUrl)
                            .into(imageView);
                }
            }
        }
    }

    private class ListFooterViewHolder extends ViewHolder<SectionFooterViewMember> {

        final TextView textView;

        ListFooterViewHolder(View view, ListSectionMixedTypeViewAdapter adapter) {
            super(view, adapter);
            textView = view.findViewById(R.id.text);
        }

        @Override
        protected void populateViewHolder(SectionFooterViewMember viewMember) {
            textView.setText(viewMember.footerText);
        }
    }

    private class DividerViewHolder extends ViewHolder<ViewMember> {

        DividerViewHolder(View view, ListSectionMixedTypeViewAdapter adapter) {
            super(view, adapter);
        }

        @Override
        protected void populateViewHolder(ViewMember viewMember) {}
    }

    // The public ViewHolder class is used as a superclass by the ListSectionMixedType adapter
    public abstract static class ViewHolder<M extends ViewMember> extends RecyclerView.ViewHolder {

        /**
         * True only inside populate; lets widget listeners ignore callbacks caused by the
         * programmatic updates made while binding.
         */
        private boolean isPopulating = false;
        /**
         * Member bound most recently; null until the first populate, which onClick checks for.
         */
        M viewMember;
        private ListSectionMixedTypeViewAdapter adapter;
        /**
         * Background from the inflated layout, captured once so each binding can restore it before
         * a member colour is applied.
         */
        private final Drawable layoutBackground;

        public ViewHolder(View view, ListSectionMixedTypeViewAdapter adapter) {
            super(view);
            this.adapter = adapter;
            layoutBackground = view.getBackground();
        }

        final boolean isPopulating() {
            return isPopulating;
        }

        final void populate(M viewMember) {
            this.viewMember = viewMember;
            // The listener is replaced on every bind and calls the subclass's onClick, which uses
            // whatever member is stored at click time.
            itemView.setOnClickListener((view) -> onClick());
            isPopulating = true;
            // A reused row starts from the layout's own background, not the last member's colour.
            itemView.setBackground(layoutBackground);
            populateViewHolder(viewMember);
            // Applied after populateViewHolder, so a ListItem's backgroundColor overrides anything
            // the holder set.
            if (viewMember.backgroundColor != null)
                itemView.setBackgroundColor(viewMember.backgroundColor);
            isPopulating = false;
        }

        protected abstract void populateViewHolder(M viewMember);

        void onClick() {
            // Every click, on any row type, closes all tracked time pickers before the member
            // handles it.
            adapter.closeTimePickers();
            if (viewMember != null)
                viewMember.onClick();
        }
    }

    protected static class SectionHeaderViewMember extends ViewMember {

        String headerText;
        String iconUrl;
        String subtitleText;
        int foregroundColor;
        int backgroundColor;

        SectionHeaderViewMember(String text) { headerText = text; }

        @Override
        public int getLayout() {
            return R.layout.list_header;
        }
    }

    protected static class SectionFooterViewMember extends ViewMember {

        String footerText;

        SectionFooterViewMember(String text) { footerText = text; }

        @Override
        public int getLayout() {
            return R.layout.list_footer;
        }
    }

    /**
     * Row for a plain ListItem; the navigable flag only selects a different layout, and both
     * layouts map to ListSingleLineTextViewHolder.
     */
    protected static class ItemViewMember<ItemType> extends ViewMember {

        final ListItem<ItemType> listItem;

        ItemViewMember(ListItem<ItemType> listItem) {
            this.listItem = listItem;
        }

        @Override
        public int getLayout() {
            return listItem.isNavigable
                    ? R.layout.list_single_line_text_navigable
                    : R.layout.list_single_line_text;
        }

        @Override
        public void onClick() {
            if (listItem != null && listItem.itemClickListener != null)
                listItem.itemClickListener.accept(listItem);
        }
    }

    public static class DetailItemViewMember<ItemType> extends ViewMember {

        final DetailListItem<ItemType> listItem;

        DetailItemViewMember(DetailListItem<ItemType> listItem) { this.listItem = listItem; }

        @Override
        public int getLayout() {
            return listItem.isNavigable
                    ? R.layout.list_single_line_detail_navigable
                    : R.layout.list_single_line_detail;
        }

        @Override
        public void onClick() {
            if (listItem.itemClickListener != null)
                listItem.itemClickListener.accept(listItem);
        }
    }

    public static class TimePickerItemViewMember<ItemType> extends ViewMember {

        final TimePickerListItem<ItemType> listItem;
        final Time time;

        TimePickerItemViewMember(TimePickerListItem<ItemType> listItem) {
            this.listItem = listItem;
            time = listItem.getTime();
        }

        @Override
        public int getLayout() {
            return R.layout.list_single_line_detail_with_timepicker;
        }

        @Override
        public void onClick() {
            if (listItem != null && listItem.itemClickListener != null)
                listItem.itemClickListener.accept(listItem);
        }

        void onTimeChange() {
            if (listItem != null && listItem.itemTimeChangeListener != null)
                listItem.itemTimeChangeListener.accept(listItem);
        }
    }

    public static class CheckBoxItemViewMember<ItemType> extends ViewMember {

        final CheckBoxListItem<ItemType> listItem;
        boolean isChecked;

        CheckBoxItemViewMember(CheckBoxListItem<ItemType> listItem) {
            this.listItem = listItem;
            this.isChecked = listItem.isChecked;
        }

        @Override
        public int getLayout() {
            return R.layout.list_checkbox;
        }

        @Override
        public void onClick() {
            if (listItem.itemClickListener != null)
                listItem.itemClickListener.accept(listItem);
        }

        void onCheckBoxClick(CheckBox checkBox) {
            if (listItem.checkBoxClickListener != null)
                listItem.checkBoxClickListener.accept(checkBox);
        }
    }

    protected static class DividerViewMember extends ViewMember {

        @Override
        public int getLayout() {
            return R.layout.divider_large;
        }
    }

    /**
     * Starts with an empty item list; updateViewMembers runs from here, so numberOfSections is
     * called before any subclass constructor body, while showEmptySections is still false and no
     * header hooks run.
     */
    protected ListSectionMixedTypeViewAdapter() {
        updateList(new ArrayList<>());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id from getItemViewType, so it is inflated directly and the
        // switch only chooses the holder class; a layout id not listed here throws.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        switch (viewType) {
            case R.layout.list_single_line_detail:
            case R.layout.list_single_line_detail_navigable:
                return new ListSingleLineDetailViewHolder(view, this);
            case R.layout.list_single_line_detail_with_timepicker:
                ListSingleLineDetailWithTimePickerViewHolder viewHolder = new ListSingleLineDetailWithTimePickerViewHolder(view, this);
                // Tracked so that closeTimePickers can reach this holder.
                timePickerViewHolders.add(viewHolder);
                return viewHolder;
            case R.layout.list_single_line_text:
            case R.layout.list_single_line_text_navigable:
                return new ListSingleLineTextViewHolder(view, this);
            case R.layout.list_header:
                return new ListHeaderViewHolder(view, this);
            case R.layout.list_footer:
                return new ListFooterViewHolder(view, this);
            case R.layout.divider_large:
                return new DividerViewHolder(view, this);
            case R.layout.list_checkbox:
                return new ListCheckBoxViewHolder(view, this);
            default:
                throw new RuntimeException("Unknown layout type");
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.populate(viewMembers.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // The member's layout resource id is the view type, so RecyclerView only reuses a holder
        // for rows with the same id.
        return viewMembers.get(position).getLayout();
    }

    @Override
    public int getItemCount() {
        return viewMembers.size();
    }

    /**
     * Replaces the items and rebuilds all rows at once; the passed list itself is stored.
     */
    public void updateList(List<ListItem> listItems) {
        this.listItems = listItems;
        updateViewMembers();
    }

    /**
     * section picks the group the item belongs to; only values from 0 to numberOfSections() minus
     * one are ever shown. isVisible false keeps the item out of every rebuild.
     */
    public static class ListItem<ItemType> {

        public final ItemType item;
        final String labelText;
        final int section;
        final boolean isVisible;
        Consumer<ListItem> itemClickListener;
        public AccessoryType accessoryType = AccessoryType.NONE;
        public boolean isAccessoryVisible = false;
        public boolean isNavigable = false;
        /**
         * Copied into each new member; null leaves the layout's background.
         */
        public Integer backgroundColor;

        public ListItem(ItemType item, String labelText, int section, boolean isVisible) {
            this.item = item;
            this.labelText = labelText;
            this.section = section;
            this.isVisible = isVisible;
        }

        public void setOnItemClickListener(Consumer<ListItem> itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        /**
         * Subclasses override this to create their own member type; updateViewMembers calls it for
         * each visible item on every rebuild, so members are fresh snapshots of the item.
         */
        public ViewMember newViewMember() {
            ItemViewMember viewMember = new ItemViewMember<ItemType>(this);
            viewMember.backgroundColor = backgroundColor;
            return viewMember;
        }
    }

    public static class DetailListItem<ItemType> extends ListItem<ItemType> {

        final String detailText;

        public DetailListItem(ItemType item, String labelText, String detailText, int section,
                              boolean isVisible) {
            super(item, labelText, section, isVisible);
            this.detailText = detailText;
        }

        public DetailItemViewMember newViewMember() {
            DetailItemViewMember viewMember = new DetailItemViewMember<ItemType>(this);
            viewMember.backgroundColor = backgroundColor;
            return viewMember;
        }
    }

    public static class CheckBoxListItem<ItemType> extends ListItem<ItemType> {

        private Consumer<CheckBox> checkBoxClickListener;
        final boolean isChecked;

        public CheckBoxListItem(ItemType item, String labelText, boolean isChecked, int section,
                              boolean isVisible) {
            super(item, labelText, section, isVisible);
            this.isChecked = isChecked;
        }

        public CheckBoxItemViewMember newViewMember() {
            CheckBoxItemViewMember viewMember = new CheckBoxItemViewMember<ItemType>(this);
            viewMember.isChecked = isChecked;
            viewMember.backgroundColor = backgroundColor;
            return viewMember;
        }

        public void setOnCheckBoxClickListener(Consumer<CheckBox> checkBoxClickListener) {
            this.checkBoxClickListener = checkBoxClickListener;
        }
    }

    public static class TimePickerListItem<ItemType> extends ListItem<ItemType> {

        public String detailText = null;
        private Time time = null;
        private Consumer<TimePickerListItem> itemTimeChangeListener;

        public TimePickerListItem(ItemType item, String labelText, Time time, int section,
                                  boolean isVisible) {
            super(item, labelText, section, isVisible);
            setTime(time);
        }

        /**
         * Keeps detailText in step with time; a null time clears the detail text.
         */
        public void setTime(Time time) {
            this.time = time;
            detailText = time == null ? null : time.toUiString();
        }

        public Time getTime() {
            return time;
        }

        public void setOnItemTimeChangeListener(Consumer<TimePickerListItem> itemTimeChangeListener) {
            this.itemTimeChangeListener = itemTimeChangeListener;
        }

        public TimePickerItemViewMember newViewMember() {
            TimePickerItemViewMember viewMember = new TimePickerItemViewMember<ItemType>(this);
            viewMember.backgroundColor = backgroundColor;
            return viewMember;
        }
    }

    public enum AccessoryType {

        NONE, CHEVRON, CHECKBOX;

        /**
         * NONE, like any value not listed, maps to 0, which is not a drawable resource id.
         */
        int getAccessoryResource() {
            switch (this) {
                case CHEVRON:
                    return R.drawable.ic_baseline_chevron_right_24;
                case CHECKBOX:
                    return R.drawable.ic_baseline_check_24;
                default:
                    return 0;
            }
        }
    }

    /**
     * Called from ViewHolder.onClick before the member reacts, so after any click at most the
     * clicked time-picker row, which reopens its own picker afterwards, shows a picker.
     */
    private void closeTimePickers() {
        for (ListSingleLineDetailWithTimePickerViewHolder viewHolder : timePickerViewHolders) {
            viewHolder.setTimePickerVisibility(false);
        }
    }

    /**
     * Keeps the order of listItems and drops items whose isVisible is false.
     */
    private List<ListItem> getItemsInSection(int section) {
        List<ListItem> sectionItems = new ArrayList<>();
        for (ListItem li : listItems) {
            if (li.section == section && li.isVisible)
                sectionItems.add(li);
        }
        return sectionItems;
    }

    /**
     * Rebuilds the rows section by section: optional header, the section's visible items, optional
     * footer, then a divider, which also follows the last section. Example: two sections, section
     * 0 titled "Lunch" with items A and B and no footer, section 1 empty and showEmptySections
     * false: rows are header, A, B, divider, so getItemCount gives 4.
     */
    private void updateViewMembers() {
        viewMembers = new ArrayList<>();
        // numberOfSections is called again on every loop test.
        for (int section = 0; section < numberOfSections(); section++) {
            List<ListItem> itemsInSection = getItemsInSection(section);
            if (!itemsInSection.isEmpty() || showEmptySections) {
                String headerText = titleForHeaderInSection(section);
                // A null or empty title gives no header row, but the section's items and divider
                // still appear.
                if (headerText != null && !headerText.equals("")) {
                    SectionHeaderViewMember headerMember = new SectionHeaderViewMember(headerText);
                    headerMember.subtitleText = subtitleForHeaderInSection(section);
                    headerMember.iconUrl = iconUrlForHeaderInSection(section);
                    headerMember.foregroundColor = foregroundColorForHeaderInSection(section);
                    headerMember.backgroundColor = backgroundColorForHeaderInSection(section);
                    viewMembers.add(headerMember);
                }
                for (ListItem item : itemsInSection) {
                    viewMembers.add(item.newViewMember());
                }
                String footerText = titleForFooterInSection(section);
                if (footerText != null && !footerText.equals("")) {
                    viewMembers.add(new SectionFooterViewMember(footerText));
                }
                viewMembers.add(new DividerViewMember());
            }
        }
        // The whole list is reported as changed, so every visible row is bound again.
        notifyDataSetChanged();
    }

    public void setShowEmptySections(boolean shouldShow) {
        showEmptySections = shouldShow;
        updateViewMembers();
    }

    /*
     * Overrides
     */

    @SuppressWarnings("SameReturnValue")
    protected int backgroundColorForHeaderInSection(int section) {
        // The header holder applies this value directly, so the default 0 gives a transparent
        // header background.
        return 0;
    }

    /**
     * 0 here means keep the layout's own text colours.
     */
    @SuppressWarnings("SameReturnValue")
    protected int foregroundColorForHeaderInSection(int section) {
        return 0;
    }

    /**
     * null hides the header icon.
     */
    @SuppressWarnings({"SameReturnValue", "unused"})
    protected String iconUrlForHeaderInSection(int section) {
        return null;
    }

    /**
     * null or empty hides the subtitle.
     */
    @SuppressWarnings("SameReturnValue")
    protected String subtitleForHeaderInSection(int section) {
        return null;
    }

    /**
     * Sections are numbered from 0 up to this value minus one; a section only appears if it has
     * visible items or showEmptySections is set.
     */
    protected abstract int numberOfSections();

    /**
     * Returning null or an empty string adds no footer row.
     */
    @SuppressWarnings({"SameReturnValue", "unused"})
    protected String titleForFooterInSection(int section) {
        return null;
    }

    /**
     * null or empty leaves out only the header row, not the section.
     */
    @SuppressWarnings({"SameReturnValue", "unused"})
    protected String titleForHeaderInSection(int section) {
        return null;
    }
}

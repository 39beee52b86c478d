/*
 * Lists where and at which meal an item is served, grouping its occurrences into one section per
 * SimpleDate key in ascending order. setOccurrences rebuilds the grouped map and the sorted key
 * list that the section callbacks read by index.
 */
package edu.gallavan.dining.menus.views;

import edu.gallavan.dining.menus.SimpleDate;
import edu.gallavan.dining.menus.Utils;
import edu.gallavan.dining.menus.data.ItemOccurrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ItemScheduleAdapter extends ListSectionViewAdapter<ItemOccurrence> {

    private List<SimpleDate> sections;
    private Map<SimpleDate, List<ItemOccurrence>> data;

    public ItemScheduleAdapter() {
        // Starts from an empty list so sections and data are never null when the base class
        // queries them.
        setOccurrences(new ArrayList<>());
    }

    public void setOccurrences(List<ItemOccurrence> occurrences) {
        // Groups occurrences under a SimpleDate built from each date's millisecond time.
        data = Utils.index(occurrences, d -> new SimpleDate(d.getDate().getTime()));

        sections = new ArrayList<>(data.keySet());
        // Sorting fixes section order; headers and items for section i both come from
        // sections.get(i), so they stay aligned.
        Collections.sort(sections);

        updateViewMembers();
    }

    @Override
    protected int numberOfSections() {
        return sections.size();
    }

    @Override
    protected String titleForHeaderInSection(int section) {
        return Utils.getLongStringForDate(Utils.dateToCalendar(sections.get(section).getDate())).toString();
    }

    @Override
    protected List<ItemOccurrence> getItemsInSection(int section) {
        return data.get(sections.get(section));
    }

    @Override
    protected String getItemText(ItemOccurrence item) {
        return item.getLocationName();
    }

    @Override
    protected String getItemDetailText(ItemOccurrence item) {
        return item.getMealName();
    }
}

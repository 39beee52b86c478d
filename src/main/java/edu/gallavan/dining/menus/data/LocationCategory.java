/*
 * Groups locations under a category name. Static helpers flatten a list of categories into one
 * list in category order, and index dining courts or retail locations by their ids.
 */
package edu.gallavan.dining.menus.data;

import edu.gallavan.dining.menus.Utils;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LocationCategory<TLocation> {
    String name;
    private List<TLocation> locations;

    LocationCategory(String name, Collection<TLocation> locations) {
        this.name = name;
        // Copies the given collection, so later changes to it do not affect the category;
        // getLocations exposes a read-only view of this copy.
        this.locations = new ArrayList<>(locations);
    }

    public String getName() {
        return name;
    }

    public List<TLocation> getLocations() {
        return Collections.unmodifiableList(locations);
    }

    public static <T> List<T> getAll(List<LocationCategory<T>> types) {
        // blockingGet returns at once because every source is an in-memory list.
        return Observable.fromIterable(types)
                .flatMap(type -> Observable.fromIterable(type.getLocations()))
                .toList()
                .blockingGet();
    }

    public static Map<String, DiningCourt> getDiningCourtMap(List<LocationCategory<DiningCourt>> types) {
        return Utils.uniqueIndex(getAll(types), DiningCourt::getId);
    }

    public static Map<UUID, RetailLocation> getMap(List<LocationCategory<RetailLocation>> types) {
        return Utils.uniqueIndex(getAll(types), RetailLocation::getId);
    }
}

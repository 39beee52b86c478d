/*
 * Pairs a location name with its short load description, both filled by Gson from LocationName and
 * ShortLoadDescription.
 */
package edu.gallavan.dining.menus.data;

import com.google.gson.annotations.SerializedName;

public class LineLengthReport {
    @SerializedName("LocationName")
    private String locationName;

    @SerializedName("ShortLoadDescription")
    private String description;

    public String getLocationName() {
        return locationName;
    }

    public String getDescription() {
        return description;
    }
}

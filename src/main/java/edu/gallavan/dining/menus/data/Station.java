/*
 * A menu station, holding its items, notes, icon and ARGB colors. It is built by a Gson
 * deserializer and sorted by name.
 */
package edu.gallavan.dining.menus.data;

import android.graphics.Color;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class Station implements Comparable<Station> {

  String name;
  private List<Item> items;
  private String notes;
  private String iconUrl;
  private int foregroundColor;
  private int backgroundColor;

  public String getName() {
    return name;
  }

  public List<Item> getItems() {
    return items;
  }

  public String getNotes() {
    return notes;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public int getForegroundColor() {
    return foregroundColor;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  @Override
  public int compareTo(Station another) {
    // name must be non-null on both sides; the deserializer always sets it from the required Name
    // field.
    return this.name.compareTo(another.name);
  }

  static class JsonDeserializer implements com.google.gson.JsonDeserializer<Station> {
    @Override
    public Station deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      Station station = new Station();
      JsonObject object = json.getAsJsonObject();
      station.name = object.getAsJsonPrimitive("Name").getAsString();
      // The TypeToken keeps the generic List<Item> type, so Gson uses the Item deserializer for
      // each element.
      Type listType = new TypeToken<List<Item>>() {}.getType();
      // A missing Items array gives null, so getItems can return null.
      station.items = context.deserialize(object.getAsJsonArray("Items"), listType);
      station.notes = GsonHelpers.getOptionalString(object, "Notes");
      station.iconUrl = GsonHelpers.getOptionalString(object, "IconUrl");
      String colorString = GsonHelpers.getOptionalString(object, "ForegroundColor");
      // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
      // IllegalArgumentException on text it cannot parse; a missing color becomes 0, which is
      // fully transparent as ARGB.
      station.foregroundColor = colorString != null ? Color.parseColor(colorString) : 0;
      colorString = GsonHelpers.getOptionalString(object, "BackgroundColor");
      station.backgroundColor = colorString != null ? Color.parseColor(colorString) : 0;
      return station;
    }
  }
}

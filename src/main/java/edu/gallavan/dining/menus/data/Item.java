/*
 * Models a menu item that the nested deserializer builds from JSON and that moves between
 * components as a Parcel. Its nested nutrition facts are Gson-mapped and parcelable themselves.
 * The deserializer reads the ID, the name and the optional ingredients, and maps the Nutrition
 * array to NutritionFact objects. It reduces the Allergens array to the set of names flagged true,
 * which becomes dietaryTags. Items sort by name.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Item implements Parcelable, Comparable<Item> {
    UUID id;
    String name;
    private String servingSize;
    private List<NutritionFact> nutritionFacts = new ArrayList<>();
    /**
     * Null when the JSON had no Allergens array, as opposed to an empty set when no allergen was
     * flagged.
     */
    HashSet<String> dietaryTags;
    private String ingredients;

    private Item() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; the tag set travels as a
     * Serializable HashSet and may be null.
     */
    private Item(Parcel source) {
        id = (UUID)source.readSerializable();
        name = source.readString();
        servingSize = source.readString();
        source.readTypedList(nutritionFacts, NutritionFact.CREATOR);
        dietaryTags = (HashSet<String>)source.readSerializable();
        ingredients = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(id);
        dest.writeString(name);
        dest.writeString(servingSize);
        dest.writeTypedList(nutritionFacts);
        dest.writeSerializable(dietaryTags);
        dest.writeString(ingredients);
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public UUID getId() {
        return id;
    }

    public List<NutritionFact> getNutritionFacts() {
        return nutritionFacts;
    }

    /**
     * Returns the field itself rather than a copy, and the result can be null.
     */
    public Set<String> getDietaryTags() {
        return dietaryTags;
    }

    public String getName() {
        return name;
    }

    public String getIngredients() {
        return ingredients;
    }

    @Override
    public int compareTo(Item another) {
        // Orders by name with String's case-sensitive comparison; name must be non-null on both
        // items.
        return name.compareTo(another.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One labelled nutrient row: a numeric value, its display strings, and an ordinal that is
     * parcelled along with them.
     */
    public static class NutritionFact implements Parcelable {
        @SerializedName("Name")
        String name;

        @SerializedName("Value")
        float value;

        @SerializedName("LabelValue")
        String labelValue;

        @SerializedName("DailyValue")
        String dailyValue;

        @SerializedName("Ordinal")
        int ordinal;

        /**
         * Must mirror writeToParcel's order: name, value, label value, daily value, ordinal.
         */
        NutritionFact(Parcel source) {
            name = source.readString();
            value = source.readFloat();
            labelValue = source.readString();
            dailyValue = source.readString();
            ordinal = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeFloat(value);
            dest.writeString(labelValue);
            dest.writeString(dailyValue);
            dest.writeInt(ordinal);
        }

        public static final Creator<NutritionFact> CREATOR = new Creator<NutritionFact>() {
            @Override
            public NutritionFact createFromParcel(Parcel source) {
                return new NutritionFact(source);
            }

            @Override
            public NutritionFact[] newArray(int size) {
                return new NutritionFact[size];
            }
        };

        public String getName() {
            return name;
        }

        public float getValue() {
            return value;
        }

        public String getLabelValue() {
            return labelValue;
        }

        public String getDailyValue() {
            return dailyValue;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Shape of one Allergens array element, used only inside the deserializer to build
     * dietaryTags.
     */
    private class Allergen {
        @SerializedName("Name")
        String name;

        @SerializedName("Value")
        boolean value;
    }

    /**
     * A missing ID or Name, or an ID that is not a valid UUID string, throws; Ingredients may be
     * absent and then becomes null.
     */
    static class JsonDeserializer implements com.google.gson.JsonDeserializer<Item> {
        @Override
        public Item deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Item item = new Item();
            JsonObject jsonObject = json.getAsJsonObject();
            item.id = UUID.fromString(jsonObject.getAsJsonPrimitive("ID").getAsString());
            item.name = jsonObject.getAsJsonPrimitive("Name").getAsString();
            item.ingredients = GsonHelpers.getOptionalString(jsonObject, "Ingredients");
            Type nutritionItemsType = new TypeToken<List<NutritionFact>>(){}.getType();
            // The TypeToken keeps the element type so Gson builds NutritionFact objects; a missing
            // Nutrition array yields null here.
            item.nutritionFacts = context.deserialize(jsonObject.getAsJsonArray("Nutrition"), nutritionItemsType);

            Type allergensType = new TypeToken<List<Allergen>>(){}.getType();
            List<Allergen> allergens = context.deserialize(jsonObject.getAsJsonArray("Allergens"), allergensType);

            // Dietary tags are the names of the allergens flagged as present
            if (allergens != null) {
                item.dietaryTags = new HashSet<>(Observable
                        .fromIterable(allergens)
                        .filter(allergen -> allergen.value)
                        .map(allergen -> allergen.name)
                        .toList().blockingGet());
            } else {
                item.dietaryTags = null;
            }

            return item;
        }
    }
}

/*
 * Stores a user's dietary-tag preferences as three string sets, flagged, hidden and show-only, and
 * applies them to menu items. set moves a tag into the set for the chosen mode and out of the
 * other two, and getSetting reads the mode back. shouldBeFlagged and shouldBeShown test an item's
 * dietaryTags against these sets. The class and its Mode enum are Parcelable, and the class writes
 * its three sets as string lists in a fixed order.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import edu.gallavan.dining.menus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserDietaryTags implements Parcelable {
    /**
     * Each mode maps to string resource ids for its title and explanation.
     */
    public enum Mode implements Parcelable {
        NORMAL {
            public int getTitle() { return R.string.dietary_tag_normal; }
            public int getExplanation() { return R.string.dietary_tag_normal_explanation; }
        },
        FLAG {
            public int getTitle() { return R.string.dietary_tag_flag; }
            public int getExplanation() { return R.string.dietary_tag_flag_explanation; }
        },
        HIDE {
            public int getTitle() { return R.string.dietary_tag_hide; }
            public int getExplanation() { return R.string.dietary_tag_hide_explanation; }
        },
        SHOW_ONLY {
            public int getTitle() { return R.string.dietary_tag_showonly; }
            public int getExplanation() { return R.string.dietary_tag_showonly_explanation; }
        };

        public abstract int getTitle();
        public abstract int getExplanation();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(ordinal());
        }

        /**
         * Arrays.asList gives a fixed-size list backed by a fresh values() array, so callers
         * cannot add or remove modes.
         */
        public static List<Mode> allValues() {
            return Arrays.asList(values());
        }
    }

    @SerializedName("Flagged")
    private Set<String> flagged;
    @SerializedName("Hidden")
    private Set<String> hidden;
    @SerializedName("ShowOnly")
    private Set<String> showOnly;

    /**
     * All three sets start empty, so every tag reads as NORMAL and every item is shown and
     * unflagged.
     */
    UserDietaryTags() {
        this.flagged = new HashSet<>();
        this.hidden = new HashSet<>();
        this.showOnly = new HashSet<>();
    }

    private UserDietaryTags(Parcel in) {
        flagged = read(in);
        hidden = read(in);
        showOnly = read(in);
    }

    /**
     * Rebuilds a set from the parcelled list; duplicates collapse into one entry and the list
     * order is not kept.
     */
    private Set<String> read(Parcel in) {
        ArrayList<String> array = new ArrayList<>();
        in.readStringList(array);
        return new HashSet<>(array);
    }

    /**
     * Writes flagged, hidden, showOnly in the order the parcel constructor reads them. Each set is
     * copied into a list because writeStringList takes a List.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(new ArrayList<>(flagged));
        dest.writeStringList(new ArrayList<>(hidden));
        dest.writeStringList(new ArrayList<>(showOnly));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserDietaryTags> CREATOR = new Creator<UserDietaryTags>() {
        @Override
        public UserDietaryTags createFromParcel(Parcel in) {
            return new UserDietaryTags(in);
        }

        @Override
        public UserDietaryTags[] newArray(int size) {
            return new UserDietaryTags[size];
        }
    };

    /**
     * True when the item carries at least one flagged tag; an item with null tags is never
     * flagged.
     */
    public boolean shouldBeFlagged(Item item) {
        return item.dietaryTags != null && !Collections.disjoint(flagged, item.dietaryTags);
    }

    /**
     * An item with null tags is always shown. Otherwise no hidden tag may appear, and the item
     * must carry every show-only tag, not just one: with show-only {Vegan, GlutenFree}, an item
     * tagged only {Vegan} is hidden.
     */
    public boolean shouldBeShown(Item item) {
        return item.dietaryTags == null || (Collections.disjoint(hidden, item.dietaryTags) && (item.dietaryTags.containsAll(showOnly)));
    }

    /**
     * Checks hidden first, then show-only, then flagged, so a tag that sits in several sets, as
     * sets loaded from JSON may, reads as HIDE.
     */
    public Mode getSetting(String tagName) {
        if (hidden.contains(tagName)) {
            return Mode.HIDE;
        } else if (showOnly.contains(tagName)) {
            return Mode.SHOW_ONLY;
        } else if (flagged.contains(tagName)) {
            return Mode.FLAG;
        } else {
            return Mode.NORMAL;
        }
    }

    /**
     * Returns true if any of the three sets changed. Each call is written before "|| success" so
     * that every add or remove runs; "success || ..." would skip it by short-circuit. Example: a
     * hidden tag set to FLAG adds to flagged and removes from hidden, returning true, and
     * repeating the call returns false.
     */
    boolean set(String tagName, Mode mode) {
        boolean success = false;
        switch(mode) {
            case NORMAL:
                success = flagged.remove(tagName);
                success = hidden.remove(tagName) || success;
                success = showOnly.remove(tagName) || success;
                break;
            case FLAG:
                success = flagged.add(tagName);
                success = hidden.remove(tagName) || success;
                success = showOnly.remove(tagName) || success;
                break;
            case HIDE:
                success = flagged.remove(tagName);
                success = hidden.add(tagName) || success;
                success = showOnly.remove(tagName) || success;
                break;
            case SHOW_ONLY:
                success = flagged.remove(tagName);
                success = hidden.remove(tagName) || success;
                success = showOnly.add(tagName) || success;
                break;
            default:
                break;
        }

        return success;
    }
}

/*
 * Describes an upcoming serving of a favorited item: which item, where, at which meal, and when.
 * Gson fills the fields by their JSON names, and the Parcelable methods carry it between
 * components. Favorites order by upcomingDate.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.UUID;

public class UpcomingFavorite implements Parcelable, Comparable<UpcomingFavorite> {

  @SerializedName("ItemId") private UUID itemId;
  @SerializedName("FavoriteId") private UUID favoriteId;
  @SerializedName("ItemName") private String itemName;
  @SerializedName("UpcomingLocationId") private String upcomingLocationId;
  @SerializedName("UpcomingLocation") private String upcomingLocation;
  @SerializedName("UpcomingMeal") private String upcomingMeal;
  @SerializedName("UpcomingDate") private Calendar upcomingDate;
  @SerializedName("UpcomingTime") private String upcomingTime;

  /**
   * Reads favoriteId before itemId, which differs from the field order but matches writeToParcel.
   * Both UUIDs and the Calendar go through Java serialization, and readSerializable returns null
   * for a null that was written.
   */
  private UpcomingFavorite(Parcel in) {
    favoriteId = (UUID) in.readSerializable();
    itemId = (UUID) in.readSerializable();
    itemName = in.readString();
    upcomingLocationId = in.readString();
    upcomingLocation = in.readString();
    upcomingMeal = in.readString();
    upcomingDate = (Calendar) in.readSerializable();
    upcomingTime = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must stay in step with the Parcel constructor, since values are read back by
    // position and not by name.
    dest.writeSerializable(favoriteId);
    dest.writeSerializable(itemId);
    dest.writeString(itemName);
    dest.writeString(upcomingLocationId);
    dest.writeString(upcomingLocation);
    dest.writeString(upcomingMeal);
    dest.writeSerializable(upcomingDate);
    dest.writeString(upcomingTime);
  }

  public static final Creator<UpcomingFavorite> CREATOR =
      new Creator<UpcomingFavorite>() {
        @Override
        public UpcomingFavorite createFromParcel(Parcel source) {
          return new UpcomingFavorite(source);
        }

        @Override
        public UpcomingFavorite[] newArray(int size) {
          return new UpcomingFavorite[size];
        }
      };

  /**
   * upcomingDate must be non-null on both favorites, because Calendar.compareTo dereferences the
   * other date; earlier dates sort first.
   */
  @Override
  public int compareTo(UpcomingFavorite upcomingFavorite) {
    return upcomingDate.compareTo(upcomingFavorite.upcomingDate);
  }

  public UUID getItemId() {
    return itemId;
  }

  public UUID getFavoriteId() {
    return favoriteId;
  }

  public String getItemName() {
    return itemName;
  }

  public String getLocationId() {
    return upcomingLocationId;
  }

  public String getLocationName() {
    return upcomingLocation;
  }

  public String getMealName() {
    return upcomingMeal;
  }

  public Calendar getMealDate() {
    return upcomingDate;
  }

  public String getMealTime() {
    return upcomingTime;
  }
}

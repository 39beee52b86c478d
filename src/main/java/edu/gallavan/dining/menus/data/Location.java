package edu.gallavan.dining.menus.data;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The fields every kind of location shares. Subclasses write their own fields after these in
 * writeToParcel and read them back in the same order after calling super(in). Ordered by name.
 */
public abstract class Location implements Parcelable, Comparable<Location> {
    protected String name;
    protected String type;
    protected String phoneNumber;
    protected Address address;
    protected Integer transactMobileOrderId;

    protected Location() {}

    protected Location(Parcel in) {
        name = in.readString();
        type = in.readString();
        phoneNumber = in.readString();
        address = in.readParcelable(Address.class.getClassLoader());
        transactMobileOrderId = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(phoneNumber);
        dest.writeParcelable(address, flags);
        // writeValue keeps a null id null.
        dest.writeValue(transactMobileOrderId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Address getAddress() {
        return address;
    }

    public Integer getTransactMobileOrderId() {
        return transactMobileOrderId;
    }

    /**
     * Null means the location has no logo.
     */
    public String getLogoUrl() {
        return null;
    }

    /**
     * Null means the location has no screen of its own.
     */
    public Intent getIntent(Context context) {
        return null;
    }

    /**
     * An empty result means the open state is unknown.
     */
    public abstract Optional<Boolean> isOpen();

    public abstract String getStatusText();

    @Override
    public int compareTo(Location another) {
        return name.compareTo(another.name);
    }
}

/*
 * A Location that reports itself open on every call and has no status text, built from only a name
 * and an Address.
 */
package edu.gallavan.dining.menus.data;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

public class OpenPeriodLocation extends Location {
    OpenPeriodLocation(String name, Address address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public Optional<Boolean> isOpen() {
        // Returns a present value of true on every call, whatever the time.
        return Optional.of(true);
    }

    @Override
    public String getStatusText() {
        // No status text is provided, so callers receive null.
        return null;
    }

    private OpenPeriodLocation(Parcel in) {
        super(in);
    }

    /**
     * Typed as a creator of Location so it fits wherever a Location creator is expected; each
     * parcel it reads becomes an OpenPeriodLocation through Location's Parcel constructor.
     */
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel in) {
            return new OpenPeriodLocation(in);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}

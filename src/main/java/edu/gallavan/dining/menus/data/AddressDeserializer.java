package edu.gallavan.dining.menus.data;

import android.location.Address;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

public class AddressDeserializer implements JsonDeserializer<Address> {
    @Override
    public Address deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Every key must be present as a JSON primitive; a missing one throws instead of leaving
        // the field empty.
        Address address = new Address(Locale.US);
        JsonObject object = json.getAsJsonObject();
        address.setAddressLine(0, object.getAsJsonPrimitive("Street").getAsString());
        address.setLocality(object.getAsJsonPrimitive("City").getAsString());
        address.setAdminArea(object.getAsJsonPrimitive("State").getAsString());
        address.setPostalCode(object.getAsJsonPrimitive("ZipCode").getAsString());

        address.setAddressLine(1, String.format("%s, %s %s", address.getLocality(), address.getAdminArea(), address.getPostalCode()));
        return address;
    }
}

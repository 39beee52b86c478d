/*
 * A Gson deserializer that turns a JSON value's text into an android.net.Uri through Uri.parse.
 */
package edu.gallavan.dining.menus.data;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UriDeserializer implements JsonDeserializer<Uri> {
    /**
     * A JSON number or boolean is parsed from its text form too, since getAsString works on any
     * primitive.
     */
    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Uri.parse does not validate, so any text becomes a Uri.
        return Uri.parse(json.getAsString());
    }
}

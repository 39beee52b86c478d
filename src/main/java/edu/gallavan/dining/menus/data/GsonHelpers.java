/*
 * Reads optional JSON members and turns any failure into null.
 */
package edu.gallavan.dining.menus.data;

import com.google.gson.JsonObject;

class GsonHelpers {
    static String getOptionalString(JsonObject root, String memberName) {
        // A missing member makes getAsJsonPrimitive return null. That null, a non-primitive or an
        // unparsable value each throws, and the catch turns it into null.
        try {
            return root.getAsJsonPrimitive(memberName).getAsString();
        } catch (Exception ignored) {
            return null;
        }
    }

    static Integer getOptionalInteger(JsonObject root, String memberName) {
        try {
            return root.getAsJsonPrimitive(memberName).getAsInt();
        } catch (Exception ignored) {
            return null;
        }
    }
}

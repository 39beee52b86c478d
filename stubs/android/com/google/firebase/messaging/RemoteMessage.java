// Stand-in for the push message class of the Firebase Cloud Messaging SDK, which needs Play
// services and a Firebase project: carries the push's data map only.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The push's data payload; never null, and not modifiable. */
    public Map<String, String> getData() {
        return data;
    }
}

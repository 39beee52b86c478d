// Stand-in for the Firebase Cloud Messaging SDK, which needs Play services and a Firebase
// project: hands out a token made once per process (a random UUID) instead of one from the
// messaging servers.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A task already completed with this installation's token. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}

// Stand-in for the service base class of the Firebase Cloud Messaging SDK, which needs Play
// services and a Firebase project: nothing pushes here, so a run or a test delivers a push by
// calling onMessageReceived with a RemoteMessage built from the data map.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called when the installation's token is made or changed. */
    public void onNewToken(String token) {
    }

    /** Called for each push delivered to this app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

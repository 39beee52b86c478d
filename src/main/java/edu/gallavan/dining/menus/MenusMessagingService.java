/*
 * Receives push messages. On create it registers a messages channel and a favorites channel on
 * Android O and later; a new token re-registers the device through the menus API client; and each
 * data message with a known type becomes a notification on the matching channel. A message
 * notification opens MessageViewActivity with that message's id and title, and a favorites
 * notification opens the upcoming favorites view of FavoritesActivity, both with their parent
 * activities stacked behind them.
 */
package edu.gallavan.dining.menus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import edu.gallavan.dining.menus.data.MenusApiClient;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class MenusMessagingService extends FirebaseMessagingService {
    private static String MESSAGE_CHANNEL = "messageChannel";
    private static String FAVORITES_CHANNEL = "favoritesChannel";

    private Random random = new Random();

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; earlier versions post notifications
        // without one.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Channel names come from the messages and favorites activity titles, both with
            // default importance.
            NotificationChannel messageChannel = new NotificationChannel(MESSAGE_CHANNEL, getString(R.string.title_activity_messages),NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(messageChannel);

            NotificationChannel favoritesChannel = new NotificationChannel(FAVORITES_CHANNEL, getString(R.string.title_activity_favorites),NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(favoritesChannel);
        }
    }

    /**
     * Called if the FCM registration token is updated, including when it is initially
     * generated. Re-registers the device with the menus API.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("ContentValues", "Refreshed token: " + token);
        MenusApiClient menusApiClient = ((Application) getApplication()).getMenusApiClient();
        menusApiClient.registerDevice();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        Notification notification = null;

        // Routing uses only the data payload's "type". Any other value, or none, posts nothing.
        switch (String.valueOf(data.get("type"))){
            case "message":
                notification = BuildMessageNotification(data);
                break;
            case "upcomingFavorites":
                notification = BuildFavoriteNotification(data);
                break;
            default:
                return;
        }


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Each post gets a random id, so a new notification usually sits beside earlier ones
            // instead of replacing them.
            notificationManager.notify(random.nextInt(), notification);
        }
    }

    private Notification BuildMessageNotification(Map<String, String> data){
        Intent intent = new Intent(this, MessageViewActivity.class);
        // The id travels as a UUID, which MessageViewActivity reads back with
        // getSerializableExtra.
        intent.putExtra(MessageViewActivity.MESSAGE_ID_ARGUMENT, UUID.fromString(data.get("id")));
        intent.putExtra(MessageViewActivity.MESSAGE_TITLE_ARGUMENT, data.get("title"));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Places the message view's declared parent activities beneath it, so Back from the
        // notification leads into the app.
        stackBuilder.addParentStack(MessageViewActivity.class);
        stackBuilder.addNextIntent(intent);
        // The message id picks the request code, so each message's notification keeps its own
        // pending intent instead of updating another message's.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(data.get("id").hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

        // The title and text come straight from the payload's "title" and "text" entries.
        return new NotificationCompat.Builder(this, MESSAGE_CHANNEL)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_logo_small_white_24dp)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("text"))
                .build();
    }

    private Notification BuildFavoriteNotification(Map<String, String> data){
        Intent intent = new Intent(this, FavoritesActivity.class);
        // Tells FavoritesActivity to open its upcoming favorites view.
        intent.putExtra("viewType", "upcomingFavorites");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(FavoritesActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 for every favorites notification means they share one pending intent,
        // which FLAG_UPDATE_CURRENT refreshes; all of them open the same view.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, FAVORITES_CHANNEL)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_logo_small_white_24dp)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("text"))
                .build();
    }
}

/*
 * Signs in on the IntentService worker thread using the username and password extras, through the
 * application's shared MenusApiClient. The result goes into the client's currentUser store: the
 * signed-in user on success, or empty on any exception. Whoever observes that store then sees the
 * outcome.
 */
package edu.gallavan.dining.menus.data;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import edu.gallavan.dining.menus.Application;

public class SignInService extends IntentService {

  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";

  private final String TAG = getClass().getCanonicalName();

  public SignInService() {
    super("SignInService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "Created");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String username = intent.getStringExtra(USERNAME);
    String password = intent.getStringExtra(PASSWORD);
    MenusApiClient client = ((Application) getApplication()).getMenusApiClient();
    Store<Optional<CurrentUser>> currentUser = client.currentUser;
    try {
      // blockingGet can wait here because onHandleIntent runs off the main thread; an error from
      // the sign-in call is rethrown and ends in the catch.
      currentUser.update(Optional.of(client.signIn(username, password).blockingGet()));
    } catch (Exception e) {
      currentUser.update(Optional.empty());
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "Destroyed");
  }
}

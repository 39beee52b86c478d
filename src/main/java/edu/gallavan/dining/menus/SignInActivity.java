package edu.gallavan.dining.menus;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import edu.gallavan.dining.menus.data.SignInService;

/**
 * Presents a set of fields labeled for credentials that prompts and authenticates the user. If the
 * user logs in successfully, the activity finishes. Else, the activity stays alive and notifies the
 * user of the error.
 */
public class SignInActivity extends MenusBaseActivity implements TextView.OnEditorActionListener {
    //The views manipulated by this activity.
    private EditText usernameField, passwordField;
    private Button signInButton;
    private ProgressBar progressBar;
    private TextView hintLabel;

    //A flag that tells the activity when login was successful, and when it wasn't.
    private boolean success = false;

    //The sign in service connection
    private ServiceConnection serviceConnection;
    /**
     * Tracks whether bindService succeeded. unbindService on a connection that is not bound
     * throws, so both unbind sites check this flag.
     */
    private boolean serviceConnectionBound = false;

    /**
     * Resolves the view fields and listens for keyboard events from the user.
     *
     * @param savedInstanceState Saved application state, if available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        usernameField = findViewById(R.id.usernameField);
        passwordField = findViewById(R.id.passwordField);
        signInButton = findViewById(R.id.sign_in_button);
        progressBar = findViewById(R.id.progress_indicator);
        usernameField.setOnEditorActionListener(this);
        passwordField.setOnEditorActionListener(this);
        hintLabel = findViewById(R.id.hint);

        // Connecting needs no action. Only losing the service or its binding ends an attempt, and
        // that is reported as a failure unless success is already set.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) { }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                onSignInProcessEnd();
            }

            @Override
            public void onBindingDied(ComponentName name){
                onSignInProcessEnd();
            }
        };
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Reset on every start, so an earlier success cannot suppress the failure message of a
        // later attempt.
        success = false;

        addSubscription(menusApiClient.currentUser.observe().subscribe(maybeCurrentUser -> {
            if(maybeCurrentUser.isPresent()) {
                // Set before finishing, so the service going away afterwards does not show an
                // error.
                success = true;
                finish();
            }
        }));
    }

    /**
     * Attempts to authenticate the credentials provided by the user. If the authentication is
     * successful, the activity finishes. Else, the user is notified that the authentication
     * failed.
     *
     * @param view The view that triggered the event
     */
    public void signIn(View view){
        // Drops the previous attempt's binding first, so its end no longer reaches this
        // connection.
        if(serviceConnectionBound)
            unbindService(serviceConnection);

        String username = usernameField.getText().toString(),
               password = passwordField.getText().toString();

        //Hide the sign in button
        signInButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        //Attempt to sign in
        Intent intent = new Intent(this, SignInService.class);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        // Flag 0 means the binding does not create the service, so startService comes first. If
        // binding fails, the flag stays false and nothing is unbound later.
        startService(intent);
        serviceConnectionBound = bindService(intent, serviceConnection, 0);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                //Handle cancellation
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Restores the button, hides the spinner and shows the failure hint, but does nothing once
     * sign-in has succeeded.
     */
    private void onSignInProcessEnd(){
        if(success)
            return;
        hintLabel.setText(R.string.authentication_failed);
        hintLabel.setTextColor(Color.RED);
        progressBar.setVisibility(View.GONE);
        signInButton.setVisibility(View.VISIBLE);
    }

    /**
     * Overrides the behaviour of the keyboard's "next" and "done" buttons to advance and
     * authenticate the user respectively.
     *
     * @param textView The text view that sent the event
     * @param action The action code that it sent
     * @param event The key event, if triggered from the keyboard
     * @return True if the event was consumed in this method, false otherwise
     */
    @Override
    public boolean onEditorAction(TextView textView, int action, KeyEvent event){
        switch(textView.getId()){
            case R.id.usernameField:
                // IME_NULL (the enter key) on the username field moves focus to the password field
                // instead of signing in.
                if(action == EditorInfo.IME_NULL){
                    View passwordField = findViewById(R.id.passwordField);
                    if(passwordField != null)
                        passwordField.requestFocus();
                    return true;
                }
                //"Done" on the username field signs in as well
            case R.id.passwordField:
                if(action == EditorInfo.IME_ACTION_DONE){
                    signIn(textView);
                    return true;
                }
                // Any other action returns false, so the framework's default handling runs.
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when a binding is still held, for the same reason as in signIn.
        if(serviceConnectionBound)
            unbindService(serviceConnection);
    }
}

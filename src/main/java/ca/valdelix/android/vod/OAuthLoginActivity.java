/*
 * Handles OAuth sign-in through AppAuth in two passes. On a launch without an authorization
 * response, it goes straight to ControllerActivity when a sign-in is stored, shows the error
 * dialog when the intent carries an authorization exception, and otherwise shows the sign-in
 * button. The button sends the user to a browser with PendingIntents that relaunch this activity.
 * onCreate exchanges the response in that relaunch for tokens, saves them in the shared customer
 * session and passes control to SodApiClient.signIn, whose result code decides the next screen.
 */
package ca.valdelix.android.vod;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.helper.Analytics;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserWhitelist;
import net.openid.appauth.browser.VersionedBrowserMatcher;

public class OAuthLoginActivity extends Activity {
    private Button loginButton;

    /**
     * Posting through runOnUiThread lets a caller on any thread, such as the sign-in callback,
     * show the dialog. "Contact Us" opens a contact page chosen by isDirect. The other button goes
     * through LogOutActivity, which clears a stored sign-in and reopens a fresh login screen; then
     * this activity finishes.
     */
    private void showNoVodError(final boolean isDirect) {

        Analytics.getInstance().trackVodEvent("signInError");
        // Held as a final local so the nested click listener can start and finish this activity.
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(OAuthLoginActivity.this);
                builder.setMessage(R.string.no_vod_error)
                        .setTitle(R.string.no_vod_dialog_title)
                        .setCancelable(false)
                        .setPositiveButton("Contact Us",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, buildContactUri(isDirect));
                                        startActivity(browserIntent);
                                    }
                                });

                builder.setNegativeButton(R.string.no_vod_dialog_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        final Intent intent = new Intent(activity, LogOutActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Direct customers get the satellite provider's contact page; every other customer gets the
     * general provider page.
     */
    private Uri buildContactUri(boolean isDirect) {
        if (isDirect) {
            return Uri.parse("http://www.satprovider.example/english/contact-us/");
        } else {
            return Uri.parse("https://www.provider.example/contact-us/personal/?vid=contactus");
        }
    }

    /**
     * The login layout is set only here, so this activity shows no view until one of the paths
     * that call this method runs. The logo is R.drawable.shaw whatever the customer type.
     */
    private void showSignIn() {
        setContentView(R.layout.activity_oauth_sign_in);
        loginButton = (Button) findViewById(R.id.login_button);
        // Add Listener to button
        loginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startAuthorization();
            }
        });


        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setLogo(R.drawable.shaw);
    }

    /**
     * Builds a code-flow request with the scopes openid, vodsearch and profile and the
     * custom-scheme redirect, then launches it in a browser chosen by the matcher list. Both
     * PendingIntents target this activity, so the browser's return arrives as a new
     * OAuthLoginActivity whose intent onCreate parses. This instance finishes at once, and the
     * relaunched one carries the flow on.
     */
    public void startAuthorization() {
        Analytics.getInstance().trackVodEvent("signInAttempt");
        String clientId = "YOUR_CLIENT_ID";
        Uri mAuthEndpoint = Uri.parse("https://signin.provider.example/as/authorization.oauth2");
        Uri mTokenEndpoint = Uri.parse("https://signin.provider.example/as/token.oauth2");
        Uri mRegistrationEndpoint = Uri.parse("");
        Uri redirectURI = Uri.parse("example.provider.vod:/oauthredirect");

        AuthorizationServiceConfiguration serviceConfiguration =
                new AuthorizationServiceConfiguration(mAuthEndpoint, mTokenEndpoint, mRegistrationEndpoint);


        AuthorizationRequest authRequest = new AuthorizationRequest.Builder(serviceConfiguration, clientId, "code", redirectURI)
                .setScopes(new String[]{"openid", "vodsearch", "profile"}).build();


        AppAuthConfiguration mAppAuthConfig = new AppAuthConfiguration.Builder()
                .setBrowserMatcher(new BrowserWhitelist(VersionedBrowserMatcher.FIREFOX_BROWSER,
                        VersionedBrowserMatcher.CHROME_CUSTOM_TAB, VersionedBrowserMatcher.CHROME_BROWSER,
                        VersionedBrowserMatcher.SAMSUNG_BROWSER, AnyBrowserMatcher.INSTANCE)).build();

        AuthorizationService authService = new AuthorizationService(this, mAppAuthConfig);

        Intent completeIntent = new Intent(this, OAuthLoginActivity.class);
        Intent cancelIntent = new Intent(this, OAuthLoginActivity.class);
        authService.performAuthorizationRequest(authRequest,
                PendingIntent.getActivity(this, authRequest.hashCode(), completeIntent, 0),
                PendingIntent.getActivity(this, authRequest.hashCode(), cancelIntent, 0));
        authService.dispose();
        finish();
    }

    /**
     * Finishing after startActivity keeps the login screen out of the back stack, so back from the
     * main screen does not return here.
     */
    public void launchController() {
        Analytics.getInstance().trackVodEvent("signInComplete");
        final Intent intent = new Intent(this, ControllerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the user just provided authorization, handle the response
        AuthorizationResponse resp = AuthorizationResponse.fromIntent(getIntent());
        AuthorizationException ex = AuthorizationException.fromIntent(getIntent());

        // resp is null when the intent holds no authorization response; this is how a plain launch
        // is told apart from the browser's return.
        if (resp != null) {
            // Built from the response and any exception so that the token response can be merged
            // in later through update.
            AuthState authState = new AuthState(resp, ex);

            AuthorizationService authService = new AuthorizationService(this);
            final Context appContext = this.getApplicationContext();

            // The exchange runs asynchronously, and the service is disposed at the start of its
            // callback once the result has arrived.
            authService.performTokenRequest(resp.createTokenExchangeRequest(),
                    new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(TokenResponse response, AuthorizationException exception) {
                            authService.dispose();
                            if (response != null) {
                                // exchange succeeded
                                authState.update(response, exception);
                                SodApiClient.customer.saveAuthState(authState, appContext);
                                SodApiClient.signIn(appContext, true,
                                        new ca.valdelix.android.vod.gateway.ApiCallback() {
                                            @Override
                                            public void onCode(Integer code) {
                                                // There are three outcomes: success opens the main
                                                // screen, a network error shows a toast and the
                                                // sign-in button, and any other code shows the
                                                // error dialog.
                                                if (code.equals(SodApiClient.RESULT_SUCCESS)) {
                                                    // RESULT_OK is set before launchController finishes
                                                    // this activity, so a caller waiting for a result
                                                    // receives it.
                                                    OAuthLoginActivity.this.setResult(RESULT_OK);
                                                    OAuthLoginActivity.this.launchController();
                                                } else if (code.equals(SodApiClient.RESULT_NETWORK_ERROR)) {
                                                    Toast.makeText(OAuthLoginActivity.this, R.string.check_network, Toast.LENGTH_LONG).show();
                                                    OAuthLoginActivity.this.showSignIn();
                                                } else {
                                                    OAuthLoginActivity.this.showNoVodError(SodApiClient.customer.isDirect());
                                                }
                                            }
                                        });
                                OAuthLoginActivity.this.setResult(RESULT_OK);
                            } else {
                                // A failed exchange shows the sign-in button again.
                                Toast.makeText(OAuthLoginActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                                OAuthLoginActivity.this.showSignIn();
                            }
                        }
                    });
        } else {
            // No authorization response: check for an existing sign-in
            if (SodApiClient.customer.isSignedIn()) {
                this.setResult(RESULT_OK);
                SodApiClient.customer.resetPageNumber();
                launchController();
            } else if (ex != null) { //Got an exception
                // Reached when the relaunch carries an authorization exception but no response; it
                // shows the same dialog as a failed sign-in.
                showNoVodError(SodApiClient.customer.isDirect());
            } else {
                showSignIn();
            }
        }
    }

    /**
     * Analytics sessions are bracketed by onResume and onPause, so each stretch of time this
     * screen is in the foreground counts as one session.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.getInstance().endSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().startSession(this);
        Analytics.getInstance().trackScreen("OAuthLoginActivity");
    }

    
}

/*
 * Signs the user out if they are signed in, then returns to the login screen with the
 * "isFromSplashActivity" extra set to true. It finishes itself without ever setting a layout.
 */
package ca.valdelix.android.vod;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.helper.Analytics;

public class LogOutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check if logged in
        if (SodApiClient.customer.isSignedIn()){
            SodApiClient.logOut(this);
            Toast.makeText(this, R.string.logout_message, Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent(this, OAuthLoginActivity.class);
        // CLEAR_TOP closes any activities stacked above an existing login screen in the task, so
        // they are not left in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isFromSplashActivity", true);
        startActivity(intent);
        Log.d("LogOutActivity", "LOGGED OUT");
        Analytics.getInstance().trackVodEvent("Logged Out");
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}

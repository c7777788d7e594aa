/*
 * Startup screen that opens the app-wide analytics session, shows the splash layout and asks
 * SodApiClient to check the session. It then routes by the result code: success goes to
 * ControllerActivity, an unknown error to NoNetworkActivity, and any other code to the login
 * screen.
 */
package ca.valdelix.android.vod;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.helper.Analytics;

import java.util.Locale;

public class SplashActivity extends Activity {

	/**
	 * Each of the three routes sets CLEAR_TOP and NEW_TASK and finishes the splash, so the splash
	 * is not left behind them in the back stack.
	 */
	public void goToNoNetwork() {
		Intent mainIntent = new Intent(SplashActivity.this,
				NoNetworkActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mainIntent);
		finish();
	}

	public void goToLogin() {
		Intent mainIntent = new Intent(SplashActivity.this,
				OAuthLoginActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mainIntent);
		finish();
	}

	public void goToController() {
		Intent mainIntent = new Intent(SplashActivity.this,
				ControllerActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mainIntent);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// reload the layout for the current config (portrait vs. landscape)
		setContentView(R.layout.splash_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// startAppSession runs once per creation here, while onResume and onPause open and close
		// the per-screen session.
		Analytics.getInstance().startAppSession(this);
		setContentView(R.layout.splash_layout);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String lang = prefs.getString("pref_language", Locale.getDefault().getLanguage());

		// The splash stays up until this callback arrives; the callback is the only place that
		// moves on to another screen.
		SodApiClient.checkSession(this, new ApiCallback() {
			@Override
			public void onCode(Integer resultCode) {

				if (resultCode == SodApiClient.RESULT_SUCCESS) {
					goToController();
				} else if (resultCode == SodApiClient.RESULT_UNKNOWN_ERROR) {
					goToNoNetwork();
				} else {
					goToLogin();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is always consumed, so pressing it on the splash does nothing; other keys get the
		// default handling.
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.getInstance().endSession();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.getInstance().startSession(this);
	}
}

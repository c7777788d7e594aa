package ca.valdelix.android.vod;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown by SplashActivity when the server cannot be reached. It only tells the user to check the
 * connection.
 */
public class NoNetworkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_network);
	}
}

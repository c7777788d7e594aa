/*
 * Shared base for the app's screens: on creation it picks the action bar logo by customer type and
 * applies the stored interface language, and it wires the common options menu to MenuHelper. Each
 * resume opens an analytics session and each pause closes it. A resume while the customer is
 * signed out runs a session check that either reloads this screen or sends the user to login.
 */
package ca.valdelix.android.vod;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.helper.MenuHelper;

import java.util.Locale;

public class BaseActivity extends Activity {
	/**
	 * True between onResume and onPause.
	 */
	protected boolean resumed = false;
	protected ActionBar actionBar;
	
	@SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        
        // Kept in a field so subclasses can use it after calling super.onCreate, as they do to
        // enable the Up button.
        actionBar = getActionBar();
        if(SodApiClient.customer.isDirect()){
        	actionBar.setLogo(R.drawable.icon_stacked_sd);
        }else{
        	actionBar.setLogo(R.drawable.icon_stacked);
        }
        
        // define language here
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration config = getBaseContext().getResources().getConfiguration();
        // The stored language wins; with none stored, the device's current language is used.
        // Subclasses call super.onCreate before setContentView, so their layouts resolve in this
        // language.
        String lang = prefs.getString("pref_language", Locale.getDefault().getLanguage());
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.base_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return MenuHelper.handleMenuItem(item.getItemId(), this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.getInstance().endSession();
        resumed = false;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
            MenuHelper.updateSignInItem(menu);
            return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().startSession(this);
        resumed = true;
        
        // Only a signed-out customer triggers the check. A successful result finishes this screen
        // and restarts it from its own intent; any other result replaces it with the login screen.
        if(!SodApiClient.customer.isSignedIn()){
			  Log.i("BaseActivity", "Sign Customer out now!");
			  SodApiClient.checkSession(this, new ApiCallback() {
					
					@Override
					public void onCode(Integer resultCode) {
						
						if (resultCode.equals(SodApiClient.RESULT_SUCCESS)) {
							finish();
							startActivity(getIntent());  
						}else {
							Intent mainIntent = new Intent(BaseActivity.this, OAuthLoginActivity.class);
							mainIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mainIntent.putExtra("isFromSplashActivity", true);
							startActivity(mainIntent);
							finish();
		        		}		
					}
				});
			}
    }

}

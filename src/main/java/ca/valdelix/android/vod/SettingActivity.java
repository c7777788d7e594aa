/*
 * Settings screen built from one of two preference resources depending on customer type, with the
 * interface language applied from the stored preference before the preferences are added. Choosing
 * a language stores the code itself and reopens ControllerActivity. The movie and TV rating
 * entries only display the customer's current ratings as summaries. Menu handling and analytics
 * sessions follow the same pattern as BaseActivity, which this class does not extend.
 */
package ca.valdelix.android.vod;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.helper.MenuHelper;

import java.util.Locale;

public class SettingActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().trackScreen("Settings");
               getActionBar().setDisplayHomeAsUpEnabled(true);
        // define language here
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration config = getBaseContext().getResources().getConfiguration();
        // The rule is the same as in BaseActivity: the stored code, or else the device language,
        // becomes the default locale and the base resources' locale before any preference is
        // inflated.
        String lang = prefs.getString("pref_language", Locale.getDefault().getLanguage());
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        
        setTitle(R.string.title_activity_setting);
        if(SodApiClient.customer.isDirect()){
        	addPreferencesFromResource(R.xml.preference_sd);
        }else{
        	addPreferencesFromResource(R.xml.preference);
        }
        
        Preference languagePref = findPreference("pref_language");
        // Only a code equal to fr, ignoring case, shows Français; every other value, including the
        // device-language fallback, shows English.
        languagePref.setSummary(prefs.getString("pref_language", Locale.getDefault().getLanguage()).equalsIgnoreCase("fr") ? "Français" : "English");
        
        languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				
				//value is the new language code.
			    String lang = (String) value;
			    Analytics.getInstance().logMessage(28, lang + " Selected");
			    
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
			    SharedPreferences.Editor editor = prefs.edit();
		        // The new code is written and committed here. ControllerActivity is then started
		        // with CLEAR_TOP, which closes any activities above an existing instance of it in
		        // the task.
		        editor.putString("pref_language", (String)value);
		        editor.commit();
		        
		        Intent intent = new Intent(SettingActivity.this, ControllerActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
				// Returning false tells the preference framework not to store the value itself,
				// since it was already committed above; the summary is not updated here.
				return false;
			}
		});
        
        Preference  moviesPref = findPreference("pref_key_movie_rating");
        // Each rating entry gets a summary only if the loaded resource defines it.
        if(moviesPref != null){
        	moviesPref.setSummary(SodApiClient.customer.movieRating);
        }
        
        Preference  tvPref = findPreference("pref_key_tv_rating");
        if(tvPref != null){
        	tvPref.setSummary(SodApiClient.customer.tvRating);
        }
        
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
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuHelper.updateSignInItem(menu);
        return true;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().startSession(this); 
    }
}

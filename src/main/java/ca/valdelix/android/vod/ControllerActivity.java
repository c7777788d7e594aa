/*
 * Builds the main screen as three action-bar tabs (movies, TV, subscriptions), each of which hands
 * its fragment class and tag to a FragmentTabListener. It picks the logo from whether the shared
 * customer is direct. The selected tab index is written to the saved state under "tab" in
 * onSaveInstanceState and read back in onCreate, so a recreated activity reopens the same tab.
 */
package ca.valdelix.android.vod;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import ca.valdelix.android.vod.fragment.MovieFragment;
import ca.valdelix.android.vod.fragment.SubscriptionFragment;
import ca.valdelix.android.vod.fragment.TvFragment;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.helper.FragmentTabListener;

public class ControllerActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Reads the static customer session, so that session must already be filled in when this
        // activity starts; OAuthLoginActivity opens this screen after a sign-in succeeds or a
        // stored one is found.
        if (SodApiClient.customer.isDirect()) {
            actionBar.setLogo(R.drawable.shawdirect);
        } else {
            actionBar.setLogo(R.drawable.shaw);
        }

        ActionBar.Tab moviesTab = actionBar.newTab().setText(R.string.movies).
                setTabListener(new FragmentTabListener<>(this, "movies", MovieFragment.class));
        actionBar.addTab(moviesTab);

        ActionBar.Tab tvTab = actionBar.newTab().setText(R.string.tv).
                setTabListener(new FragmentTabListener<>(this, "tv", TvFragment.class));
        actionBar.addTab(tvTab);

        ActionBar.Tab subscriptionsTab = actionBar.newTab().setText(R.string.subscriptions).
                setTabListener(new FragmentTabListener<>(this, "subscriptions", SubscriptionFragment.class));
        actionBar.addTab(subscriptionsTab);

        // Restoring has to come after all three tabs are added, because the index addresses them
        // in insertion order: 0 is movies, 1 is TV and 2 is subscriptions. A missing key falls
        // back to 0.
        if (savedInstanceState != null){
           int restoredTabIndex =  savedInstanceState.getInt("tab",0);
            actionBar.setSelectedNavigationItem(restoredTabIndex);
        }


        android.util.Log.d("ControllerActivity","Calling Controller onCreate");
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_screen_menu, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pairs with the read in onCreate, so the key "tab" must match on both sides.
        outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
    }
}

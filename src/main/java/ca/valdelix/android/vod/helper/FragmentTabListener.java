/*
 * Ties an ActionBar tab to a fragment class. Selecting the tab creates the fragment with the
 * stored arguments and adds it to the activity's content area under the tag. Unselecting removes
 * it and forgets it, so each later selection builds a fresh instance. The constructor removes any
 * attached fragment already registered under the tag, so a recreated activity does not show it
 * twice.
 */
package ca.valdelix.android.vod.helper;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import ca.valdelix.android.vod.fragment.MovieFragment;
import ca.valdelix.android.vod.fragment.SubscriptionFragment;
import ca.valdelix.android.vod.fragment.TvFragment;

public class FragmentTabListener<T extends Fragment> implements
		ActionBar.TabListener {
	private Fragment fragment;
	private final Activity host;
	private final String tag;
	private final Class<T> fragmentClass;
	private final Bundle args;
	
	public FragmentTabListener(Activity activity, String tag, Class<T> clazz) {
		this(activity, tag, clazz, null);
	}
	
	public FragmentTabListener(Activity activity, String tag, Class<T> clazz,
			Bundle args) {
		host = activity;
		this.tag = tag;
		fragmentClass = clazz;
		this.args = args;
		fragment = host.getFragmentManager().findFragmentByTag(this.tag);
		// A fragment left attached under this tag, such as one restored after recreation, is
		// removed so the tab adds its own.
		if (fragment != null && !fragment.isDetached()) {
			FragmentTransaction ft = host.getFragmentManager()
					.beginTransaction();
			ft.remove(fragment);
			fragment = null;
			ft.commit();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Null after construction or an unselect, so a new instance is made and its creation
		// logged for the three known tab classes.
		if (fragment == null) {
			if (fragmentClass.equals(MovieFragment.class))
				Analytics.getInstance().trackVodEvent("MovieTab");
			else if (fragmentClass.equals(TvFragment.class)) {
				Analytics.getInstance().trackVodEvent("TvTab");				
			}else if (fragmentClass.equals(SubscriptionFragment.class)) {			
				Analytics.getInstance().trackVodEvent("SubscriptionTab");
			}
			fragment = Fragment.instantiate(host, fragmentClass.getName(), args);
			// Adds into android.R.id.content, the activity's root content view.
			ft.add(android.R.id.content, fragment, tag);
		} else {
			// Reuses a fragment this listener still holds instead of creating another.
			ft.attach(fragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (fragment != null) {
			ft.remove(fragment);
			fragment = null;
		}
	}
}

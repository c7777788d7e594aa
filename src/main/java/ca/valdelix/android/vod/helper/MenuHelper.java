/*
 * Static helpers for the options menu. updateSignInItem relabels the sign-in item as sign out when
 * the menu contains it. handleMenuItem maps a selected item id to an action and returns whether it
 * was handled, so callers can fall back to default handling. Most entries open a screen. When the
 * calling activity is already that screen, it is finished without an exit animation and started
 * again, so the screen reloads rather than stacking a duplicate.
 */
package ca.valdelix.android.vod.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ca.valdelix.android.vod.HelpActivity;
import ca.valdelix.android.vod.LogOutActivity;
import ca.valdelix.android.vod.MulticulturalActivity;
import ca.valdelix.android.vod.OrdersActivity;
import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.SearchActivity;
import ca.valdelix.android.vod.SettingActivity;
import ca.valdelix.android.vod.WishListActivity;

public class MenuHelper {
	private static void showToast(Activity activity, int id) {
		Toast toast = Toast.makeText(activity, id, Toast.LENGTH_LONG);
		// Skips showing if makeText returned null.
		if (toast != null) {
			toast.show();
		}
	}

	public static void updateSignInItem(Menu menu) {
		MenuItem item = menu.findItem(R.id.signin_out);
		if (item != null) {
			item.setTitle(R.string.menu_signout);
		}
	}

	/**
	 * Handles intents for the option menu.
	 * 
	 * @param id
	 *            The menu item id.
	 * @param activity
	 *            The calling activity.
	 * @return Whether the menu item was handled or not
	 */
	public static boolean handleMenuItem(int id, Activity activity) {
		// Stays true for every recognised id unless the feedback intent finds no handler.
		boolean handled = true;
		switch (id) {
		// The action bar home button simply closes the current screen.
		case android.R.id.home:
			activity.finish();
			break;
		case R.id.wishListMenu:
			// Class names are compared case-insensitively against the running activity's
			// component.
			if (activity.getComponentName().getClassName()
					.equalsIgnoreCase(WishListActivity.class.getName())) {
				activity.finish();
				// A zero transition suppresses the animation, so the restart looks like an
				// in-place reload.
				activity.overridePendingTransition(0, 0);
			}
			activity.startActivity(new Intent(activity, WishListActivity.class));
			break;
		case R.id.ordersMenu:
			if (activity.getComponentName().getClassName()
					.equalsIgnoreCase(OrdersActivity.class.getName())) {
				activity.finish();
				activity.overridePendingTransition(0, 0);
			}
			activity.startActivity(new Intent(activity, OrdersActivity.class));
			break;
		case R.id.multiculturalMenu:
			if (activity.getComponentName().getClassName()
					.equalsIgnoreCase(MulticulturalActivity.class.getName())) {
				activity.finish();
				activity.overridePendingTransition(0, 0);
			}
			activity.startActivity(new Intent(activity,
					MulticulturalActivity.class));
			break;
		case R.id.helpMenu:
			if (activity.getComponentName().getClassName()
					.equalsIgnoreCase(HelpActivity.class.getName())) {
				activity.finish();
				activity.overridePendingTransition(0, 0);
			}
			activity.startActivity(new Intent(activity, HelpActivity.class));
			break;
		case R.id.feedbackMenu:
			Analytics.getInstance().trackVodEvent("Send Feedback");
			// Builds a send intent addressed to the feedback email with a preset subject.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			try {
				intent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] {activity.getString(R.string.feedback_email)});
				intent.putExtra(Intent.EXTRA_SUBJECT,
						activity.getString(R.string.feedback_subject));
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app can handle the intent, so the user is told and the item is reported
				// unhandled.
				showToast(activity, R.string.no_email_client_message);
				handled = false;
			}			
			break;
		case R.id.settingsMenu:
			if (activity.getComponentName().getClassName()
					.equalsIgnoreCase(SettingActivity.class.getName())) {
				activity.finish();
				activity.overridePendingTransition(0, 0);
			}
			activity.startActivity(new Intent(activity, SettingActivity.class));
			break;
		case R.id.signin_out:
			// Opens the log-out screen and closes the current one.
			activity.startActivity(new Intent(activity, LogOutActivity.class));
			activity.finish();
			break;
		case R.id.searchMenu:
			Analytics.getInstance().trackVodEvent("event21");
			activity.startActivity(new Intent(activity, SearchActivity.class));
			break;		
		default:
			// Unknown ids return false so the caller can pass them to the framework.
			handled = false;
			break;
		}
		return handled;
	}
}

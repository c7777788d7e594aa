/*
 * Pairs a content asset, built from the "Asset" JSON through ContentFactory, with the moment the
 * rental expires, and reports the time left as days, hours, minutes and seconds.
 */
package ca.valdelix.android.vod.subscription.content;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import ca.valdelix.android.vod.helper.Expiry;

public class Rental {

	private Content asset;

	private Date expiresAt;

	public Rental(JSONObject json) {
		if (json != null) {

			try {
				// The pattern carries no time zone, so "Expires" is read in the default zone; a
				// missing key gives an empty string, the parse fails and expiresAt stays null.
				expiresAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(json.optString("Expires"));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			JSONObject asset_json = json.optJSONObject("Asset");
			asset = new ContentFactory(asset_json).create();
		}
	}

	public Content getAsset() {
		return asset;
	}

	/**
	 * 
	 * @param now
	 *            the moment to measure from
	 * @return time left until the rental expires, or null if no expiry date
	 *         is known
	 */
	public Expiry getTimeRemaining(Date now) {
		Expiry expiry = null;

		if (expiresAt != null) {
			// Example: 90061 seconds left gives 1 day, 1 hour, 1 minute and 1 second. After expiry
			// every part is zero or negative because % keeps the sign, so -61 seconds gives 0
			// days, 0 hours, -1 minute and -1 second.
			long difference = (expiresAt.getTime() - now.getTime()) / 1000; // seconds

			long seconds = (long) (difference % 60);
			difference /= 60;
			long minutes = (long) (difference % 60);
			difference /= 60;
			long hours = (long) (difference % 24);
			difference /= 24;
			long days = difference;

			expiry = new Expiry(days, hours, minutes, seconds);
		}

		return expiry;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Rental rental = (Rental) o;

		return !(asset != null ? !asset.equals(rental.asset) : rental.asset != null)
				&& !(expiresAt != null ? !expiresAt.equals(rental.expiresAt) : rental.expiresAt != null);

	}

	@Override
	public int hashCode() {
		int result = asset != null ? asset.hashCode() : 0;
		result = 31 * result + (expiresAt != null ? expiresAt.hashCode() : 0);
		return result;
	}
}

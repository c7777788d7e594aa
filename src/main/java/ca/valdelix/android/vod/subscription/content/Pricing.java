/*
 * Parses a pricing JSON object into at most two offers, stored under "sd" and "hd", each pairing
 * one license name with a price. Lookups by type then return the stored price or license, or -1 or
 * an empty string when no offer was stored for that type.
 */
package ca.valdelix.android.vod.subscription.content;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Pricing {

	private HashMap<String, Offer> offers = new HashMap<String, Offer>();

	public class Offer {
		private String license;
		private double price;

		public Offer(String license, double price) {
			this.license = license;
			this.price = price;
		}

		public String getLicense() {
			return license;
		}

		public double getPrice() {
			return price;
		}
	}

	public Pricing() {
	}

	/**
	 * "pricing":
	 * "{\"sd\":{\"price\":2.99,\"licenses\":{\"30-hd-movie-web-download\":\"30-hd-movie-web-download\"}},\"hd\":{\"price\":2.99,\"licenses\":{\"30-hd-movie-web-download\":\"30-hd-movie-web-download\"}}}"
	 * 
	 * @param json
	 *            the pricing JSON object, may be null
	 */
	public Pricing(JSONObject json) {
		this();

		try {
			if (json != null) {
				JSONObject sd = json.optJSONObject("sd");
				if (sd != null) {
					// getJSONObject and getDouble throw when "licenses" or "price" is missing, and
					// the catch below then ends parsing, so a failure in the sd block also skips
					// hd.
					JSONObject licenses = sd.getJSONObject("licenses");
					String license = "";
					// Only key names are used: with licenses {"a":..,"b":..} the offer keeps
					// whichever key the iterator returns last, and an empty licenses object keeps
					// the empty string.
					Iterator<String> keys = licenses.keys();
					// there may be more than one license, we will only remember
					// the last one
					while (keys.hasNext()) {
						license = keys.next();
					}
					double price = sd.getDouble("price");
					Offer offer = new Offer(license, price);
					offers.put("sd", offer);
				}

				JSONObject hd = json.optJSONObject("hd");
				if (hd != null) {
					JSONObject licenses = hd.getJSONObject("licenses");
					String license = "";
					Iterator<String> keys = licenses.keys();
					// there may be more than one license, we will only remember
					// the last one
					while (keys.hasNext()) {
						license = keys.next();
					}
					double price = hd.getDouble("price");
					Offer offer = new Offer(license, price);
					offers.put("hd", offer);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public double getPrice(String type) {
		Offer offer = offers.get(type);
		// -1 marks a type with no stored offer, including any key other than "sd" or "hd".
		return offer != null ? offer.getPrice() : -1;
	}

	public String getLicense(String type) {
		Offer offer = offers.get(type);
		return offer != null ? offer.getLicense() : "";
	}
}

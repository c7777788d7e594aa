package ca.valdelix.android.vod.subscription.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Availability implements Parcelable {

	public static final Parcelable.Creator<Availability> CREATOR = new Parcelable.Creator<Availability>() {
		@Override
		public Availability createFromParcel(Parcel in) {
			return new Availability(in);
		}

		@Override
		public Availability[] newArray(int size) {
			return new Availability[size];
		}
	};

	private String name;

	private String availableDate;

	private String expiryDate;

	/**
	 * Read order must match writeToParcel: name, available date, expiry date.
	 */
	private Availability(Parcel in) {
		name = in.readString();
		availableDate = in.readString();
		expiryDate = in.readString();
	}

	/**
	 * Create Availability from its JSON object, reading the name and the
	 * available and expiry dates (yyyy-MM-dd).
	 * 
	 * @param json
	 *            the availability JSON object, may be null
	 */
	public Availability(JSONObject json) {
		if (json != null) {
			// optString gives "" for missing keys, so the dates are empty strings rather than null
			// whenever json is present.
			this.name = json.optString("name");
			this.availableDate = json.optString("date_available");
			this.expiryDate = json.optString("date_expiry");
		}
	}

	/**
	 * Dates are stored as text and parsed on each call. A missing or empty string, or unparseable
	 * text, yields null. The result is midnight at the start of that day in the default time zone.
	 * Trailing text after a valid yyyy-MM-dd prefix is ignored.
	 */
	private Date parseDate(String d) {
		Date date = null;
		if (d != null && d.length() > 0) {
			try {
				// SimpleDateFormat is not thread-safe, and a fresh instance per call avoids
				// sharing one.
				date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(d);
			} catch (ParseException e) {
				// an unparseable date yields null
			}
		}
		return date;
	}

	public Date getAvailableDate() {
		return parseDate(availableDate);
	}

	/**
	 * compare time of "now" against available date
	 * 
	 * @param now
	 * @return true if now is on or after the available date; the expiry date
	 *         is not checked
	 */
	public boolean isAvailableOn(Date now) {
		boolean isAvailable = false;
		Date available = getAvailableDate();
		System.out.println("now=" + now);
		System.out.println("available=" + available);
		// The available date parses to midnight, so any moment on that day counts as available. A
		// missing or unparseable date always gives false. now must not be null.
		if (available != null && now.compareTo(available) >= 0) {
			isAvailable = true;
		}
		return isAvailable;
	}

	public Date getExpiryDate() {
		return parseDate(expiryDate);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Availability that = (Availability) o;

		// The raw strings are compared, so two spellings of the same date are not equal.
		return !(name != null ? !name.equals(that.name) : that.name != null)
				&& !(availableDate != null ? !availableDate.equals(that.availableDate) : that.availableDate != null)
				&& !(expiryDate != null ? !expiryDate.equals(that.expiryDate) : that.expiryDate != null);

	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (availableDate != null ? availableDate.hashCode() : 0);
		result = 31 * result + (expiryDate != null ? expiryDate.hashCode() : 0);
		return result;
	}

	/**
	 * This order is the one the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(availableDate);
		out.writeString(expiryDate);
	}
}

/*
 * Binds Rental entries to order_wish_list_item rows showing the rented asset's name, its image and
 * how long the rental has left. On each bind, getView measures the time left against the current
 * clock and picks a singular-hour, plural-hours or minutes-only format string. The text turns red
 * when fewer than three hours remain. Rows are recycled through an OrderViewHolder stored in the
 * view tag.
 */
package ca.valdelix.android.vod.adapter;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.helper.Expiry;
import ca.valdelix.android.vod.subscription.content.Content;
import ca.valdelix.android.vod.subscription.content.Rental;

import java.util.ArrayList;
import java.util.Date;

public class OrderAdapter extends ArrayAdapter<Rental> {

	/**
	 * The constructor's context is kept to look up the dark grey colour for expiries that are not
	 * close.
	 */
	private Context context;
	private LayoutInflater inflater;

	public OrderAdapter(Context context, ArrayList<Rental> rentals) {
		super(context, R.layout.order_wish_list_item, rentals);
		this.context = context;
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Rental rental = null;
		try {
			rental = getItem(position);
		} catch(Exception e) {
			Log.e("OrderAdapter", "Error in getView, position is " + position, e);
		}

		OrderViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.order_wish_list_item, null);
			holder = new OrderViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.expires = (TextView)convertView.findViewById(R.id.expires);
			convertView.setTag(holder);
		} else {
			holder = (OrderViewHolder)convertView.getTag();
		}

		Content asset = rental.getAsset();
		holder.title.setText(asset.getName());

		// The time left is computed from new Date() on every bind, so the text shows the time when
		// the row was last drawn rather than a live countdown. A null result skips setting the
		// expiry text and colour.
		Expiry expiry = rental.getTimeRemaining(new Date());
		if(expiry != null) {
			String value;
			// Exactly one hour uses the singular string with hours and minutes, e.g. 1h 20m. Two
			// or more hours use the plural string. Under an hour only the minutes are formatted,
			// e.g. 0h 45m passes just 45.
			if(expiry.getHours() == 1) {
				value = String.format(convertView.getContext().getResources().getString(R.string.order_expires_in_hour), expiry.getHours(), expiry.getMinutes());
			} else if(expiry.getHours() > 1) {
				value = String.format(convertView.getContext().getResources().getString(R.string.order_expires_in_hours), expiry.getHours(), expiry.getMinutes());
			} else {
				value = String.format(convertView.getContext().getResources().getString(R.string.order_expires_in_minutes), expiry.getMinutes());
			}

			holder.expires.setText(value);
			// highlight rentals that are about to expire
			if(expiry.getHours() < 3) {
				holder.expires.setTextColor(Color.RED);
			} else {
				holder.expires.setTextColor(context.getResources().getColor(R.color.darkGrey));
			}
		}

		// The rental's asset image is loaded from its path with no width suffix.
		Picasso.with(getContext()).load(asset.getPath()).into(holder.icon);

		return convertView;
	}

	/**
	 * Caches the title, image and expiry views of one rental row.
	 */
	public static class OrderViewHolder {
		public TextView title;
		public ImageView icon;
		public TextView expires;
	}
}

/*
 * Binds Content items to asset_list_item rows, reusing rows through a view holder kept in each
 * row's tag. getView inflates a row only when no recycled view is passed, caches its child views,
 * then fills the title, image, synopsis, rating code and star bar for the item at the given
 * position. Child views that the inflated row lacks come back null from their lookups and are
 * skipped. Which image width is requested depends on whether a description view is present.
 */
package ca.valdelix.android.vod.adapter;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.subscription.content.Content;
import ca.valdelix.android.vod.ui.VodRatingBar;

import java.util.ArrayList;

public class AssetAdapter extends ArrayAdapter<Content> {

	private LayoutInflater inflater;

	/**
	 * The base class gets the same row layout that getView inflates, and the inflater is fetched
	 * once here and reused for every new row.
	 */
	public AssetAdapter(Context context, ArrayList<Content> assets) {
		super(context, R.layout.asset_list_item, assets);
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Content asset = null;
		try {
			asset = getItem(position);
		} catch(Exception e) {
			Log.e("AssetAdapter", "Error in getView, position is " + position, e);
		}

		AssetViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its lookups
		// are cached in a new holder. Otherwise the holder stored in the tag by an earlier call is
		// reused, which saves repeating the findViewById calls.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.asset_list_item, null);
			holder = new AssetViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.description = (TextView)convertView.findViewById(R.id.description);
			holder.rating = (TextView)convertView.findViewById(R.id.rating);
			holder.customStars = (VodRatingBar)convertView.findViewById(R.id.custom_stars);
			convertView.setTag(holder);
		} else {
			holder = (AssetViewHolder)convertView.getTag();
		}

		holder.title.setText(asset.getName());
		// Clears a recycled row's image; a null path leaves it empty.
		Picasso.with(getContext()).load((String) null).into(holder.icon);
		// layouts with a description show a smaller image
		if(holder.description != null) {
			holder.description.setText(asset.getSynopsis());
			if(asset.getPath() != null) {
				// A width suffix is appended to the path, e.g. "/img" becomes "/img/width:75".
				Picasso.with(getContext()).load(asset.getPath() + "/width:75").into(holder.icon);
			}
		} else {
			// Without a description the row shows the larger image, e.g. "/img" is requested as
			// "/img/width:145".
			if(asset.getPath() != null) {
				Picasso.with(getContext()).load(asset.getPath() + "/width:145").into(holder.icon);
			}
		}
		if(holder.rating != null) {
			holder.rating.setText(asset.getRatingCode());
		}
		if(holder.customStars != null) {
			// The aggregate star value is cast to float for the bar, and the bar is made visible
			// whenever the row contains one.
			holder.customStars.setRating((float)asset.getAggregateRating().getStars());
			holder.customStars.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Holds one row's child views, and a field stays null when the inflated row has no view with
	 * that id.
	 */
	public static class AssetViewHolder {
		public TextView title;
		public TextView description;
		public TextView rating;
		public ImageView icon;
		public VodRatingBar customStars;
	}
}

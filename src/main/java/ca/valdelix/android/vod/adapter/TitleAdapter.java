/*
 * Lists GenreCategory titles in rows of a caller-chosen layout that must contain a title view.
 * Rows are recycled through a TitleViewHolder kept in the view tag. The constructor stores the
 * resource id so that getView inflates the same layout the base class was given.
 */
package ca.valdelix.android.vod.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.model.GenreCategory;

import java.util.List;

public class TitleAdapter extends ArrayAdapter<GenreCategory> {

	private LayoutInflater inflater;
	private int layoutResId;

	public TitleAdapter(Context context, int resource, List<GenreCategory> categories) {
		super(context, resource, categories);
		this.layoutResId = resource;
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GenreCategory category = null;
		try {
			category = getItem(position);
		} catch(Exception e) {
			Log.e("AssetAdapter", "Error in getView, position is " + position, e);
		}

		TitleViewHolder holder;
		// A new row is inflated only when nothing is recycled, and its holder saves the title
		// lookup for later binds.
		if(convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
			holder = new TitleViewHolder();

			holder.title = (TextView)convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (TitleViewHolder)convertView.getTag();
		}
		// The title is set on every bind, so a recycled row never keeps the previous category's
		// title.
		holder.title.setText(category.getTitle());

		return convertView;
	}

	/**
	 * Caches the single title view of a row.
	 */
	public static class TitleViewHolder {
		public TextView title;
	}
}

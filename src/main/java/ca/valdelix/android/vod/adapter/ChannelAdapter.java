/*
 * Shows TvSection channels as rows of a caller-chosen layout, each with a title and an image that
 * Picasso loads from the channel's image url. getView inflates a row only when none is recycled,
 * and it caches the two child views in a ChannelViewHolder stored as the row's tag.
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
import ca.valdelix.android.vod.model.TvSection;

import java.util.ArrayList;

public class ChannelAdapter extends ArrayAdapter<TvSection> {

	private LayoutInflater inflater;
	private int layoutResId;

	public ChannelAdapter(Context context, int resource, ArrayList<TvSection> channels) {
		super(context, resource, channels);
		layoutResId = resource;
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TvSection channel = null;
		try {
			channel = getItem(position);
		} catch(Exception e) {
			Log.e("ChannelAdapter", "Error in getView, position is " + position, e);
		}

		ChannelViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
			holder = new ChannelViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ChannelViewHolder)convertView.getTag();
		}

		// Picasso cancels any earlier request aimed at the same ImageView, so a recycled row does
		// not end up showing the previous channel's image.
		Picasso.with(getContext()).load(channel.getImageUrl()).into(holder.icon);
		holder.title.setText(channel.getTitle());

		return convertView;
	}

	/**
	 * Caches the image and title views of one channel row.
	 */
	public static class ChannelViewHolder {
		public ImageView icon;
		public TextView title;
	}
}

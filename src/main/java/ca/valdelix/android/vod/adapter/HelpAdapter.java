/*
 * Lists Link items by name in simple_list_item_activated_1 rows, reusing recycled rows through a
 * HelpViewHolder kept in the view tag.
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
import ca.valdelix.android.vod.model.Link;

import java.util.List;

public class HelpAdapter extends ArrayAdapter<Link> {

	private LayoutInflater inflater;

	public HelpAdapter(Context context, List<Link> links) {
		super(context, R.layout.simple_list_item_activated_1, links);
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Link help = null;
		try {
			help = getItem(position);
		} catch(Exception e) {
			Log.e("HelpAdapter", "Error in getView, position is " + position, e);
		}

		HelpViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.simple_list_item_activated_1, null);
			holder = new HelpViewHolder();
			// The title comes from the platform id android.R.id.text1, not an app id. If the
			// layout has no view with that id, the field stays null and getView skips setting the
			// text.
			holder.title = (TextView)convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HelpViewHolder)convertView.getTag();
		}

		if(holder.title != null) {
			holder.title.setText(help.getName());
		}

		return convertView;
	}

	/**
	 * Caches the single text view of a help row.
	 */
	public static class HelpViewHolder {
		public TextView title;
	}
}

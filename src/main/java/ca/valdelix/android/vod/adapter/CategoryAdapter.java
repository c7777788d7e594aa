/*
 * Renders MovieSection categories as rows of a layout chosen by the caller. If the row has an icon
 * view, it is a plain entry showing the category's drawable. Otherwise it is a preview row: its
 * more icon gets a click listener, and if its asset list is empty an AssetRow load starts from the
 * fixed content base plus the category url and an optional sort key. A recycled row that last
 * showed another category is emptied first so that a fresh load runs for the new category.
 */
package ca.valdelix.android.vod.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.valdelix.android.vod.AssetListActivity;
import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.model.MovieSection;
import ca.valdelix.android.vod.ui.AssetRow;

import java.util.ArrayList;

public class CategoryAdapter extends ArrayAdapter<MovieSection> {

	private LayoutInflater inflater;
	private int layoutResId;

	/**
	 * The resource id is kept so that getView inflates the same layout the base class was given.
	 */
	public CategoryAdapter(Context context, int resource, ArrayList<MovieSection> titles) {
		super(context, resource, titles);
		layoutResId = resource;
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MovieSection category;
		try {
			category = getItem(position);
		} catch(Exception e) {
			Log.e("CategoryAdapter", "Error in getView, position is " + position, e);
			category = null;
		}

		CategoryViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
			holder = new CategoryViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.moreIcon = (ImageView)convertView.findViewById(R.id.moreIcon);
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
			holder.assetList = (ViewGroup)convertView.findViewById(R.id.asset_list);
			convertView.setTag(holder);
		} else {
			holder = (CategoryViewHolder)convertView.getTag();
			// A recycled row with a different title still holds the previous category's assets.
			// Removing them empties the list so the load below runs again, and the progress bar is
			// shown meanwhile. A row rebound to the same title keeps its children and is not
			// reloaded.
			if(!holder.title.getText().equals(category.getTitle()) && holder.assetList != null) {
				holder.assetList.removeAllViews();
				holder.progressBar.setVisibility(View.VISIBLE);
			}
		}

		holder.title.setText(category.getTitle());
		if(holder.icon != null) {
			// getDrawableId() is used directly as a drawable resource id.
			holder.icon.setImageResource(category.getDrawableId());
		} else {
			CategoryClickListener clickListener = new CategoryClickListener(category);
			holder.moreIcon.setOnClickListener(clickListener);
			// Only an empty list starts a load, so repeated binds of a loaded row do not fetch
			// again.
			if(holder.assetList.getChildCount() == 0) {
				String url = "https://vod.example/adapter/content";

				url += category.getUrl();
				// The sort is appended after the category url as an extra query parameter, e.g.
				// url "?genre=x" with sort key "date" gives the base plus
				// "?genre=x&sort=date+desc".
				if(category.getSortKey() != null) {
					url += "&sort="+ category.getSortKey() + "+desc";
				}

				// The same listener set on the more icon is handed to AssetRow together with the
				// row's list and progress bar.
				new AssetRow(convertView.getContext(), url, holder.assetList, holder.progressBar, clickListener).load();
			}
		}

		return convertView;
	}

	/**
	 * Captures the category when the row is bound, so a click opens the category the row showed at
	 * that moment even if the row is later recycled.
	 */
	private class CategoryClickListener implements View.OnClickListener {

		private MovieSection category;

		public CategoryClickListener(MovieSection category) {
			this.category = category;
		}

		@Override
		public void onClick(View view) {
			Intent openAssetsActivity = new Intent(view.getContext(), AssetListActivity.class);
			openAssetsActivity.putExtra("section", category);
			view.getContext().startActivity(openAssetsActivity);
		}

	}

	/**
	 * Holds a row's child views. icon is null in preview rows, and assetList, moreIcon and
	 * progressBar may be null in plain rows.
	 */
	public static class CategoryViewHolder {
		public TextView title;
		public ViewGroup assetList;
		public ImageView icon;
		public ImageView moreIcon;
		public ProgressBar progressBar;
	}
}

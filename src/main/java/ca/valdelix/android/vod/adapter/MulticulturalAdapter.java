/*
 * Renders MulticulturalSection entries as preview rows with a title, a more icon that opens
 * AssetListActivity for the section, and an asset list filled by AssetRow. When the list is empty,
 * getView builds the request from the fixed content base plus the section url. It also passes a
 * pre-filter that limits results to the customer's subscriptions plus "none". The filter reads the
 * shared static SodApiClient.customer each time a load starts. A recycled row showing a different
 * title is emptied first so that the new section's assets load.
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
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.helper.QueryEncoder;
import ca.valdelix.android.vod.model.MulticulturalSection;
import ca.valdelix.android.vod.ui.AssetRow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MulticulturalAdapter extends ArrayAdapter<MulticulturalSection> {

	private LayoutInflater inflater;
	private int layoutResId;

	/**
	 * The resource id is stored so that getView inflates the layout the base class was given.
	 */
	public MulticulturalAdapter(Context context, int resource, List<MulticulturalSection> sections) {
		super(context, resource, sections);
		this.layoutResId = resource;
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MulticulturalSection section;
		try {
			section = getItem(position);
		} catch(Exception e) {
			Log.e("MulticulturalAdapter", "Error in getView, position is " + position, e);
			section = null;
		}

		MulticulturalViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
			holder = new MulticulturalViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.moreIcon = (ImageView)convertView.findViewById(R.id.moreIcon);
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
			holder.assetList = (ViewGroup)convertView.findViewById(R.id.asset_list);
			convertView.setTag(holder);
		} else {
			holder = (MulticulturalViewHolder)convertView.getTag();
			// Comparing titles separates a row reused for another section from a rebind of the
			// same one. Only the former has its loaded assets removed and its progress bar shown
			// again.
			if(!holder.title.getText().equals(section.getTitle()) && holder.assetList != null) {
				holder.assetList.removeAllViews();
				holder.progressBar.setVisibility(View.VISIBLE);
			}
		}

		holder.title.setText(section.getTitle());

		// A row without an asset list shows only its title, and the more icon is wired only in
		// rows that have a list.
		if(holder.assetList != null) {
			MulticulturalClickListener clickListener = new MulticulturalClickListener(section);
			holder.moreIcon.setOnClickListener(clickListener);

			// A load starts only while the list is empty, so binding an already filled row does
			// not fetch again.
			if(holder.assetList.getChildCount() == 0) {
				String url = "https://vod.example/adapter/content";
				url += section.getUrl();

				// A fresh map is built for each load, and its single "subscription" entry is
				// handed to AssetRow along with the url.
				Map<String, String> preFilter = new HashMap<>();
				// The filter value is QueryEncoder.join of the app's subscriptions with ",",
				// followed by ",none".
				StringBuilder subscriptions = new StringBuilder(QueryEncoder.join(SodApiClient.customer.subscriptions, ","));
				subscriptions.append(",none");
				preFilter.put("subscription", subscriptions.toString());

				new AssetRow(convertView.getContext(), url, holder.assetList, holder.progressBar,
						clickListener, preFilter).load();
			}
		}

		return convertView;
	}

	/**
	 * Captures the section when the row is bound, so a click opens the section the row showed at
	 * that time.
	 */
	private class MulticulturalClickListener implements View.OnClickListener {

		private MulticulturalSection section;
		public MulticulturalClickListener(MulticulturalSection section) {
			this.section = section;
		}

		@Override
		public void onClick(View view) {
			Intent openAssetsActivity = new Intent(view.getContext(), AssetListActivity.class);
			openAssetsActivity.putExtra("section", section);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the view's context is not an
			// Activity. The other section listeners in these adapters do not set it.
			openAssetsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view.getContext().startActivity(openAssetsActivity);
		}

	}

	/**
	 * Holds a preview row's child views, and assetList is null in layouts that lack one.
	 */
	public static class MulticulturalViewHolder {
		public TextView title;
		public ImageView moreIcon;
		public ProgressBar progressBar;
		public ViewGroup assetList;
	}
}

/*
 * Builds the TV home screen from the channels the customer may watch, shown either in a ListView
 * with a banner header or in a grid, depending on the inflated layout. onCreateView finds the
 * optional banner, the progress bar and the list, and onActivityCreated attaches the
 * ChannelAdapter and the click listener. Each onResume reloads channels through VodAdapterGateway,
 * and onStop empties the list. A tap on a channel opens AssetListActivity for that TvSection, and
 * a tap on a banner asset opens AssetDetailActivity.
 */
package ca.valdelix.android.vod.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import ca.valdelix.android.vod.AssetDetailActivity;
import ca.valdelix.android.vod.AssetListActivity;
import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.adapter.ChannelAdapter;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.Asset;
import ca.valdelix.android.vod.model.BannerUrls;
import ca.valdelix.android.vod.model.TvSection;
import ca.valdelix.android.vod.ui.ExpandableHeightGridView;
import ca.valdelix.android.vod.ui.HeroBanner;

import java.util.ArrayList;
import java.util.List;

/**
 * fragment of Tv
 *  
 */
public class TvFragment extends BannerFragment
{

	/**
	 * Typed as AbsListView because the layout may supply either a ListView or a GridView under
	 * R.id.listing; onActivityCreated casts it to one or the other.
	 */
	private AbsListView listView;
	private ProgressBar progressBar;
	private ChannelAdapter adapter;
	private ArrayList<TvSection> channels = new ArrayList<TvSection>();

	private void loadChannels()
	{
		VodAdapterGateway.getChannels(SodApiClient.customer, new ApiCallback()
		{
			@Override
			public <T> void onList(List<T> items)
			{
				super.onList(items);
				channels.clear();
				for (int i = 0; i < items.size(); i++)
				{
					TvSection c = (TvSection) items.get(i);
					// A channel is kept when its service name is among the customer's subscription
					// values, or when it is "VOD" in any case, so VOD channels appear for every
					// customer.
					if (SodApiClient.customer.subscriptions.containsValue(c.getServiceName()) 
							|| c.getServiceName().equalsIgnoreCase("VOD"))
					{
						channels.add(c);
					}
				}

				onChannelsLoaded();
			}
		});

		// This call runs once getChannels returns, apart from the callback, so the progress bar is
		// hidden and the adapter refreshed with the list as it stands then. The callback runs
		// onChannelsLoaded again when the answer arrives.
		onChannelsLoaded();
	}

	private void onChannelsLoaded()
	{
		this.progressBar.setVisibility(View.GONE);
		// adapter stays null until onActivityCreated runs.
		if (this.adapter != null)
			this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onAssetSelected(Asset asset)
	{
		// A banner asset that is not found in the features logs as Spot #0.
		int spot = getFeatures().indexOf(asset);
		Analytics.getInstance().logMessage(25, "TV: Spot #" + (spot + 1));
		Analytics.getInstance().logMessage(27, "Advertisement: " + asset.getTitle());
		Intent intent = new Intent(getActivity(), AssetDetailActivity.class);
		intent.putExtra("fetchUrl", asset.getUri());
		getActivity().startActivity(intent);
	}

	@Override
	public String contentUrl() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		String preferredLanguage = sharedPreferences.getString("pref_language", "en");
		BannerUrls bannerUrls = new BannerUrls(preferredLanguage);
		return bannerUrls.getTvBannerUrl();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		adapter = new ChannelAdapter(getActivity(), R.layout.channel_item, channels);
		// Only the ListView form gets the banner as a header row, which takes no clicks; the grid
		// form has no header. The adapter is cleared before addHeaderView, as in MovieFragment.
		if (this.listView instanceof ListView)
		{
			((ListView) this.listView).setAdapter(null);
			((ListView) this.listView).addHeaderView(this.getBannerView(), null, false);
			((ListView) this.listView).setAdapter(adapter);
		}
		else
		{
			((GridView) this.listView).setAdapter(null);
			((GridView) this.listView).setAdapter(adapter);
		}

		this.listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Built along with the fragment, but it reads listView at click time, so the header offset
	 * follows whichever view onCreateView found.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long identifier)
		{
			// skip the banner header row
			if (listView instanceof ListView)
				position = position-1;
			Intent intent = new Intent(view.getContext(), AssetListActivity.class);
			// In the grid form the position is used as is, since the grid has no header row.
			intent.putExtra("section", channels.get(position));
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Analytics.getInstance().trackScreen("TV");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.banner_list_fragment, container, false);

        HeroBanner banner = (HeroBanner) view.findViewById(R.id.hero_banner_id);
		// The banner view is optional in the layout; setBanner runs only when it is present.
		if (banner != null)
		{
			setBanner(banner);
		}
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		listView = (AbsListView) view.findViewById(R.id.listing);
		// An ExpandableHeightGridView is switched to expanded mode; other list types are left as
		// they are.
		if (listView instanceof ExpandableHeightGridView)
		{
			((ExpandableHeightGridView) listView).setExpanded(true);
		}
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Channels are reloaded on every resume. Each answer replaces the list, so entries are not
		// duplicated.
		loadChannels();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		this.channels.clear();
	}
}

/*
 * Lists the subscriptions the current customer holds and opens AssetListActivity for the one the
 * user taps. Each onResume builds a fresh SubscriptionAdapter over the subscriptions list.
 * loadSubscriptions then asks VodAdapterGateway for all subscriptions and keeps only those found
 * in the customer's map. onStop empties the list again.
 */
package ca.valdelix.android.vod.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ca.valdelix.android.vod.AssetListActivity;
import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.adapter.SubscriptionAdapter;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.Session;
import ca.valdelix.android.vod.model.Subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * fragment of subscription
 *  
 */
public class SubscriptionFragment extends BaseFragment
{
	/**
	 * Holds the SodApiClient.customer reference as it was when this fragment was constructed.
	 */
	private Session customer = SodApiClient.customer;
	protected SubscriptionAdapter adapter;
	private ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
	private View rootView;

	private void loadSubscriptions()
	{
		View emptyListView = rootView.findViewById(R.id.empty_list_view);
		Log.d("SUB FRAG", "Building Sub List");

		// No request is made for a customer with no subscriptions; only the empty view is shown.
		if (customer.subscriptions.size() == 0)
		{
			Log.d("SUB FRAG", "Sub List Size empty");
			emptyListView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyListView.setVisibility(View.GONE);
			Log.d("SUB FRAG", "Sub List Size: " + customer.subscriptions.size());

			VodAdapterGateway.getSubscriptions(customer, new ApiCallback()
			{
				@Override
				public void onError(Throwable e, String message)
				{
					super.onError(e, message);
					// On error the list keeps whatever it already held, which is empty after
					// onStop or on the first resume.
					refreshAdapter();
				}

				@Override
				public <T> void onList(List<T> items)
				{
					super.onList(items);
					subscriptions.clear();

					for (int i = 0; i < items.size(); i++)
					{
						Subscription c = (Subscription) items.get(i);
						// Gateway names carry a SUB_ prefix that the customer's values lack, so
						// "SUB_ABC" is compared as "ABC"; only a leading prefix is removed.
						String sub = c.getName().replaceAll("^SUB_", "");
						if (customer.subscriptions.containsValue(sub))
							subscriptions.add(c);
					}

					refreshAdapter();
				}
			});
		}
	}

	private void refreshAdapter()
	{
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.subscription_tab, container, false);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Analytics.getInstance().trackScreen("Subscription");

		// The adapter is rebuilt on each resume, and each answer replaces the list, so a reload
		// never appends duplicates.
		this.adapter = new SubscriptionAdapter(getActivity(), R.layout.category_item, subscriptions);
		ListView listView = (ListView) rootView.findViewById(R.id.listing);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long identifier)
			{
				Intent intent = new Intent(getActivity(), AssetListActivity.class);
				// Positions map directly to list entries, since this list has no header row.
				intent.putExtra("section", subscriptions.get(position));
				startActivity(intent);
			}
		});

		loadSubscriptions();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		this.subscriptions.clear();
	}
}

package ca.valdelix.android.vod.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.adapter.HelpAdapter;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.model.Link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list fragment representing a list of Help topics. This fragment also
 * supports tablet devices by allowing list items to be given an 'activated'
 * state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class HelpListFragment extends ListFragment {

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(Link item);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks noOpCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Link item) {
		}
	};

	private List<Link> items = new ArrayList<Link>();

	private HelpAdapter adapter;
	private Callbacks callbacks = noOpCallbacks;
	private int activatedPosition = ListView.INVALID_POSITION;
	private ProgressBar progressBar;

	private void loadItems() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		final String lang = pref.getString("pref_language", "en");
		final String URL = (SodApiClient.customer.isDirect()) ? "https://vod.provider.example/data/ipad/help/direct/"
				: "https://vod.provider.example/data/ipad/help/";
		VodAdapterGateway.getHelpPages(URL + lang + "/index.json", new ApiCallback() {
			@Override
			public <T> void onList(List<T> list) {
				items.addAll((Collection<? extends Link>) list);
				refreshAdapter();
			}
			@Override
			public void onStart(){
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(activatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}
		activatedPosition = position;
	}

	private void refreshAdapter() {
		Log.d("ADAPTER", "TOTAL: " + items.size());
		adapter.notifyDataSetChanged();
	}

	public void setSelectionEnabled(boolean enabled) {
		getListView().setChoiceMode(
				enabled ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
		callbacks = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load items
		adapter = new HelpAdapter(getActivity(), items);
		setListAdapter(adapter);
		loadItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help_list, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = noOpCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
		callbacks.onItemSelected(items.get(position));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (activatedPosition != ListView.INVALID_POSITION) {
			outState.putInt("activated_position", activatedPosition);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey("activated_position")) {
			setActivatedPosition(savedInstanceState
					.getInt("activated_position"));
		}
	}
}

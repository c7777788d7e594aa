package ca.valdelix.android.vod;

import android.content.Intent;
import android.os.Bundle;

import ca.valdelix.android.vod.fragment.HelpDetailFragment;
import ca.valdelix.android.vod.fragment.HelpListFragment;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.Link;

/**
 * An activity representing a list of Items. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link HelpDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link HelpListFragment} and the item details
 * (if present) is a {@link HelpDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link HelpListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class HelpActivity extends BaseActivity
        implements HelpListFragment.Callbacks {

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean isTwoPane;

    /**
     * Callback method from {@link HelpListFragment.Callbacks}
     * indicating that the given item was selected.
     */
    @Override
    public void onItemSelected(Link aLink) {
        if (isTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // replacing the detail fragment using a fragment transaction.
            Bundle arguments = new Bundle();
            // Both branches pass the Link under "item_id", the same key HelpDetailActivity reads
            // from its intent and then puts in the fragment arguments.
            arguments.putParcelable("item_id", aLink);

            HelpDetailFragment fragment = new HelpDetailFragment();
            fragment.setArguments(arguments);

            // replace, not add, so the container holds only the most recently selected detail at a
            // time.
            getFragmentManager().beginTransaction()
                    .replace(R.id.help_detail_container, fragment)
                    .commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item.
            Intent detailIntent = new Intent(this, HelpDetailActivity.class);
            detailIntent.putExtra("item_id", aLink);
            startActivity(detailIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        actionBar.setDisplayHomeAsUpEnabled(true);

        Analytics.getInstance().trackEvent("Help", "Main Screen");
        setTitle(R.string.title_activity_help);

        // isTwoPane starts false, so selections open HelpDetailActivity unless this check finds
        // the container. The check has to follow setContentView, which picks the layout.
        if (findViewById(R.id.help_detail_container) != null) {
            // The detail container view is only present in two-pane
            // layouts. If this view is present, then the activity
            // should be in two-pane mode.
            isTwoPane = true;

            // In two-pane mode, list items should be selectable.
            ((HelpListFragment) getFragmentManager()
                    .findFragmentById(R.id.item_list))
                    .setSelectionEnabled(true);
        }
    }
}

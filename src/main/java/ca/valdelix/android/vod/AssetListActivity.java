/*
 * Lists the assets of one section passed in the intent. They appear in a single list fragment or,
 * when the section yields two or more tabs, in action bar tabs that each create their own list
 * fragment. Menu items open genre and sort/filter dialogs; the dialogs call back into this
 * activity, which forwards each choice to listFragment and reads the current values back from it.
 */
package ca.valdelix.android.vod;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ca.valdelix.android.vod.fragment.AssetListFragment;
import ca.valdelix.android.vod.fragment.GenreDialog;
import ca.valdelix.android.vod.fragment.SortFilterDialog;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.helper.FragmentTabListener;
import ca.valdelix.android.vod.helper.MenuHelper;
import ca.valdelix.android.vod.model.Catalog;
import ca.valdelix.android.vod.model.GenreCategory;
import ca.valdelix.android.vod.model.Section;
import ca.valdelix.android.vod.model.Subscription;

import java.util.LinkedHashMap;
import java.util.Map;

public class AssetListActivity extends BaseActivity {
    private Section section;
    private AssetListFragment listFragment;
    private boolean hasTabs = false;
    private DialogFragment filterDialog;
    private DialogFragment genreDialog;

    /**
     * Removes any dialog already shown under the genre tag, in the same transaction that shows a
     * fresh one, so a repeat tap replaces the old dialog instead of stacking a second; the back
     * stack entry lets back close it.
     */
    public void showGenreDialog() {
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        genreDialog = (DialogFragment) getFragmentManager().findFragmentByTag("genre");
        if (genreDialog != null) {
            transaction.remove(genreDialog);
        }
        transaction.addToBackStack(null);

        genreDialog = GenreDialog.newInstance();
        genreDialog.show(transaction, "genre");
    }

    public void applyFilter(GenreCategory category) {
        listFragment.setCategory(category);
        dismissGenreDialog();
    }

    /**
     * Passes the sort key, order and filter flag to the list fragment, then calls
     * dismissGenreDialog.
     */
    public void applyFilterValues(String sort, String order, boolean filter) {
        listFragment.applySort(sort, order, filter);
        dismissGenreDialog();
    }

    /**
     * Same replace-then-show pattern as showGenreDialog, under the dialog tag.
     */
    public void showFilterDialog() {
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        filterDialog = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
        if (filterDialog != null) {
            transaction.remove(filterDialog);
        }
        transaction.addToBackStack(null);

        filterDialog = SortFilterDialog.newInstance();
        filterDialog.show(transaction, "dialog");
    }

    public void dismissGenreDialog() {
        if (genreDialog != null) {
            genreDialog.dismiss();
        }
    }

    /**
     * These getters read the current state of listFragment, the fragment built in onCreate.
     */
    public GenreCategory getFilter() {
        return listFragment.getCategory();
    }

    public String getSortKey() {
        return listFragment.getSort();
    }

    public String getSortOrder() {
        return listFragment.getOrder();
    }

    public boolean hasFilter() {
        return listFragment.isHdOnly();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_list);

        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // The section extra is required; its title, label and URLs drive the rest of setup.
        section = (Section) bundle.getParcelable("section");

        listFragment = new AssetListFragment();

        Bundle args = new Bundle();
        args.putParcelable("section", section);

        setTitle(section.getTitle());
        Analytics.getInstance().trackScreen(section.getLabel());

        // Tabs come in the order of the put calls.
        Map<String, String> tabs = new LinkedHashMap<String, String>();

        // A subscription gets one tab per filter key, titled by getEnglishTitle. Other sections
        // get a movies tab if they have a default URL and a tv tab if they have an alternate URL.
        if (section instanceof Subscription) {
            Bundle filters = ((Subscription) section).getFilters();
            if (filters != null && filters.size() > 0) {
                for (String key : filters.keySet()) {
                    tabs.put(key, ((Subscription) section).getEnglishTitle(key));
                }
            }
        } else {
            if (section.getDefaultUrl() != null) {
                tabs.put("movies", getString(R.string.movies));
            }
            if (section.getAltUrl() != null) {
                tabs.put("tv", getString(R.string.tv));
            }
        }

        // One tab or none means no tab bar, and the single fragment gets the section args
        // directly. For example, a section with only a default URL yields one entry and lands
        // here, while one with both URLs yields two tabs.
        if (tabs.size() <= 1) {
            hasTabs = false;

            listFragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.asset_list_container, listFragment)
                    .commit();
        } else {
            hasTabs = true;

            ActionBar actionBar = getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // Every tab listener gets the same args bundle and uses the tab key as its fragment
            // tag.
            for (Map.Entry<String, String> entry : tabs.entrySet()) {
                final String tag = entry.getKey();
                String title = entry.getValue();
                actionBar.addTab(actionBar.newTab().setText(title)
                        .setTabListener(new FragmentTabListener<AssetListFragment>(this, tag,
                                AssetListFragment.class, args)));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Without tabs, the all-movies section, matched by comparing its title with the string
        // resource, gets its own menu and every other section gets the child menu; tabbed screens
        // get the base menu.
        if (!hasTabs) {
            if (section == null
                    || !section.getTitle().equals(getResources().getString(R.string.all_movies))) {
                inflater.inflate(R.menu.child_menu, menu);
            } else {
                inflater.inflate(R.menu.all_movies, menu);
            }
        } else {
            inflater.inflate(R.menu.base_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = true;
        final int menuItemId = menuItem.getItemId();

        // Genre and filter items open their dialogs; anything else is delegated, and the helper's
        // result decides whether the event counts as handled.
        switch (menuItemId) {
            case R.id.genreMenu:
                showGenreDialog();
                break;
            case R.id.filterMenu:
                showFilterDialog();
                break;
            default:
                consumed = MenuHelper.handleMenuItem(menuItemId, this);
                break;
        }

        return consumed;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Genres are loaded on resume only while the catalog's genre list is empty.
        if (Catalog.genres.size() == 0) {
            Catalog.loadGenres();
        }
    }
}

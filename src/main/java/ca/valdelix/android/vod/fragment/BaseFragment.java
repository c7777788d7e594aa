package ca.valdelix.android.vod.fragment;

import android.app.Fragment;

/**
 * Common base of the app's content fragments.
 */
public class BaseFragment extends Fragment {
}

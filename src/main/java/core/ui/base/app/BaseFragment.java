/*
 * Base fragment whose getHostActivity forwards to the support Fragment's getActivity, so its
 * result follows the fragment's attach state.
 */
package core.ui.base.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Common base of the SDK's fragments that work through their host activity.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The activity this fragment is attached to, or null while it is detached.
     */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }
}

/*
 * Helpers that act on views and activities and belong on the UI thread. showLoading and
 * hideLoading share loadingContainer and findLoading. Both therefore pick the same container for a
 * view, and the indicator is found again by its tag rather than through a held reference.
 * showFragment adds a back-stack entry, and the back click listener pops the top one.
 */
package com.norratia.android.ui.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratia.android.Norratia;

import app.util.CommonUtils;

/**
 * Small view helpers shared by the SDK screens: navigation between fragments, the centred loading
 * indicator, the header title and opening links.
 */
public final class ViewUtils {
    // Marks the indicator added by showLoading, so hideLoading removes only that view.
    private static final String LOADING_TAG = "norratia_loading_indicator";

    private ViewUtils() { }

    /**
     * Shows the fragment in the activity's rootViewContainer in place of the current one. The
     * step goes on the back stack, so back returns to the previous screen.
     */
    public static void showFragment(FragmentActivity activity, Fragment fragment) {
        // commit schedules the transaction to run later on the main thread, so the new fragment is
        // not yet attached when this method returns.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(CommonUtils.getResourceId("id", "rootViewContainer"), fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Adds a centred progress indicator to the view, or to its parent when the view cannot hold
     * one (a WebView, a list, or a plain view). A second call keeps the one already shown.
     */
    public static void showLoading(View view) {
        ViewGroup container = loadingContainer(view);
        // The tag check makes repeated calls add only one indicator. Two plain views under the
        // same parent share one container, so they also share one indicator, and hideLoading for
        // either view removes it.
        if (container == null || findLoading(container) != null) {
            return;
        }

        ProgressBar progress = new ProgressBar(container.getContext());
        progress.setIndeterminate(true);
        progress.setTag(LOADING_TAG);

        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Only FrameLayout and RelativeLayout get centring parameters. In any other container the
        // indicator is appended with that container's default parameters, for example after the
        // last child of a LinearLayout.
        if (container instanceof FrameLayout) {
            container.addView(progress, new FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER));
        } else if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wrap, wrap);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.addView(progress, params);
        } else {
            container.addView(progress);
        }
    }

    /**
     * Removes the indicator that showLoading added for the same view, if any.
     */
    public static void hideLoading(View view) {
        // Uses the same container rule as showLoading, so the view passed must be the one passed
        // there, or one with the same container.
        ViewGroup container = loadingContainer(view);
        if (container == null) {
            return;
        }

        View progress = findLoading(container);
        if (progress != null) {
            container.removeView(progress);
        }
    }

    /**
     * Puts the title into the header text view (id header_text) of a screen's root view.
     */
    public static void setHeaderTitle(View root, String title) {
        TextView headerText = (TextView) root.findViewById(CommonUtils.getResourceId("id", "header_text"));
        if (headerText != null) {
            headerText.setText(title);
            headerText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the url with whatever app handles it. A missing handler is only logged.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Norratia.NorratiaLog.logWarn("Unable to find an activity to view " + url + "!");
        }
    }

    /**
     * A click listener that goes back one screen in the clicked view's activity.
     */
    public static View.OnClickListener createBackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // Unwraps context wrappers, such as a themed wrapper around the activity, until a
                // FragmentActivity is reached or the chain ends.
                while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                }

                // A view whose context chain holds no FragmentActivity makes the click do nothing.
                if (context instanceof FragmentActivity) {
                    ((FragmentActivity) context).getSupportFragmentManager().popBackStack();
                }
            }
        };
    }

    private static ViewGroup loadingContainer(View view) {
        if (view == null) {
            return null;
        }
        // An AdapterView throws on addView, so such a view is covered through its parent instead,
        // and so is a WebView.
        if (view instanceof ViewGroup && !(view instanceof WebView) && !(view instanceof AdapterView)) {
            return (ViewGroup) view;
        }
        // Returns null for a view with no ViewGroup parent, such as one not yet attached; both
        // callers then do nothing.
        return (view.getParent() instanceof ViewGroup) ? (ViewGroup) view.getParent() : null;
    }

    private static View findLoading(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (LOADING_TAG.equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }
}

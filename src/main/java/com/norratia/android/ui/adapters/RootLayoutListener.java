/*
 * Listens to layout passes of a root view and toggles the tab bar's visibility based on the gap
 * between the root's height and the window's visible frame. The tab bar is found once, at
 * construction.
 */
package com.norratia.android.ui.adapters;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import app.util.CommonUtils;

/**
 * Hides the tab bar while the soft keyboard is up, and shows it again when the keyboard goes.
 * The keyboard counts as up when the window's visible frame is more than a quarter shorter than
 * the root view. The tab bar is the view holding the tabbar_back button.
 */
public final class RootLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private View rootView;
    private View tabBar;
    private Rect visibleFrame = new Rect();

    public RootLayoutListener(View rootView) {
        this.rootView = rootView;
        View backButton = rootView.findViewById(CommonUtils.getResourceId("id", "tabbar_back"));
        // The button's parent counts only when it is not the root itself, so hiding never removes
        // the whole root. With no button, tabBar stays null and every callback returns at once.
        if (backButton != null && backButton.getParent() != rootView) {
            tabBar = (View) backButton.getParent();
        }
    }

    @Override
    public final void onGlobalLayout() {
        if (tabBar == null) {
            return;
        }
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int rootHeight = rootView.getRootView().getHeight();
        // For example, a root height of 1920 and a visible frame 1000 tall give a gap of 920,
        // which is more than 480, so the bar is hidden; a gap of 100 keeps it shown.
        int visibility = rootHeight - visibleFrame.height() > rootHeight / 4 ? View.GONE : View.VISIBLE;
        // Only a change is applied, since each change triggers another layout pass.
        if (tabBar.getVisibility() != visibility) {
            tabBar.setVisibility(visibility);
        }
    }
}

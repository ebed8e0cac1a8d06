/*
 * Hosts a ReplayFragment inside a vertical LinearLayout built in code, handing the intent extras
 * to the fragment as its arguments. It also records whether the back button was pressed.
 */
package com.norratia.android.ui;

import android.support.v4.app.FragmentActivity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norratia.android.ui.fragments.PlayerFragment;
import com.norratia.android.ui.fragments.ReplayFragment;

public class ReplayActivity extends FragmentActivity {
	private PlayerFragment replayFragment;
	private boolean backPressed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout parentLayout = new LinearLayout(this);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		// A fixed id lets the fragment transaction, and later restoration, find the container.
		parentLayout.setId(1234321);
		parentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		setContentView(parentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// On recreation the fragment manager restores the fragment itself, so replayFragment stays
		// null on that path.
		if (savedInstanceState != null) {
			return;
		}
		
		Bundle params = getIntent().getExtras();
		replayFragment = new ReplayFragment();
		replayFragment.setArguments(params);

		getSupportFragmentManager().beginTransaction().add(parentLayout.getId(), replayFragment).commit();
	}
	
	/**
	 * Returns true only once onBackPressed has run.
	 */
	public boolean getBackPressed(){
		return backPressed;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		backPressed = true;
	}
}

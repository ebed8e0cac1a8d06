/*
 * Builds the window and first screen in onCreate, taking the title, search constraints, sort model
 * and orientation either from the saved bundle or from the intent extras. On a fresh start the
 * mode extra picks the screen. In video-only mode a VideoFetchTask runs, and when it calls back
 * onVideoComplete the detail fragment is added. onSaveInstanceState writes the same keys that the
 * restore path of onCreate reads back, along with the developer credentials.
 */
package com.norratia.android.ui;

import android.support.v4.app.FragmentActivity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.b.a.KC_e;
import com.b.a.KC_t;
import com.norratia.android.AnalyticsManager;
import com.norratia.android.Norratia;
import com.norratia.android.SettingsManager;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.fragments.SearchFragment;
import com.norratia.android.ui.fragments.TabbedFragment;
import com.norratia.android.ui.fragments.VideoDetailFragment;
import com.norratia.android.ui.tasks.VideoFetchTask;

import app.util.CommonUtils;

/**
 * Hosts the Norratia screens. The mode extra chooses the content: a single fetched video, a
 * metadata search, or the tabbed default.
 */
public class NorratiaActivity extends FragmentActivity implements VideoFetchTask.VideoFetchListener {
	/**
	 * Title, constraints and sort model are passed to SearchFragment and survive recreation
	 * through the saved bundle.
	 */
	private String					_title;
	private String					_constraints;
	private int						_sortModel;

	private int						_orientation;

	public static final int			DEFAULT_MODE			= 0;
	public static final int			WATCH_ONLY_MODE			= 1;
	public static final int         METADATA_MODE           = 2;
    public static final int         VIDEO_ONLY_MODE         = 3;

	/**
	 * Read only from the intent extras; after recreation it keeps its default of 0, DEFAULT_MODE,
	 * because the bundle does not store it.
	 */
	private int						_mode;

	private final static String		TAG						= "NorratiaActivity";

	/**
	 * Counts the setup steps reached, so the error log shows how far onCreate got; if
	 * setContentView throws, the log shows progress = 4, and if reading the bundle throws,
	 * progress = 0.
	 */
	private int						_progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			_progress = 0;
			super.onCreate(savedInstanceState);

			if (savedInstanceState != null) {
				// Reinstalls the developer key, secret and app name that onSaveInstanceState
				// copied out of SettingsManager.
				SettingsManager.setContext(this);

				Norratia.initKeyAndSecret(savedInstanceState.getString("dev_key"), savedInstanceState.getString("dev_secret"), savedInstanceState.getString("app_name"));

				_orientation = savedInstanceState.getInt("orientation", 0);

				_title = savedInstanceState.getString("title", "");
				_constraints = savedInstanceState.getString("constraints", "");
				_sortModel = savedInstanceState.getInt("sort_model");
			} else {
				_orientation = Norratia.getActivityOrientation();
				// On a fresh start the intent must carry extras; a missing mode falls back to
				// DEFAULT_MODE.
				_mode = this.getIntent().getExtras().getInt("mode", DEFAULT_MODE);
				_title = this.getIntent().getExtras().getString("title", "");
				_constraints = this.getIntent().getExtras().getString("constraints", "");
				_sortModel = this.getIntent().getExtras().getInt("sort_model");
			}

			_progress++;
			// Android requires window features to be requested before setContentView, so this step
			// has to stay ahead of it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			_progress++;
			setRequestedOrientation(_orientation);

			FontLoader.setDefaultFont("SANS_SERIF", "proximanova_light.otf");

			_progress++;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			_progress++;
			setContentView(CommonUtils.getResourceId("layout", "z_norratia_activity"));

			View baseView = findViewById(CommonUtils.getResourceId("id", "norratia_main"));

			// Video-only mode shows a gradient background until the fetch callback adds the detail
			// fragment.
			if (_mode == VIDEO_ONLY_MODE) {
                baseView.setBackgroundResource(CommonUtils.getResourceId("drawable", "norratia_background_gradient"));
                new VideoFetchTask(getIntent().getStringExtra("videoId"), this).execute();
			} else if (_mode == METADATA_MODE) {
                getSupportFragmentManager().beginTransaction().add(CommonUtils.getResourceId("id", "rootViewContainer"), new SearchFragment(_title, _constraints, _sortModel)).commit();
			} else if (savedInstanceState == null) {
                // A restored activity gets its screens back from the fragment manager.
                getSupportFragmentManager().beginTransaction().add(CommonUtils.getResourceId("id", "rootViewContainer"), new TabbedFragment()).commit();
			}

			// Only the restore path reports the view as appeared here.
			if (savedInstanceState != null) {
				Norratia.notifyViewDidAppear();
			}

			_progress++;
			AnalyticsManager.recordEvent(1);
		} catch (Exception e) {
			// Any failure during setup is logged with the progress count and closes the activity
			// instead of crashing it.
			Norratia.NorratiaLog.logErrorTagged(TAG, "There was an error in onCreate, progress = " + _progress);
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle data) {
		// These keys mirror the ones onCreate reads when savedInstanceState is non-null.
		data.putInt("orientation", _orientation);

		data.putString("dev_key", SettingsManager.getDeveloperKey());
		data.putString("dev_secret", SettingsManager.getDeveloperSecret());
		data.putString("app_name", SettingsManager.getApplicationName());

		data.putString("title", _title);
		data.putString("constraints", _constraints);
		data.putInt("sort_model", _sortModel);

		super.onSaveInstanceState(data);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		KC_e.KC_a.a(KC_t.a(getApplicationContext()));
		// Runs on every destroy, including the recreation that leads to the restore path of
		// onCreate.
		Norratia.notifyViewDidDisappear();
	}

    @Override
    public void onVideoComplete(VideoFetchTask task, VideoModel model) {
        // The fetched video goes into the same container that the search and tabbed screens use.
        getSupportFragmentManager().beginTransaction().add(CommonUtils.getResourceId("id", "rootViewContainer"), new VideoDetailFragment(model)).commit();
    }

    @Override
    public void onVideoError(VideoFetchTask task, StatusModel error) {
        // Fetch errors are ignored.
    }
}

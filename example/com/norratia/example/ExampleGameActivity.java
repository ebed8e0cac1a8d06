/*
 * Shows a column with a status line and four buttons, and sets the SDK up in onCreate before any
 * button can be pressed. Three buttons open SDK screens and the fourth opens the replay player.
 * The activity registers itself as the SDK's listener, and every callback ends in show, which
 * writes the last event into the status line. replay builds the model that the fourth button
 * serializes with Gson into the "serialized" extra of the ReplayActivity intent.
 */
package com.norratia.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaListener;
import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaSortModel;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;
import com.norratia.android.ui.ReplayActivity;

import java.io.File;
import java.util.Arrays;

/**
 * The host's part: a game's activity that starts the SDK the way a game does and opens its
 * screens from buttons. The key and secret are the example developer's.
 */
public class ExampleGameActivity extends Activity implements NorratiaListener {
    /**
     * ExampleRun builds the second button's label from this constant so it can find and press that
     * button.
     */
    public static final String VIDEO_ID = "v2";

    /**
     * Created in onCreate and afterwards written only through show, on the UI thread.
     */
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Example Game");
        Norratia.whitelistAll();
        Norratia.initActivity(this);
        Norratia.initKeyAndSecret("example-key", "example-secret", "Example Game");
        Norratia.addListener(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText("Ready");
        layout.addView(status);
        addButton(layout, "Watch videos", v -> Norratia.showWatchView());
        addButton(layout, "Watch video " + VIDEO_ID, v -> Norratia.showVideoWithVideoID(VIDEO_ID));
        // One metadata filter, tags equal to speedrun as a STRING, shown under the title Speedruns
        // and sorted by view count.
        addButton(layout, "Speedruns, most viewed", v -> Norratia.showVideosWithMetadata(
                Arrays.asList(new NorratiaMetadata("tags", "speedrun", "STRING")), "Speedruns", NorratiaSortModel.MOST_VIEWED));
        // Opens ReplayActivity directly rather than through the SDK, passing the replay model as
        // Gson JSON under "serialized".
        addButton(layout, "Watch my replay", v -> startActivity(new Intent(this, ReplayActivity.class)
                .putExtra("serialized", new Gson().toJson(replay()))));
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    /** The last recorded run: its video and the player's voice track, in the game's files. */
    public ReplayVideoPlayerIntentModel replay() {
        ReplayVideoPlayerIntentModel model = new ReplayVideoPlayerIntentModel();
        // Both paths sit in the app's private files directory, and ExampleRun registers these same
        // paths with Robolectric's media player.
        model.video_uri = new File(getFilesDir(), "replay.mp4").getPath();
        model.voice_uri = new File(getFilesDir(), "replay-voice.m4a").getPath();
        return model;
    }

    private void show(String event) {
        // runOnUiThread lets the SDK call back from any thread: on the UI thread the update runs
        // at once, and from other threads it is posted.
        runOnUiThread(() -> status.setText("Last SDK event: " + event));
    }

    @Override
    public void NorratiaViewDidAppear() {
        show("view appeared");
    }

    @Override
    public void NorratiaViewDidDisappear() {
        show("view closed");
    }

    @Override
    public void NorratiaViewDidNotAppear() {
        show("view did not appear");
    }

    @Override
    public void NorratiaIsEnabledChanged(boolean enabled) {
        show(enabled ? "enabled" : "disabled");
    }
}

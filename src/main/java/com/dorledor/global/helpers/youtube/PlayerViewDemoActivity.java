/*
 * Plays one YouTube video: onCreate sets the layout and starts initializing the player view with
 * the key constant, and the player library then calls back into this activity. On success the
 * video id is read from the intent and cued; on failure a toast shows the player error string.
 */
package com.dorledor.global.helpers.youtube;

import android.os.Bundle;
import android.widget.Toast;

import com.dorledor.global.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays the YouTube video of the "video_path" extra (video id, maybe followed by "&..." parameters).
 */
public class PlayerViewDemoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * YouTube Data API key of the app; put the real key here for the real player.
     */
    public static final String DEVELOPER_KEY = "YOUTUBE_DEVELOPER_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        // Initialization is asynchronous and ends in one of the two callbacks below;
        // YouTubeBaseActivity is what lets a YouTubePlayerView run in this activity.
        youTubeView.initialize(DEVELOPER_KEY, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // When the player restores its own state, for example after rotation, it already holds the
        // video, so cueing again is skipped.
        if (!wasRestored) {
            String videoId = getIntent().getStringExtra("video_path");
            // Keeps only the part before the first "&": "abc123&t=30" becomes "abc123". A missing
            // extra gives null and contains() throws.
            if (videoId.contains("&")) {
                videoId = videoId.substring(0, videoId.indexOf("&"));
            }
            // cueVideo shows the video ready to play but does not start it, unlike loadVideo.
            player.cueVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Toast.makeText(this, getString(R.string.error_player), Toast.LENGTH_LONG).show();
    }
}

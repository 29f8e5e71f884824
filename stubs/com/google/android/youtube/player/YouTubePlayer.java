// Stand-in for the YouTube Android Player API (a player): a player showing one video.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Loads the video's thumbnail; it plays when the user asks. */
    void cueVideo(String videoId);

    /** What gives out players (a YouTubePlayerView). */
    interface Provider {
    }

    /** Told how initialising a player ended. */
    interface OnInitializedListener {
        void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result);
    }
}

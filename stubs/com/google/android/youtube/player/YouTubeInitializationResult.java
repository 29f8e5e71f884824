// Stand-in for the YouTube Android Player API (a player): how initialising a player ended.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}

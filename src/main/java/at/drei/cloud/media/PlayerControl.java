package at.drei.cloud.media;

import com.google.android.exoplayer.ExoPlayer;

/**
 * Play, pause and seek of an ExoPlayer in whole milliseconds, for MediaController and
 * PlayerService. Before the duration is known, position and duration are 0 and a seek goes to 0.
 */
public class PlayerControl {

    private final ExoPlayer mExoPlayer;

    public PlayerControl(ExoPlayer exoPlayer) {
        mExoPlayer = exoPlayer;
    }

    /**
     * True while the player is set to play, also while it still prepares or buffers.
     */
    public boolean isPlaying() {
        return mExoPlayer.getPlayWhenReady();
    }

    public int getCurrentPosition() {
        return mExoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0
                : (int) mExoPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mExoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0
                : (int) mExoPlayer.getDuration();
    }

    public void start() {
        mExoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        mExoPlayer.setPlayWhenReady(false);
    }

    public void seekTo(int timeMillis) {
        long seekPosition = mExoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0
                : Math.min(Math.max(0, timeMillis), getDuration());
        mExoPlayer.seekTo(seekPosition);
    }
}

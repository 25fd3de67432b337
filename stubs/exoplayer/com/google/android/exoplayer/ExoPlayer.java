// Stand-in for ExoPlayer 1's com.google.android.exoplayer.ExoPlayer (only the members the app and its media classes call).
package com.google.android.exoplayer;

/**
 * Plays the media its renderers read. The stand-in decodes and renders nothing: it reads the
 * stream once through the renderers' sample source and then plays a clock over the estimated
 * duration (see {@link ExoPlayerImpl}).
 */
public interface ExoPlayer {

    /**
     * Creates players. Listener calls arrive on the thread that created the player, which must
     * have a Looper.
     */
    final class Factory {

        private Factory() {
        }

        /**
         * @param rendererCount number of renderer slots passed to {@link #prepare}; empty
         *                      (null) slots are allowed.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    /**
     * Receives the player's state changes and errors.
     */
    interface Listener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    /**
     * A target of {@link #sendMessage} and {@link #blockingSendMessage}.
     */
    interface ExoPlayerComponent {

        void handleMessage(int messageType, Object message);
    }

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /**
     * The duration before the media has been read.
     */
    long UNKNOWN_TIME = -1;

    void addListener(Listener listener);

    /**
     * Starts reading the media through the renderers' sample source. May be called again (after
     * an error, for example) with new renderers; a read still running is dropped.
     */
    void prepare(TrackRenderer... renderers);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    long getCurrentPosition();

    /**
     * @return the duration in ms, or {@link #UNKNOWN_TIME} until the media has been read.
     */
    long getDuration();

    /**
     * Delivers a message to a component on the player's thread, after the calls posted before it.
     */
    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    /**
     * Delivers a message to a component and returns once it has been handled.
     */
    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    void release();
}

// Stand-in for ExoPlayer 1's com.google.android.exoplayer.ExoPlaybackException.
package com.google.android.exoplayer;

/**
 * A playback failure; the cause says what failed (for example the data source's IOException).
 */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}

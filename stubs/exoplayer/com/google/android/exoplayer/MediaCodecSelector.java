// Stand-in for ExoPlayer 1's com.google.android.exoplayer.MediaCodecSelector (no codecs to select).
package com.google.android.exoplayer;

/**
 * Chooses decoders; the stand-in has none to choose.
 */
public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}

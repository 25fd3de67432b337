// Stand-in for ExoPlayer 1's com.google.android.exoplayer.SampleSource (the stand-in's own load contract, no samples).
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * The media a renderer reads. The stand-in extracts no samples: the player reads the whole stream
 * once, on its loading thread, to learn its size.
 */
public interface SampleSource {

    /**
     * Reads the whole stream and closes it again.
     *
     * @return the number of bytes read.
     * @throws IOException if the stream cannot be opened or read, or is not recognised.
     */
    long load() throws IOException;

    /**
     * Makes a running {@link #load()} stop after its current read. Any thread may call it.
     */
    void cancelLoad();
}

// Stand-in for ExoPlayer 1's com.google.android.exoplayer.upstream.DataSource.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

/**
 * Reads the data of a {@link DataSpec}.
 */
public interface DataSource {

    /**
     * Opens the source to read the data of the spec.
     *
     * @return the number of bytes that can be read, or C.LENGTH_UNBOUNDED if not known.
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * Reads up to readLength bytes into buffer at offset.
     *
     * @return the number of bytes read, or C.RESULT_END_OF_INPUT at the end of the data.
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /**
     * Closes the source. Also to be called after a failed open.
     */
    void close() throws IOException;
}

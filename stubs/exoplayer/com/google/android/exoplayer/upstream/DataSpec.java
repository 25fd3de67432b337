// Stand-in for ExoPlayer 1's com.google.android.exoplayer.upstream.DataSpec.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import com.google.android.exoplayer.C;

/**
 * The part of the data at a Uri to read.
 */
public final class DataSpec {

    public final Uri uri;

    /**
     * The offset of the first byte to read.
     */
    public final long position;

    /**
     * The number of bytes to read, or C.LENGTH_UNBOUNDED for all up to the end.
     */
    public final long length;

    /**
     * All the data at the Uri.
     */
    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNBOUNDED);
    }

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + position + ", " + length + "]";
    }
}

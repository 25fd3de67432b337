// Stand-in for ExoPlayer 1's com.google.android.exoplayer.C (the constants the data sources use).
package com.google.android.exoplayer;

public final class C {

    /**
     * A length that is not known, or a read with no end.
     */
    public static final long LENGTH_UNBOUNDED = -1;

    /**
     * Returned by a read at the end of the data.
     */
    public static final int RESULT_END_OF_INPUT = -1;

    private C() {
    }
}

// Stand-in for ExoPlayer 1's com.google.android.exoplayer.util.Assertions.
package com.google.android.exoplayer.util;

public final class Assertions {

    private Assertions() {
    }

    /**
     * Always checks, unlike ExoPlayer 1, which skips the check when
     * ExoPlayerLibraryInfo.ASSERTIONS_ENABLED is false.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}

// Stand-in for ExoPlayer 1's com.google.android.exoplayer.MediaCodecUtil (only its exception type).
package com.google.android.exoplayer;

import java.io.IOException;

public final class MediaCodecUtil {

    /**
     * The device's decoders could not be queried.
     */
    public static class DecoderQueryException extends IOException {
    }

    private MediaCodecUtil() {
    }
}

// Stand-in for ExoPlayer 1's com.google.android.exoplayer.MediaCodecTrackRenderer (no codecs).
package com.google.android.exoplayer;

/**
 * Base of the renderers that would decode with MediaCodec. The stand-in has no codecs, so it
 * reports no decoder events and never fails with a {@link DecoderInitializationException}.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /**
     * Decoder events (none in the stand-in).
     */
    public interface EventListener {
    }

    /**
     * A decoder could not be set up.
     */
    public static class DecoderInitializationException extends Exception {

        /**
         * The decoder that failed, or null if none was selected.
         */
        public final String decoderName;

        /**
         * Whether the media needed a secure decoder.
         */
        public final boolean secureDecoderRequired;

        public DecoderInitializationException(String decoderName, boolean secureDecoderRequired,
                                              Throwable cause) {
            super("Decoder init failed: " + decoderName, cause);
            this.decoderName = decoderName;
            this.secureDecoderRequired = secureDecoderRequired;
        }
    }

    protected MediaCodecTrackRenderer(SampleSource source) {
        super(source);
    }
}

// Stand-in for ExoPlayer 1's com.google.android.exoplayer.MediaCodecAudioTrackRenderer (plays no sound).
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * The audio track. The stand-in decodes and plays no sound.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    /**
     * Audio output events (none in the stand-in).
     */
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
    }

    /**
     * Only the sample source is used; the other arguments would tune decoding and output.
     */
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        DrmSessionManager drmSessionManager,
                                        boolean playClearSamplesWithoutKeys, Handler eventHandler,
                                        EventListener eventListener,
                                        AudioCapabilities audioCapabilities, int streamType) {
        super(source);
    }
}

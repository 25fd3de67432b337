// Stand-in for ExoPlayer 1's com.google.android.exoplayer.MediaCodecVideoTrackRenderer (keeps the surface, draws nothing).
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

/**
 * The video track. The stand-in decodes no frames: it keeps the surface it is given and draws
 * nothing on it, so it never learns a video size either.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    /**
     * Message type: the {@link Surface} to draw on, or null for none.
     */
    public static final int MSG_SET_SURFACE = 1;

    /**
     * Video events. The stand-in decodes nothing, so it never calls onVideoSizeChanged.
     */
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    private Surface mSurface;

    /**
     * Only the sample source is used; the other arguments would tune decoding and event delivery.
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source,
                                        MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode, long allowedJoiningTimeMs,
                                        Handler eventHandler, EventListener eventListener,
                                        int maxDroppedFrameCountToNotify) {
        super(source);
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            mSurface = (Surface) message;
        } else {
            super.handleMessage(messageType, message);
        }
    }
}

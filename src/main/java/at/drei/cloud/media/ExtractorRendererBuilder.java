package at.drei.cloud.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import at.drei.cloud.DreiCloudConstants;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Builds the renderers for streams that can be read using an extractor.
 */
public class ExtractorRendererBuilder {

    /**
     * Total buffer is 64 KiB × 256 segments = 16,777,216 bytes (16 MiB), passed to the sample
     * source below.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    /**
     * if usage of okhttp is not allowed
     */
    public static final long DO_NOT_CACHE = -2;
    /**
     * if the file has already been cached
     */
    public static final long IS_CACHED = -1;

    private final Context context;

    private final String userAgent;

    private final Uri uri;
    private DataSource source = null;
    /**
     * Either a real node id or one of the negative markers IS_CACHED or DO_NOT_CACHE.
     */
    private long nodeId;
    private DreiCloudConstants.FileType type;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri, DataSource source,
                                    long nodeId, DreiCloudConstants.FileType type) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.source = source;
        this.nodeId = nodeId;
        this.type = type;
    }

    /**
     * build render elements depending on the source file to
     * pass them to MyPlayer
     * @param player Target for render Elements
     */
    public void buildRenderers(MyPlayer player) {
        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        // Build the video and audio renderers.
        Handler mainHandler = player.getMainHandler();


        Log.d("RendererBuilder", "nodeId " + nodeId);
        // The same TrafficControl goes to the data source and to the player through onRenderers.
        TrafficControl tc = new TrafficControl(mainHandler, null);
        // A source passed to the constructor is used as given. A source chosen here is stored in
        // the field, so a later build reuses it.
        if (source == null) {
            // already cached files and files that may not be cached use the default source,
            // all others go through OkUriDataSource
            if (nodeId == IS_CACHED || nodeId == DO_NOT_CACHE) {
                source = new DefaultUriDataSource(context, tc, userAgent);
            } else {
                source = new OkUriDataSource(context, tc, userAgent, nodeId);
            }

        }
        ExtractorSampleSource sampleSource =
                new ExtractorSampleSource(uri, source, allocator, BUFFER_SEGMENT_SIZE *
                        BUFFER_SEGMENT_COUNT, mainHandler, player, 0);

        MediaCodecVideoTrackRenderer videoRenderer = null;

        // Audio files get no video renderer, so slot 0 stays null.
        if (type != DreiCloudConstants.FileType.AUDIO) {
            // 5000 is the allowed joining time in ms. 50 is the dropped-frame count at which the
            // player is notified.
            videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource,
                    MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                    mainHandler, player, 50);
        }

        // No DRM session manager is used. true lets clear samples play without keys.
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                MediaCodecSelector.DEFAULT, null, true, mainHandler, player,
                AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);

        TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player,
                mainHandler.getLooper());


        // slots: 0 video, 1 audio, 2 text
        TrackRenderer[] renderers = new TrackRenderer[4];
        // The array has four slots, and slot 3 is never filled.
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = textRenderer;

        player.onRenderers(renderers, tc);
    }

    /**
     * Building is synchronous, so there is nothing to cancel.
     */
    public void cancel() {
        // Do nothing.
    }

}

package at.drei.cloud.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer that plays the renderers built by an ExtractorRendererBuilder. It passes
 * each change of play-when-ready or playback state once to its listeners, together with errors and
 * the video size, and the captions to its caption listener. Create and use it on the main thread.
 */
public class MyPlayer implements ExoPlayer.Listener, ExtractorSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener,
        TextRenderer {
    private static final String LOG_TAG = MyPlayer.class.getSimpleName();

    /**
     * Receives state changes, errors and the video size.
     */
    public interface Listener {

        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    /**
     * Receives the captions to show.
     */
    public interface CaptionListener {

        void onCues(List<Cue> cues);
    }

    /**
     * The renderer slots as ExtractorRendererBuilder fills them; slot 3 stays empty.
     */
    public static final int RENDERER_COUNT = 4;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;

    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final ExtractorRendererBuilder mRendererBuilder;
    private final ExoPlayer mPlayer;
    private final PlayerControl mPlayerControl;
    private final Handler mMainHandler;
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();

    private int mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    private int mLastReportedPlaybackState = ExoPlayer.STATE_IDLE;
    private boolean mLastReportedPlayWhenReady = false;

    private Surface mSurface;
    private TrackRenderer mVideoRenderer;
    private boolean mBackgrounded = false;
    private CaptionListener mCaptionListener;

    public MyPlayer(ExtractorRendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
        mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        mPlayer.addListener(this);
        mPlayerControl = new PlayerControl(mPlayer);
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public PlayerControl getPlayerControl() {
        return mPlayerControl;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        mCaptionListener = listener;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        pushSurface(false);
    }

    /**
     * Takes the surface away from the video renderer before it returns, so the caller may
     * destroy it.
     */
    public void blockingClearSurface() {
        mSurface = null;
        pushSurface(true);
    }

    /**
     * In the background the video renderer gets no surface; back in the foreground it gets the
     * last one set again.
     */
    public void setBackgrounded(boolean backgrounded) {
        if (mBackgrounded == backgrounded) {
            return;
        }
        mBackgrounded = backgrounded;
        pushSurface(false);
    }

    public boolean getBackgrounded() {
        return mBackgrounded;
    }

    /**
     * Builds the renderers and starts reading the media. Called again, for example after an
     * error, it builds new renderers and starts over.
     */
    public void prepare() {
        mRendererBuilder.cancel();
        mVideoRenderer = null;
        mRendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        maybeReportPlayerState();
        mRendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the renderer builder with the renderers by slot (TYPE_VIDEO, TYPE_AUDIO,
     * TYPE_TEXT; empty slots are null) and the TrafficControl of their data source, which
     * measures the transfers by itself.
     */
    public void onRenderers(TrackRenderer[] renderers, TrafficControl trafficControl) {
        mVideoRenderer = renderers[TYPE_VIDEO];
        pushSurface(false);
        mPlayer.prepare(renderers);
        mRendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayer.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return mPlayer.getPlayWhenReady();
    }

    public void seekTo(long positionMs) {
        mPlayer.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    /**
     * While the renderers are built the player counts as preparing.
     */
    private int getPlaybackState() {
        if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            return ExoPlayer.STATE_PREPARING;
        }
        return mPlayer.getPlaybackState();
    }

    public void release() {
        mRendererBuilder.cancel();
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        mSurface = null;
        mPlayer.release();
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    // ExoPlayer.Listener implementation

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        maybeReportPlayerState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        for (Listener listener : mListeners) {
            listener.onError(exception);
        }
    }

    // ExtractorSampleSource.EventListener implementation

    @Override
    public void onLoadError(int sourceId, IOException e) {
        // The same error reaches the listeners through onPlayerError.
        Log.e(LOG_TAG, "load error of source " + sourceId, e);
    }

    // MediaCodecVideoTrackRenderer.EventListener implementation

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        for (Listener listener : mListeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    // TextRenderer implementation

    @Override
    public void onCues(List<Cue> cues) {
        if (mCaptionListener != null) {
            mCaptionListener.onCues(cues);
        }
    }

    // Internal methods

    private void maybeReportPlayerState() {
        boolean playWhenReady = mPlayer.getPlayWhenReady();
        int playbackState = getPlaybackState();
        if (mLastReportedPlayWhenReady != playWhenReady || mLastReportedPlaybackState != playbackState) {
            // Stored first, so a listener that changes the player from its callback gets the
            // next change reported.
            mLastReportedPlayWhenReady = playWhenReady;
            mLastReportedPlaybackState = playbackState;
            for (Listener listener : mListeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
        }
    }

    private void pushSurface(boolean blockForSurfacePush) {
        if (mVideoRenderer == null) {
            return;
        }
        Surface surface = mBackgrounded ? null : mSurface;
        if (blockForSurfacePush) {
            mPlayer.blockingSendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        } else {
            mPlayer.sendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }
}

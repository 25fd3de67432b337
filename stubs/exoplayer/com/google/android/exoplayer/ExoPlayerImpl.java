// Stand-in for ExoPlayer 1's com.google.android.exoplayer.ExoPlayerImpl: reads the media once, then plays a clock over it.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The stand-in player. Rules:
 * <ul>
 * <li>{@link #prepare} reports {@link #STATE_PREPARING} and reads the whole stream of each
 * renderer's sample source once, on a loading thread, through the DataSource it was built with
 * (open, read to the end, close).</li>
 * <li>When the read is done, the duration is estimated from the byte count at
 * {@link #BYTES_PER_SECOND} (128 kbit/s) and the player reports {@link #STATE_READY}.</li>
 * <li>While ready and play-when-ready, the position runs with {@link SystemClock#elapsedRealtime()};
 * it stops at the duration, where the player reports {@link #STATE_ENDED}.</li>
 * <li>{@link #setPlayWhenReady} reports the new flag with the current state at once. A seek sets
 * the position at once; a prepared player then reports {@link #STATE_BUFFERING} and
 * {@link #STATE_READY} again.</li>
 * <li>An IOException (or RuntimeException) of the read is reported to
 * {@link Listener#onPlayerError} as the cause of an {@link ExoPlaybackException}, followed by
 * {@link #STATE_IDLE}; {@link #prepare} may then be called again.</li>
 * <li>Nothing is decoded or rendered. Listener calls and messages run on the thread that created
 * the player.</li>
 * </ul>
 */
final class ExoPlayerImpl implements ExoPlayer, Handler.Callback {
    private static final String LOG_TAG = "ExoPlayerImpl";

    /**
     * The duration estimate: 16,000 bytes of media per second of playback.
     */
    static final long BYTES_PER_SECOND = 16000;

    private static final int MSG_LOADED = 1;
    private static final int MSG_LOAD_ERROR = 2;
    private static final int MSG_SEEK = 3;
    private static final int MSG_END = 4;
    private static final int MSG_CUSTOM = 5;

    private final int mRendererCount;
    private final Handler mHandler;
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady = false;
    private long mDurationMs = UNKNOWN_TIME;
    /**
     * The position at the time mPositionTimeMs (elapsed realtime).
     */
    private long mPositionMs = 0;
    private long mPositionTimeMs = 0;

    private Set<SampleSource> mSources = Collections.emptySet();
    /**
     * Counts the loads; the result of an earlier load than the current one is dropped.
     */
    private int mLoadId = 0;

    ExoPlayerImpl(int rendererCount) {
        mRendererCount = rendererCount;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        mHandler = new Handler(looper, this);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        if (renderers.length != mRendererCount) {
            throw new IllegalArgumentException("Expected " + mRendererCount + " renderer slots, got "
                    + renderers.length);
        }
        cancelLoad();
        mHandler.removeMessages(MSG_SEEK);

        final Set<SampleSource> sources = Collections.newSetFromMap(new IdentityHashMap<SampleSource, Boolean>());
        for (TrackRenderer renderer : renderers) {
            if (renderer != null && renderer.getSampleSource() != null) {
                sources.add(renderer.getSampleSource());
            }
        }
        mSources = sources;
        final int loadId = ++mLoadId;
        mDurationMs = UNKNOWN_TIME;
        setState(STATE_PREPARING);

        new Thread("ExoPlayerImpl:Loader") {
            @Override
            public void run() {
                try {
                    long bytes = 0;
                    // Renderers sharing one source read it once; with several sources the
                    // longest one decides the duration.
                    for (SampleSource source : sources) {
                        bytes = Math.max(bytes, source.load());
                    }
                    mHandler.obtainMessage(MSG_LOADED, loadId, 0, bytes).sendToTarget();
                } catch (IOException | RuntimeException e) {
                    mHandler.obtainMessage(MSG_LOAD_ERROR, loadId, 0, e).sendToTarget();
                }
            }
        }.start();
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady != playWhenReady) {
            takePosition();
            mPlayWhenReady = playWhenReady;
            scheduleEnd();
            for (Listener listener : mListeners) {
                listener.onPlayerStateChanged(playWhenReady, mState);
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        mPositionMs = Math.max(0, mDurationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, mDurationMs));
        mPositionTimeMs = SystemClock.elapsedRealtime();
        mHandler.removeMessages(MSG_END);
        // Before the media is read, the position is only kept for the start.
        if (mState == STATE_READY || mState == STATE_BUFFERING || mState == STATE_ENDED) {
            mHandler.sendEmptyMessage(MSG_SEEK);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (isPlaying()) {
            return Math.min(mDurationMs, mPositionMs + SystemClock.elapsedRealtime() - mPositionTimeMs);
        }
        return mPositionMs;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        mHandler.obtainMessage(MSG_CUSTOM, messageType, 0, new Object[] {target, message}).sendToTarget();
    }

    /**
     * Handles the message on the calling thread before it returns.
     */
    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    /**
     * Stops a running read and all timers. The player reports nothing more.
     */
    @Override
    public void release() {
        takePosition();
        cancelLoad();
        mLoadId++;
        mHandler.removeCallbacksAndMessages(null);
        mState = STATE_IDLE;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOADED:
                if (msg.arg1 == mLoadId) {
                    long bytes = (Long) msg.obj;
                    mDurationMs = bytes * 1000 / BYTES_PER_SECOND;
                    mPositionMs = Math.min(mPositionMs, mDurationMs);
                    mPositionTimeMs = SystemClock.elapsedRealtime();
                    Log.d(LOG_TAG, "read " + bytes + " bytes, duration " + mDurationMs + " ms");
                    setState(STATE_READY);
                }
                return true;

            case MSG_LOAD_ERROR:
                if (msg.arg1 == mLoadId) {
                    Exception e = (Exception) msg.obj;
                    Log.e(LOG_TAG, "read failed", e);
                    ExoPlaybackException error = new ExoPlaybackException(e);
                    for (Listener listener : mListeners) {
                        listener.onPlayerError(error);
                    }
                    setState(STATE_IDLE);
                }
                return true;

            case MSG_SEEK:
                if (mState == STATE_READY || mState == STATE_BUFFERING || mState == STATE_ENDED) {
                    setState(STATE_BUFFERING);
                    setState(STATE_READY);
                }
                return true;

            case MSG_END:
                if (isPlaying()) {
                    if (getCurrentPosition() >= mDurationMs) {
                        setState(STATE_ENDED);
                    } else {
                        scheduleEnd();
                    }
                }
                return true;

            case MSG_CUSTOM:
                Object[] targetAndMessage = (Object[]) msg.obj;
                ((ExoPlayerComponent) targetAndMessage[0]).handleMessage(msg.arg1, targetAndMessage[1]);
                return true;

            default:
                return false;
        }
    }

    private boolean isPlaying() {
        return mState == STATE_READY && mPlayWhenReady;
    }

    /**
     * Fixes the running position before the playing state changes.
     */
    private void takePosition() {
        mPositionMs = getCurrentPosition();
        mPositionTimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        if (mState == state) {
            return;
        }
        takePosition();
        if (state == STATE_ENDED) {
            mPositionMs = mDurationMs;
        }
        mState = state;
        scheduleEnd();
        for (Listener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, state);
        }
    }

    private void scheduleEnd() {
        mHandler.removeMessages(MSG_END);
        if (isPlaying()) {
            mHandler.sendEmptyMessageDelayed(MSG_END, Math.max(0, mDurationMs - mPositionMs));
        }
    }

    private void cancelLoad() {
        for (SampleSource source : mSources) {
            source.cancelLoad();
        }
        mSources = Collections.emptySet();
    }
}

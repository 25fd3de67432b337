/*
 * Draws playback controls for a PlayerControl inside a LinearLayout and drives the player from
 * taps, media keys and the seek bar. setAnchorView must run first because it inflates the child
 * views; until then, calls that set progress, the play/pause icon and listeners only store fields
 * and return early. Two Runnables posted on the view do the timed work: one refreshes the seek bar
 * and time labels about once a second while playing, and the other hides the controls after show's
 * timeout. mShowing and mDragging are shared by these paths and decide whether the progress loop
 * keeps running.
 */
package at.drei.cloud.media;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import at.drei.cloud.R;

import java.util.Locale;

/**
 * Playback controls placed in the screen's own layout (unlike the framework's MediaController,
 * which floats in a window): play/pause, a seek bar with the current time and the duration, and
 * for audio also previous, next and stop. It starts hidden; show and hide switch its visibility.
 */
public class MediaController extends LinearLayout {

    public enum ControllerType {
        /**
         * Play/pause, seek bar and times, plus previous/next and stop once their listeners are set.
         */
        AudioControl,
        /**
         * Play/pause, seek bar and times only.
         */
        VideoControl
    }

    /**
     * Seek bar range: progress counts thousandths of the duration, so 250 means a quarter of the
     * way through.
     */
    private static final int SEEK_BAR_MAX = 1000;
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 1000;

    private final ControllerType mType;

    private PlayerControl mPlayer;
    private OnClickListener mNextListener;
    private OnClickListener mPrevListener;
    private OnClickListener mStopListener;
    /**
     * mShowing keeps visibility and the posted runnables in step with show and hide; mDragging is
     * true between touch start and touch stop on the seek bar.
     */
    private boolean mShowing = false;
    private boolean mDragging = false;

    private TextView mPauseButton;
    private TextView mPrevButton;
    private TextView mNextButton;
    private TextView mStopButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;

    /**
     * show posts this with its timeout, and every later show or hide removes it, so only the
     * latest timeout counts.
     */
    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Updates the seek bar and times every second while shown and playing.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int position = setProgress();
            if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
                // The delay puts the next refresh on the next whole second of playback: at 2350 ms
                // it waits 1000 - 350 = 650 ms, reaching 3000 ms. When playback is paused, the
                // user is dragging or the controls are hidden, the loop stops, and show or
                // restartProgress must post it again.
                postDelayed(this, PROGRESS_UPDATE_INTERVAL_MS - (position % PROGRESS_UPDATE_INTERVAL_MS));
            }
        }
    };

    public MediaController(Context context, ControllerType type) {
        super(context);
        mType = type;
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    /**
     * Builds the controls, as the framework's MediaController does when its anchor is set. The
     * controller itself is placed by the layout it is added to, so the anchor is not kept.
     */
    public void setAnchorView(View view) {
        // Removing the old children first lets a second call rebuild the controls without
        // duplicates.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.view_media_controller, this, true);

        mPauseButton = (TextView) findViewById(R.id.button_media_pause);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
            }
        });
        mPrevButton = (TextView) findViewById(R.id.button_media_previous);
        mNextButton = (TextView) findViewById(R.id.button_media_next);
        mStopButton = (TextView) findViewById(R.id.button_media_stop);

        mProgress = (SeekBar) findViewById(R.id.view_media_progress);
        mProgress.setMax(SEEK_BAR_MAX);
        mProgress.setOnSeekBarChangeListener(mSeekListener);

        mCurrentTime = (TextView) findViewById(R.id.view_media_time_current);
        mEndTime = (TextView) findViewById(R.id.view_media_time_total);

        // Listeners set before the views existed were stored in fields and are applied here.
        installListeners();
        // Applies the current enabled state to the newly inflated children.
        setEnabled(isEnabled());
        setProgress();
        updatePausePlay();
    }

    /**
     * @param player the player to control, or null for none.
     */
    public void setMediaPlayer(PlayerControl player) {
        mPlayer = player;
        // Refreshes at once so the labels and play/pause icon match the new player; both calls
        // return early if setAnchorView has not built the views yet.
        setProgress();
        updatePausePlay();
    }

    /**
     * Takes next before prev; a null listener leaves the matching button hidden.
     */
    public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
        mNextListener = next;
        mPrevListener = prev;
        installListeners();
    }

    public void useStopButton(OnClickListener listener) {
        mStopListener = listener;
        installListeners();
    }

    /**
     * Shows the controls.
     *
     * @param timeout ms after which they hide again; 0 keeps them until hide().
     */
    public void show(int timeout) {
        if (!mShowing) {
            setVisibility(VISIBLE);
            mShowing = true;
        }
        setProgress();
        updatePausePlay();

        // Removing before posting keeps a single progress loop when show is called repeatedly.
        removeCallbacks(mShowProgress);
        post(mShowProgress);

        removeCallbacks(mFadeOut);
        // For example, show(3000) hides the controls after 3 s unless show or hide runs first.
        if (timeout != 0) {
            postDelayed(mFadeOut, timeout);
        }
    }

    public void hide() {
        if (mShowing) {
            // Drops pending runnables so neither the progress loop nor the fade-out fires after
            // hiding.
            removeCallbacks(mShowProgress);
            removeCallbacks(mFadeOut);
            setVisibility(GONE);
            mShowing = false;
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Children exist only after setAnchorView, which sets them all together, so the pause
        // button stands in for all of them.
        if (mPauseButton != null) {
            mPauseButton.setEnabled(enabled);
            mPrevButton.setEnabled(enabled);
            mNextButton.setEnabled(enabled);
            mStopButton.setEnabled(enabled);
            mProgress.setEnabled(enabled);
        }
    }

    /**
     * Handles the media keys (play/pause, headset hook, space, play, pause, stop) itself.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first down event acts; repeats and key-up events are consumed without acting,
        // so holding a key toggles once.
        boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                if (uniqueDown) {
                    doPauseResume();
                }
                // Returns true even when nothing was done, so these keys never reach the parent
                // views.
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (uniqueDown && mPlayer != null && !mPlayer.isPlaying()) {
                    mPlayer.start();
                    updatePausePlay();
                    restartProgress();
                }
                return true;

            // Stop is treated like pause: the player is paused, not reset.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (uniqueDown && mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.pause();
                    updatePausePlay();
                }
                return true;

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    // Internal methods

    /**
     * Previous, next and stop appear only for audio and only once they have a listener.
     */
    private void installListeners() {
        // Does nothing before setAnchorView, which calls it again once the buttons exist.
        if (mPauseButton == null) {
            return;
        }
        boolean audio = mType == ControllerType.AudioControl;
        mPrevButton.setOnClickListener(mPrevListener);
        // For VideoControl the three buttons stay gone even with listeners set, though each
        // listener is still attached.
        mPrevButton.setVisibility(audio && mPrevListener != null ? VISIBLE : GONE);
        mNextButton.setOnClickListener(mNextListener);
        mNextButton.setVisibility(audio && mNextListener != null ? VISIBLE : GONE);
        mStopButton.setOnClickListener(mStopListener);
        mStopButton.setVisibility(audio && mStopListener != null ? VISIBLE : GONE);
    }

    private void doPauseResume() {
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
        // Restarting matters after start, because the loop stops itself while the player is
        // paused.
        restartProgress();
    }

    private void restartProgress() {
        // When the controls are hidden, no loop starts here; show starts it instead.
        if (mShowing) {
            removeCallbacks(mShowProgress);
            post(mShowProgress);
        }
    }

    private void updatePausePlay() {
        if (mPauseButton == null) {
            return;
        }
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_pause_black_24dp, 0, 0);
            mPauseButton.setText(R.string.media_controller_pause);
        } else {
            mPauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_play_arrow_black_24dp, 0, 0);
            mPauseButton.setText(R.string.media_controller_play);
        }
    }

    /**
     * @return the position shown, in ms.
     */
    private int setProgress() {
        // Returns 0 without touching the views while the user drags, so the bar stays under the
        // finger.
        if (mPlayer == null || mDragging || mProgress == null) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // Position 50000 ms of 200000 ms gives 1000 * 50000 / 200000 = 250. Without the long cast,
        // 1000 * position would overflow int once position passes 2,147,483 ms. A duration of 0 or
        // less shows 0.
        mProgress.setProgress(duration > 0 ? (int) ((long) SEEK_BAR_MAX * position / duration) : 0);
        mCurrentTime.setText(stringForTime(position));
        mEndTime.setText(stringForTime(duration));
        return position;
    }

    /**
     * 3725000 ms is 3725 s and shows as 1:02:05; 65000 ms has no hours and shows as 01:05.
     */
    private static String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Seeks while the user drags; the periodic update pauses meanwhile.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Stops the periodic update so it cannot move the thumb while the user drags.
            mDragging = true;
            removeCallbacks(mShowProgress);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Changes made by setProgress itself are ignored, so only the user's moves seek.
            if (!fromUser || mPlayer == null) {
                return;
            }
            // Maps seek bar units back to ms: progress 250 on a 200000 ms track seeks to 50000 ms.
            // The long cast keeps duration * progress from overflowing int.
            long newPosition = (long) mPlayer.getDuration() * progress / SEEK_BAR_MAX;
            mPlayer.seekTo((int) newPosition);
            mCurrentTime.setText(stringForTime(newPosition));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // mDragging must be cleared before setProgress, which does nothing while it is set.
            mDragging = false;
            setProgress();
            updatePausePlay();
            // Restarts the loop that onStartTrackingTouch stopped.
            restartProgress();
        }
    };
}

/*
 * Turns a horizontal drag on one view into a swipe-to-dismiss gesture, and otherwise treats a
 * finished touch as a tap on a player control. onTouch follows each gesture from down to up or
 * cancel, keeping the start coordinates, velocity tracker, swiping flag and current offset in
 * fields between calls. Once a move passes the slop mostly sideways, the view follows the finger
 * and fades. On release the view is either animated off and then collapsed by performDismiss,
 * which reports onDismiss, or slid back; a release that never became a swipe is dispatched by the
 * touched view's id to the matching callback.
 */
package at.drei.cloud.ui.directory;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import at.drei.cloud.R;

/**
 * A {@link View.OnTouchListener} that makes a single view dismissable by a horizontal swipe.
 * Touches that are not swipes are reported to the {@link DismissCallbacks} as clicks on the
 * player controls.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;

    /**
     * Horizontal finger travel since the down event while swiping; every incoming event is shifted
     * by it, and it is reset to 0 when a gesture ends.
     */
    private float mTranslationX;
    // Fixed properties
    private View mView;
    private DismissCallbacks mCallbacks;

    private float mDownX;

    private float mDownY;
    /**
     * Set once a move passes the slop mostly horizontally; from then on moves translate the view
     * and a release may dismiss it.
     */
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    /**
     * Plus or minus the slop, following the swipe direction; subtracting it keeps the view from
     * jumping by the slop when the swipe starts.
     */
    private int mSwipingSlop;

    private int mViewWidth = 1; // 1 and not 0 to prevent divide by zero
    /**
     * Stays true until the gesture becomes a swipe; only while it is true does a release count as
     * a tap on a control.
     */
    private boolean registerTouchEvents = true;


    /**
     * The callback interface used by {@link SwipeDismissTouchListener} to inform its client
     * about a dismissal of the view or a click on one of the player controls.
     */
    public interface DismissCallbacks {
        /**
         * Called when the user has dismissed the view.
         *
         * @param view               The dismissed view.
         */
        void onDismiss(View view);

        /**
         * These callbacks fire on a release that never became a swipe, chosen by the id of the
         * view passed to onTouch.
         */
        void onPreviousClicked();
        void onPauseClicked();
        void onResumeClicked();
        void onNextClicked();
        void onTextClicked();
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given view.
     *
     * @param view      The view to make swipe able.
     * @param callbacks The callback to trigger when the user has indicated that she would like to
     *                  dismiss this view.
     */
    public SwipeDismissTouchListener(View view, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Multiplying by 16 means a release must be much faster than the platform minimum to count
        // as a fling.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // The platform's short animation duration is used for the dismiss, slide-back and collapse
        // animations.
        mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mView = view;
        mCallbacks = callbacks;
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // offset because the view is translated during swipe
        motionEvent.offsetLocation(mTranslationX, 0);

        // The width is read on the first event rather than here, because it is still 0 before
        // layout; a value below 2 means it has not been read yet.
        if (mViewWidth < 2) {
            mViewWidth = mView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Initialize the variables describing the gesture.
                mDownX = motionEvent.getRawX();
                mDownY = motionEvent.getRawY();
                // A new tracker is obtained for each gesture; the other cases treat a null tracker
                // as no gesture in progress and ignore the event.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(motionEvent);
                registerTouchEvents = true;
                // Returning true claims the gesture so the following move and up events reach this
                // listener.
                return true;
             }

            // When the release is not a rightward drag of more than 10 pixels, this case falls
            // through into ACTION_CANCEL, which resets the state.
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    return false;
                }

                // Raw coordinates are independent of the view's own translation.
                final float deltaX = motionEvent.getRawX() - mDownX;

                // Only a drag of more than 10 pixels to the right is judged as a swipe, e.g.
                // deltaX 200 in a 300 wide view exceeds half the width (150) and dismisses if
                // swiping; shorter or leftward releases go on to the tap check and the reset.
                if (deltaX > 10) {
                    mVelocityTracker.addMovement(motionEvent);
                    // Units of 1000 give pixels per second, the unit of the fling limits.
                    mVelocityTracker.computeCurrentVelocity(1000);

                    final float velocityX = mVelocityTracker.getXVelocity();
                    final float absVelocityX = Math.abs(velocityX);
                    final float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());

                    boolean dismiss = false;
                    boolean dismissLeft = false;

                    // Let's use a bit generic swipe distance
                    if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                        dismiss = true;
                        dismissLeft = deltaX > 0;
                    } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                            && absVelocityY < absVelocityX && absVelocityY < absVelocityX
                            && mSwiping) {
                        // dismiss only if flinging in the same direction as dragging
                        dismiss = (velocityX < 0) == (deltaX < 0);
                        dismissLeft = mVelocityTracker.getXVelocity() > 0;
                    }

                    // The view slides a full width to the side while fading out, and its height
                    // then collapses in performDismiss.
                    if (dismiss) {
                        // dismiss
                        mView.animate()
                                .translationX(dismissLeft ? mViewWidth : -mViewWidth)
                                .alpha(0)
                                .setDuration(mAnimationTime)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        performDismiss();
                                    }
                                });
                    } else if (mSwiping) {

                        // A swipe that did not qualify springs back to no offset and full opacity.
                        mView.animate()
                                .translationX(0)
                                .alpha(1)
                                .setDuration(mAnimationTime)
                                .setListener(null);
                    }

                    // The state is cleared here and false returned, so a swipe release never
                    // reaches the tap logic.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    mTranslationX = 0;
                    mDownX = 0;
                    mDownY = 0;
                    mSwiping = false;
                    return false;
                }

                // Counts as a tap only if no move in this gesture became a swipe.
                if (registerTouchEvents) {

                    Log.d("", "isClickEvent");
                    Log.d("", "id " + view.getId());
                    int res = view.getId();
                    switch (res) {
                        case R.id.view_player_text:
                            mCallbacks.onTextClicked();
                            break;
                        case R.id.image_player_previous:
                            mCallbacks.onPreviousClicked();
                            break;
                        case R.id.image_player_play:
                            // The play button's tag must be an Integer holding the drawable it
                            // currently shows: the play icon triggers resume, the pause icon
                            // pause, and any other value nothing.
                            Integer playIcon = (Integer) view.getTag();
                            if (playIcon == R.drawable.ic_play_arrow_black_24dp) {
                                mCallbacks.onResumeClicked();
                            } else if (playIcon== R.drawable.ic_pause_black_24dp) {
                                mCallbacks.onPauseClicked();
                            }
                            break;
                        case R.id.image_player_next:
                            mCallbacks.onNextClicked();
                            break;
                        default:
                            break;
                    }
                }
                // Continue with resetting the gesture
            }

            // Also reached by fall-through from ACTION_UP, so taps and cancelled gestures both end
            // with the view animated back and the state cleared.
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    return false;
                }

                mView.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(mAnimationTime)
                        .setListener(null);

                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mTranslationX = 0;
                mDownX = 0;
                mDownY = 0;
                mSwiping = false;
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    return false;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // A move becomes a swipe once horizontal travel exceeds the slop and vertical
                // travel stays under half of it; with a slop of 16, deltaX 40 and deltaY 15
                // qualify, while deltaY 25 does not.
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                    // Keeps the parent from taking over the gesture once the swipe has started.
                    mView.getParent().requestDisallowInterceptTouchEvent(true);

                    // Cancel the view's own touch handling
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // Sending the view a cancel for the current pointer stops its own press and
                    // click handling while the swipe goes on.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    registerTouchEvents = false;
                }

                if (mSwiping) {
                    // Stored so later events are offset by the same distance the view has moved.
                    mTranslationX = deltaX;
                    mView.setTranslationX(deltaX - mSwipingSlop);
                    // Alpha falls linearly and reaches 0 at half the width; for a 300 wide view a
                    // 75 pixel drag gives 1 - 2 * 75 / 300 = 0.5.
                    mView.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Performs an animation to collapse and afterwards dismiss the view
     */
    private void performDismiss() {
        // The same layout params object is changed on every frame, and the original height is kept
        // so it can be restored after the collapse.
        final ViewGroup.LayoutParams lp = mView.getLayoutParams();
        final int originalHeight = mView.getHeight();

        // The height shrinks to 1 pixel over the short animation time.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback runs first, then alpha, translation and height are reset, so the
                // view is back in its original state afterwards.
                mCallbacks.onDismiss(mView);
                mView.setAlpha(1f);
                mView.setTranslationX(0);
                lp.height = originalHeight;
                mView.setLayoutParams(lp);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                mView.setLayoutParams(lp);
            }
        });

        animator.start();
    }
}

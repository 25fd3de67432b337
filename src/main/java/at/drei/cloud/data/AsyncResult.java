package at.drei.cloud.data;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * One-shot result of a background database read. The worker thread sets the result once, and
 * every observer gets it on the main thread, whether it registered before or after the result was
 * set.
 *
 * @param <T> Type of the result. A result of null is delivered like any other value.
 */
public class AsyncResult<T> {

    /**
     * Receives the result on the main thread.
     */
    public interface Observer<T> {
        void onResult(T result);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Observers that registered before the result arrived, each with its owner.
     */
    private final List<Object> mPendingOwners = new ArrayList<>();
    private final List<Observer<T>> mPendingObservers = new ArrayList<>();

    private boolean mHasResult = false;
    private T mResult;

    /**
     * Sets the result, usually from a worker thread, and hands it to the observers registered so
     * far.
     */
    public void setResult(T result) {
        final List<Object> owners;
        final List<Observer<T>> observers;
        synchronized (this) {
            mResult = result;
            mHasResult = true;
            owners = new ArrayList<>(mPendingOwners);
            observers = new ArrayList<>(mPendingObservers);
            mPendingOwners.clear();
            mPendingObservers.clear();
        }

        for (int i = 0; i < observers.size(); i++) {
            deliver(owners.get(i), observers.get(i), result);
        }
    }

    /**
     * Registers an observer. The owner is the activity or application the observer belongs to; an
     * owner that is destroyed by the time the result is delivered gets nothing.
     */
    public void observe(Object owner, Observer<T> observer) {
        final T result;
        synchronized (this) {
            if (!mHasResult) {
                mPendingOwners.add(owner);
                mPendingObservers.add(observer);
                return;
            }
            result = mResult;
        }

        deliver(owner, observer, result);
    }

    private void deliver(final Object owner, final Observer<T> observer, final T result) {
        // Always posted, so the observer runs on the main thread and never inside observe().
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isOwnerDestroyed(owner)) {
                    return;
                }
                observer.onResult(result);
            }
        });
    }

    private static boolean isOwnerDestroyed(Object owner) {
        if (owner instanceof LifecycleOwner) {
            return ((LifecycleOwner) owner).getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
        }
        if (owner instanceof Activity) {
            return ((Activity) owner).isDestroyed();
        }
        return false;
    }
}

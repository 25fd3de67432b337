package at.drei.cloud.media;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs {@link #query()} on a background thread; {@link #get()} blocks until the result is available.
 */
public abstract class BlockingResult<T> {

    private final Lock mLock = new ReentrantLock();
    private final Condition mReady = mLock.newCondition();

    private T mData;
    private boolean mDone = false;


    public abstract T query();

    /**
     * Each call starts a new thread, and query() runs while the lock is held.
     */
    public void execute() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                mLock.lock();
                mData = query();
                mDone = true;
                // Wakes a get() that is already waiting. mDone covers a get() that starts later.
                mReady.signal();
                mLock.unlock();
            }
        }).start();
    }

    /**
     * Blocks until the thread started by execute() has stored the result, so execute() must be
     * called first.
     */
    public T get() {
        mLock.lock();
        try {
            // The result may already be there if the query finished before get() was called.
            while (!mDone) {
                mReady.await();
            }
        } catch (InterruptedException ignored) {
        }
        mLock.unlock();
        return mData;
    }
}

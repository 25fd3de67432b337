/*
 * Runs queued Execution callbacks one at a time on whichever calling thread is draining, starting
 * no threads; tasks wait until start, and stop halts draining after the running task. The
 * synchronized mIsWorking flag lets one caller drain while the others only enqueue.
 */
package at.drei.cloud.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Use a {@link WaitingExecutor} to execute tasks one after another without doing them automatically asynchronously.
 */
public class WaitingExecutor {
    private boolean mIsActive = false;
    private Queue<Execution> mQueue = new ConcurrentLinkedQueue<>();
    private boolean mIsWorking = false;

    public void start() {
        mIsActive = true;
        work();
    }

    public void stop() {
        mIsActive = false;
    }

    public void enqueueExecution(Execution execution) {
        mQueue.add(execution);
        work();
    }

    private void work() {
        synchronized(this) {
            if(mIsWorking) return;
            mIsWorking = true;
        }
        while(mIsActive && !mQueue.isEmpty()) {
            Execution e = mQueue.poll();
            if(e != null)
                e.execute();
        }
        synchronized(this) {
            mIsWorking = false;
        }
        // Re-checking after clearing the flag catches tasks added by callers that returned early
        // during draining.
        if(mIsActive && !mQueue.isEmpty())
            work();
    }

    public interface Execution {
        void execute();
    }
}

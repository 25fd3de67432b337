/*
 * Shows a node's image file in an ImageView, first from an in-memory cache and otherwise by
 * decoding the file on an AsyncTask. While a task runs, the view holds an AsyncDrawable that
 * weakly references the task, so the view itself records which load it is waiting for. A new
 * request cancels a pending load for another node. A finished task only sets its result if the
 * view's drawable still points to that same task, so a reused view never gets a late image for a
 * node it no longer shows.
 */
package at.drei.cloud.ui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import at.drei.cloud.util.MemCache;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageFetcher {
    private static final String LOG_TAG = ImageFetcher.class.getSimpleName();

    private Context mContext;
    private MemCache mImageCache;

    public ImageFetcher(Context context) {
        mContext = context;
        // Each fetcher owns its own cache, so cached images are only shared among requests made
        // through the same instance.
        mImageCache = new MemCache();
    }

    public void fetchImage(ImageView imageView, long nodeId) {
        // try to lookup the image in memory cache
        BitmapDrawable drawable = mImageCache.getBitmapFromMemCache(nodeId);
        if (drawable != null) {
            // image exists in memory cache, let's display it right away
            imageView.setImageDrawable(drawable);
        } else {
            // cancel a fetching task for a different node on this image view, then start a new task
            cancelPotentialWork(imageView, nodeId);
            FetcherTask task = new FetcherTask(imageView, nodeId);
            // The placeholder must be set before execute, so that a later request, or this task's
            // onPostExecute, can find the task through the view.
            imageView.setImageDrawable(new AsyncDrawable(task));
            task.execute();
        }
    }

    /**
     * Stops the load pending on this view, if any; passing true also interrupts the background
     * thread running it.
     */
    public void cancelWork(ImageView imageView) {
        final FetcherTask task = getFetcherTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    private boolean cancelPotentialWork(ImageView imageView, long nodeId) {
        final FetcherTask task = getFetcherTask(imageView);
        if (task == null) {
            // no task is associated with this image view
            return true;
        }

        long taskNodeId = task.getNodeId();
        // A task for node id 0, or for any node other than the one requested, is cancelled; only a
        // task already loading the same node is left running.
        if (taskNodeId == 0 || taskNodeId != nodeId) {
            // This fetching task differs from the requested nodeId, cancel this one.
            task.cancel(true);
            Log.d(LOG_TAG, String.format("Canceled fetch of image for node '%d'.", nodeId));
        } else {
            // this fetching task is already running
            return false;
        }

        return true;
    }

    /**
     * Recovers the task from the view's current drawable. Returns null for a null view, for a
     * drawable of another type, or when the weakly held task has already been collected.
     */
    private static FetcherTask getFetcherTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                FetcherTask task = asyncDrawable.getFetcherTask();
                return task;
            }
        }

        return null;
    }

    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so that the drawable shown in the view does not keep a finished task alive.
         */
        private final WeakReference<FetcherTask> fetcherTaskReference;

        public AsyncDrawable(FetcherTask fetcherTask) {
            fetcherTaskReference = new WeakReference<>(fetcherTask);
        }

        public FetcherTask getFetcherTask() {
            return fetcherTaskReference.get();
        }
    }

    private class FetcherTask extends AsyncTask<Void, Void, Drawable> {

        /**
         * Weak so that a pending task does not keep the view, and with it the activity, from being
         * released.
         */
        private final WeakReference<ImageView> mImageViewWeakReference;
        private final long mNodeId;

        public FetcherTask(ImageView imageView, long nodeId) {
            mImageViewWeakReference = new WeakReference<>(imageView);
            mNodeId = nodeId;
        }

        public long getNodeId() {
            return mNodeId;
        }

        @Override
        protected Drawable doInBackground(Void... voids) {
            // Reads the file named by the node id under the app's files directory; for node 42
            // that is <filesDir>/images/42.
            File dir = new File(mContext.getFilesDir().getAbsolutePath() + "/images");
            File imageFile = new File(dir, Long.toString(mNodeId));
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

            BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
            // Only a decoded bitmap is cached, so a missing or unreadable file is tried again on
            // the next request.
            if (bitmap != null) {
                drawable = new BitmapDrawable(null, bitmap);

                if (mImageCache != null) {
                    mImageCache.addBitmapToMemoryCache(mNodeId, drawable);
                }
            }

            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (isCancelled()) {
                return;
            }

            if (drawable != null) {
                final ImageView imageView = mImageViewWeakReference.get();
                final FetcherTask task = getFetcherTask(imageView);
                // Comparing against the view's own task drops the result when the view was given
                // another request in the meantime or has been released.
                if (this == task && imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }
}

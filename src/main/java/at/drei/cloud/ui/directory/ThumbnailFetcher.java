/*
 * Loads per-node thumbnail images from the app's files directory into ImageViews off the main
 * thread, with an in-memory cache checked first. A cache hit is set directly. On a miss the view
 * gets a placeholder drawable that weakly references its background task, so a later request for
 * the same view can find that task and either cancel it, if it is for another node, or skip
 * starting a duplicate. The task decodes the file, caches it and, when done, sets it only if the
 * view still shows that task's placeholder.
 */
package at.drei.cloud.ui.directory;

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

public class ThumbnailFetcher {

    private static final String LOG_TAG = ThumbnailFetcher.class.getSimpleName();

    private Context mContext;
    private MemCache mThumbnailCache;

    public ThumbnailFetcher(Context context) {

        mContext = context;
        mThumbnailCache = new MemCache();
    }

    /**
     * On a cache miss for a node already being fetched into this view, nothing new is started.
     */
    public void fetchThumbnail(ImageView imageView, long nodeId) {
        BitmapDrawable cachedDrawable = mThumbnailCache.getBitmapFromMemCache(nodeId);

        if (cachedDrawable != null) {
            imageView.setImageDrawable(cachedDrawable);
        } else if (cancelPotentialWork(imageView, nodeId)){
            FetcherTask fetcherTask = new FetcherTask(imageView, nodeId);
            imageView.setImageDrawable(new AsyncDrawable(fetcherTask));
            fetcherTask.executeOnExecutor(FetcherTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Returns true when a new fetch should start: either no task is attached to the view, or the
     * attached task is for another node (or node 0) and has just been cancelled.
     */
    private boolean cancelPotentialWork(ImageView imageView, long data) {

        final FetcherTask fetcherTask = getFetcherTask(imageView);
            if (fetcherTask == null) {
            return true;
        }

        final long fetcherNodeId = fetcherTask.getNodeId();
        if (fetcherNodeId == 0 || fetcherNodeId != data) {
            fetcherTask.cancel(true);
            // Log the cancellation event
            Log.d(LOG_TAG, String.format("Canceled fetch of thumbnail for node '%d'.", data));
            return true;
        } else {
            // The same work is already in progress
            return false;
        }
    }

    private static FetcherTask getFetcherTask(ImageView imageView) {

        if (imageView ==  null) return null;

        final Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AsyncDrawable) {
            final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
            return asyncDrawable.getFetcherTask();
        }
        return null;
    }

    private class FetcherTask extends AsyncTask<Void, Void, Drawable> {
        /**
         * Weak, so a pending task does not keep the view reachable.
         */
        private final WeakReference<ImageView> mImageViewWeakReference;
        private final long mNodeId;

        public FetcherTask(ImageView imageView, long nodeId){
            mImageViewWeakReference = new WeakReference<>(imageView);
            mNodeId = nodeId;
        }

        public long getNodeId() {
            return mNodeId;
        }

        @Override
        protected Drawable doInBackground(Void... voids) {
            // Thumbnails are files named by node id in a thumbnails folder, e.g. node 42 is read
            // from thumbnails/42 under the files directory.
            File file = new File(mContext.getFilesDir().getAbsolutePath()
                    + "/thumbnails");

            String filePath = new File(file, Long.toString(mNodeId)).getAbsolutePath();
            // decodeFile returns null for a missing or undecodable file; then nothing is cached
            // and the view keeps its placeholder.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);

            BitmapDrawable bitmapDrawable = null;
            if (bitmap != null) {
                bitmapDrawable = new BitmapDrawable(null, bitmap);
                if (mThumbnailCache != null) {
                    mThumbnailCache.addBitmapToMemoryCache(mNodeId, bitmapDrawable);
                }
            }
            return bitmapDrawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {

            if (isCancelled()) {
                return;
            }

            if (drawable != null) {
                final ImageView imageView = mImageViewWeakReference.get();
                final FetcherTask fetcherTask = getFetcherTask(imageView);
                // The identity check drops the result if the view has since been given another
                // task's placeholder or a cached image.
                if (this == fetcherTask && imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Placeholder shown while loading; the weak reference links the view to its task without
     * keeping the task alive.
     */
    private static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<FetcherTask> fetcherTaskReference;

        public AsyncDrawable(FetcherTask fetcherTask) {
            fetcherTaskReference = new WeakReference<>(fetcherTask);
        }

        public FetcherTask getFetcherTask() {
            return fetcherTaskReference.get();
        }
    }
}

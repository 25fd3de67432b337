/*
 * Supplies the gallery screen's data from the app database as LiveData: the parent's child images
 * in the app-wide sort order, and a download record per node. Downloads are started and cancelled
 * through an ImageDownloadServiceAdapter, whose finish and failure callbacks are turned into view
 * calls. The presenter listens to that adapter only between onResume and onPause. It calls
 * showImage once per fresh start, in onStart, after onRestoreState has flagged it.
 */
package at.drei.cloud.ui.gallery;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.R;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.dao.ImageDownloadDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.ImageDownloadData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.download.ImageDownloadServiceAdapter;
import at.drei.cloud.ui.AuthBasePresenter;

import java.util.List;

public class ImageViewerPresenter extends AuthBasePresenter implements ImageViewerContract.Presenter,
        ImageDownloadServiceAdapter.Listener {

    private ImageViewerContract.View mView;

    private NodeDataDao mNodeDao;
    private ImageDownloadDataDao mImageDownloadDao;
    private ImageDownloadServiceAdapter mImageDownloadService;

    private DreiCloudConstants.SortMethod mSortMethod;

    private boolean mFirstStart = false;
    private long mParentNodeId;
    private long mNodeId;

    public ImageViewerPresenter(AppCompatActivity activity) {
        super(activity);

        DreiCloudDatabase database = mApplication.getDatabase();
        mNodeDao = database.nodeDataDao();
        mImageDownloadDao = database.imageDownloadDataDao();

        mImageDownloadService = new ImageDownloadServiceAdapter(mApplication);

        // Read once at construction, so the list order stays the same for the whole life of this
        // presenter.
        mSortMethod = mApplication.getGlobals().getSortMethod();
    }

    @Override
    public void setView(ImageViewerContract.View view) {
        super.setView(view);
        mView = view;
    }

    @Override
    public void setParameters(long parentNodeId, long nodeId) {
        mParentNodeId = parentNodeId;
        mNodeId = nodeId;
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            // Only a launch without saved state counts as a first start; after recreation, the
            // activity's saved page is used instead.
            mFirstStart = true;
        }
    }

    @Override
    public void onStart() {
        // The flag is cleared so that later onStart calls, after returning from the background, do
        // not move the view back to the starting image.
        if(mFirstStart) {
            mView.showImage(mNodeId);
            mFirstStart = false;
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        registerServiceListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterServiceListeners();
    }

    private void registerServiceListeners() {
        // Cleared again in onPause, so this presenter receives adapter callbacks only while it is
        // resumed.
        mImageDownloadService.setListener(this);
    }

    private void unregisterServiceListeners() {
        mImageDownloadService.setListener(null);
    }

    @Override
    public LiveData<List<NodeData>> getChildImages() {
        // setParameters must have run first, because the parent id is read at the time of this
        // call.
        return mNodeDao.getChildImagesLiveData(mParentNodeId, mSortMethod);
    }

    @Override
    public LiveData<ImageDownloadData> getImageDownload(long imageId) {
        return mImageDownloadDao.getImageDownloadLiveData(imageId);
    }

    @Override
    public void executeImageDownload(long imageId) {
        mImageDownloadService.downloadImage(imageId);
    }

    @Override
    public void executeCancelImageDownload(long imageId) {
        mImageDownloadService.cancelImageDownload(imageId);
    }

    @Override
    public void onImageDownloadStarted(long nodeId) {

    }

    @Override
    public void onImageDownloadFinished(long nodeId) {
        mView.onImageDownloadSuccess(nodeId);
    }

    @Override
    public void onImageDownloadCanceled(long nodeId) {

    }

    @Override
    public void onImageDownloadFailed(long nodeId, DreiCloudResponseCode error) {
        showError(nodeId, error);
    }

    private void showError(long nodeId, DreiCloudResponseCode error) {
        // Auth failures open a dialog on the activity instead of reaching the page, so the page
        // keeps its current state.
        if(error.isAuthError()) {
            mView.showAuthErrorDialog(R.string.title_error, error.getTextResId());
        } else {
            mView.onImageDownloadError(nodeId, error);
        }
    }
}

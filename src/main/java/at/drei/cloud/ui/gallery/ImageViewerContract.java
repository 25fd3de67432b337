/*
 * Defines the split between the gallery screen and its presenter. The view is told which image to
 * show and how a node's download ended. The presenter supplies observable child-image and
 * download-state data, and starts or cancels downloads by node id.
 */
package at.drei.cloud.ui.gallery;

import androidx.lifecycle.LiveData;

import at.drei.cloud.model.ImageDownloadData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.ui.AuthBaseContract;

import java.util.List;

public interface ImageViewerContract {
    interface View extends AuthBaseContract.View {
        void showImage(long nodeId);

        void onImageDownloadSuccess(long nodeId);
        void onImageDownloadError(long nodeId, DreiCloudResponseCode error);
    }

    interface Presenter extends AuthBaseContract.Presenter {
        void setView(View view);
        void setParameters(long parentNodeId, long nodeId);
        void onStart();

        LiveData<List<NodeData>> getChildImages();
        LiveData<ImageDownloadData> getImageDownload(long nodeId);

        void executeImageDownload(long nodeId);
        void executeCancelImageDownload(long nodeId);
    }
}

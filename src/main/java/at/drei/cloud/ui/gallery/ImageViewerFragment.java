/*
 * One pager page that shows a single node's image, identified by the node id from its arguments.
 * It observes that node's download record through the presenter and, depending on the status,
 * starts a download, shows the image file through ImageFetcher, or shows an error with a retry
 * button. The activity also forwards live download results into onImageDownloadSuccess and
 * onImageDownloadError. The last status and error code survive recreation, and the download and
 * any pending file load are cancelled when the fragment is destroyed.
 */
package at.drei.cloud.ui.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.model.ImageDownloadData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.util.UiUtils;

public class ImageViewerFragment extends Fragment {
    public static final String BUNDLE_KEY_NODE_ID = "node_id";

    private static final String STATE_DOWNLOAD_STATUS = "download_status";
    private static final String STATE_ERROR_CODE = "error_code";

    private ImageFetcher mImageFetcher;
    private BrandingHelper mBrandingHelper;

    private ImageViewerActivity mActivity;
    private ImageViewerContract.Presenter mPresenter;

    private ScalableImageView mImageView;
    private ProgressBar mProgressBar;
    private View mErrorMessageContainer;
    private TextView mErrorMessageText;
    private Button mRetryButton;

    private long mNodeId;
    private int mDownloadStatus = 0;
    private DreiCloudResponseCode mErrorCode = DreiCloudResponseCode.UNKNOWN;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The fragment depends on its host being this activity, both for the presenter and as
            // the click listener of the image.
            mActivity = (ImageViewerActivity) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + ImageViewerActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the activity's presenter to exist already; the activity ensures this by creating
        // it before its own super.onCreate.
        mPresenter = mActivity.getPresenter();
        mBrandingHelper = mPresenter.getBrandingHelper();

        Bundle bundle = getArguments();
        if(bundle != null) {
            mNodeId = bundle.getLong(BUNDLE_KEY_NODE_ID);
        }

        if(savedInstanceState != null) {
            mDownloadStatus = savedInstanceState.getInt(STATE_DOWNLOAD_STATUS, 0);
            mErrorCode = DreiCloudResponseCode.getErrorCode(
                    savedInstanceState.getInt(STATE_ERROR_CODE, 0));
        }

        // Observing from onCreate works even though the views are made later, because LiveData
        // delivers only once the fragment is started, which is after onCreateView.
        loadImageData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // A new fetcher, and with it a new memory cache, is made each time the view is rebuilt.
        mImageFetcher = new ImageFetcher(mActivity);
        View rootView = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        mProgressBar = rootView.findViewById(R.id.view_progress_bar);
        mProgressBar.setIndeterminate(true);

        mErrorMessageContainer = rootView.findViewById(R.id.container_error);
        mErrorMessageText = rootView.findViewById(R.id.view_error_message);

        mRetryButton = rootView.findViewById(R.id.button_retry);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImageDownload();
            }
        });

        mImageView = rootView.findViewById(R.id.view_image);
        mImageView.setOnClickListener(mActivity);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Apply the branding accent color to the progress spinner and retry button
        int accentColor = mBrandingHelper.getAccentColor();
        UiUtils.setProgressSpinnerColor(mProgressBar, accentColor);
        UiUtils.setButtonBgColor(mRetryButton, accentColor);

        // The views are new after recreation, so a restored error status has to be shown again
        // here.
        if(mDownloadStatus == 6) {
            // Show error, if there is one
            showError();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_DOWNLOAD_STATUS, mDownloadStatus);
        // Stored as a number and mapped back with getErrorCode in onCreate.
        outState.putInt(STATE_ERROR_CODE, mErrorCode.getNumber());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelImageDownload();
    }

    public long getNodeId() {
        return mNodeId;
    }

    public void onImageDownloadSuccess() {
        // 5 and 6 are the same codes as the record statuses handled in onImageDataLoaded.
        mDownloadStatus = 5;
        mErrorCode = DreiCloudResponseCode.SUCCESS;

        fetchImage();
    }

    public void onImageDownloadError(DreiCloudResponseCode errorCode) {
        mDownloadStatus = 6;
        mErrorCode = errorCode;

        showError();
    }

    private void loadImageData() {
        mPresenter.getImageDownload(mNodeId)
                .observe(this, new Observer<ImageDownloadData>() {
                    @Override
                    public void onChanged(ImageDownloadData data) {
                        onImageDataLoaded(data);
                    }
                });
    }

    private void onImageDataLoaded(ImageDownloadData data) {
        if(data == null) {
            // There is no download record for this node yet, so a download is requested.
            startImageDownload();
            return;
        }

        // status 0 and 4 start a download, 5 is downloaded, 6 is an error
        mDownloadStatus = data.getStatus();
        // Any other status is stored but leaves the page unchanged.
        switch(mDownloadStatus) {
            case 0:
                startImageDownload();
                break;
            case 4:
                startImageDownload();
                break;
            case 5:
                fetchImage();
                break;
            case 6:
                mErrorCode = DreiCloudResponseCode.getErrorCode(data.getErrorCode());
                showError();
                break;
        }
    }

    private void startImageDownload() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Clears the previous error and hides its message while the new request runs; a tap on the
        // retry button also lands here.
        mErrorCode = DreiCloudResponseCode.UNKNOWN;
        mErrorMessageContainer.setVisibility(View.INVISIBLE);

        mPresenter.executeImageDownload(mNodeId);
    }

    private void cancelImageDownload() {
        // mImageView is null if the view was never created, and then only the presenter's download
        // is cancelled.
        if(mImageView != null) {
            mImageFetcher.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }

        mPresenter.executeCancelImageDownload(mNodeId);
    }

    private void fetchImage() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mErrorMessageContainer.setVisibility(View.INVISIBLE);

        mImageFetcher.fetchImage(mImageView, mNodeId);
    }

    private void showError() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mErrorMessageContainer.setVisibility(View.VISIBLE);
        // The message text comes from the error code's own string resource.
        mErrorMessageText.setText(mErrorCode.getTextResId());
    }
}

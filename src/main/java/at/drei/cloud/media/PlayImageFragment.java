/*
 * Shows a media item's name, meta line, cover image, download progress and error message in one
 * screen section. Callers push values through the public update methods, which store them in
 * fields and then copy them to the views. Because onCreateView replays the same setters, values
 * pushed before the views exist still appear once they are inflated. Every update except
 * cancelDownload first hides the error panel, and showError is the only path that shows it.
 */
package at.drei.cloud.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.drei.cloud.R;

public class PlayImageFragment extends Fragment {

    private static final String TAG = "PlayImageFragment";
    private TextView mMetaTextView;
    private ImageView mImageView;
    private TextView mTextView;

    private FrameLayout mInfoData;
    private LinearLayout mErrorLayout;
    private TextView mErrorText;

    private ProgressBar mProgressBar;

    /**
     * Last values pushed by callers, kept so that they survive until the views exist.
     */
    private String text = "";
    private String metaText = "";
    private Bitmap bitmap;

    /**
     * Non-empty only while an error is to be shown; resetErrorView clears it once the views exist.
     */
    private String errorString = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_play_image, container, false);
        mImageView = (ImageView) rootView.findViewById(R.id.image_cover);
        mTextView = (TextView) rootView.findViewById(R.id.view_name);
        mMetaTextView = (TextView) rootView.findViewById(R.id.view_meta_information);
        mInfoData = (FrameLayout) rootView.findViewById(R.id.container_meta_data);
        mErrorLayout = (LinearLayout) rootView.findViewById(R.id.container_error);
        mErrorText = (TextView) rootView.findViewById(R.id.view_error_message);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.download_progress_bar);

        // Replays stored state into the new views; setErrorView runs last so that a stored error
        // hides the info panel.
        setText();
        setImageView();
        setErrorView();

        return rootView;
    }


    public void updateText(String s, String meta) {
        resetErrorView();
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        // A null name clears the text, while a null meta keeps the previous meta line.
        if (s != null) {
            text = s;
        } else {
            text = "";
        }

        if (meta != null) {
            metaText = meta;
        }
        setText();
    }

    public void updateBitmap(Bitmap b) {
        resetErrorView();
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        bitmap = b;
        setImageView();
    }


    public void showError(String error) {
        // Text and image are cleared before the error is stored because both calls reset the error
        // view; in the other order they would erase the new error at once.
        updateText(null, null);
        updateBitmap(null);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        errorString = error;
        setErrorView();
    }


    public void updateProgress(int progress) {
        resetErrorView();
        // A positive percentage, e.g. 42, replaces the meta line with Download 42 % and sets a
        // determinate bar at 42. Zero or less keeps the meta line and switches the bar to
        // indeterminate.
        if (progress > 0) {
            metaText = "Download " + progress + " %";
            setText();
        }
        // Hides the cover while a download runs. updateBitmap also hides the bar, so the lines
        // after it must show the bar again.
        updateBitmap(null);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            if (progress > 0) {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(progress);
            } else {
                mProgressBar.setIndeterminate(true);
            }
        }

    }


    public void cancelDownload() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
            // Clears the meta line only while it still holds a progress label, so meta text set by
            // updateText survives.
            if (metaText.contains("Download ")) {
                metaText = "";
                setText();
            }
        }
    }


    private void setText() {
        if (mTextView != null) {
            mTextView.setText(text);
        }
        if (mMetaTextView != null) {
            mMetaTextView.setText(metaText);
        }
    }


    private void setImageView() {
        if (mImageView != null) {
            mImageView.setImageBitmap(bitmap);
            // FIT_XY stretches the bitmap to the view bounds. A null bitmap hides the view with
            // INVISIBLE, so the layout keeps its space.
            if (bitmap != null) {
                mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                mImageView.setVisibility(View.VISIBLE);

            } else {
                mImageView.setVisibility(View.INVISIBLE);
            }
            mImageView.invalidate();
        }
    }


    private void setErrorView() {
        // Needs a non-empty message and all three views; otherwise nothing changes.
        if (errorString != null && errorString.length() > 0
                && mErrorText != null && mErrorLayout != null && mInfoData != null) {
            mErrorText.setText(errorString);
            mErrorLayout.setVisibility(View.VISIBLE);
            mInfoData.setVisibility(View.INVISIBLE);
        }
    }


    private void resetErrorView() {
        // errorString is cleared only when the views exist, so an error stored before onCreateView
        // is still shown by it.
        if (mInfoData != null && mErrorLayout != null) {
            mInfoData.setVisibility(View.VISIBLE);
            errorString = null;
            mErrorLayout.setVisibility(View.GONE);
        }
    }
}

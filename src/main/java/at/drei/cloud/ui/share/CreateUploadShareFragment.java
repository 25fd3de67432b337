/*
 * Upload-share variant of the create-share fragment. It inflates the upload layout, adds rows for
 * the file expiry period, file listing and maximum quota, and formats those values and the upload
 * limit, showing the "off" label for zero or negative numbers. The base class wires the common
 * rows after onCreateViewInternally returns. The done menu action calls executeCreateUploadShare
 * on the presenter.
 */
package at.drei.cloud.ui.share;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import at.drei.cloud.R;
import at.drei.cloud.util.FormatUtils;

public class CreateUploadShareFragment extends CreateShareFragment {
    private static final String LOG_TAG = CreateUploadShareFragment.class.getSimpleName();

    private TextView mFilesExpirePeriodView;
    private CheckBox mListFilesView;
    private TextView mMaxQuotaView;

    @Override
    protected View onCreateViewInternally(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        Log.v(LOG_TAG, "STATE: onCreateViewInternally (" + this + ")");
        // Not attached here, because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_create_upload_share, container, false
        );

        // ADVANCED
        initFileExpirePeriodViews(rootView);
        initListFilesViews(rootView);
        initMaxQuotaViews(rootView);

        return rootView;
    }

    // view initialization
    private void initFileExpirePeriodViews(View rootView) {
        mFilesExpirePeriodView = (TextView) rootView.findViewById(
                R.id.view_files_expire_period_value
        );

        // A tap only asks the presenter to open the dialog; the text changes when
        // updateFilesExpirePeriodViews is called back.
        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.container_files_expire_period);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.handleShowFilesExpirePeriodDialog();
            }
        });
    }

    private void initListFilesViews(View rootView) {
        mListFilesView = (CheckBox) rootView.findViewById(R.id.view_list_files_value);

        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.container_list_files);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // since the container is clicked and not the checkbox we are switching the boolean
                // value of the checkbox
                mPresenter.handleSetListFiles(!mListFilesView.isChecked());
            }
        });
    }

    private void initMaxQuotaViews(View rootView) {
        mMaxQuotaView = (TextView) rootView.findViewById(R.id.view_max_quota_value);

        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.container_max_quota);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.handleShowMaxQuotaDialog();
            }
        });
    }

    /**
     * Starts creating the share when the done action is selected.
     */
    @Override
    protected boolean onOptionsItemSelectedInternally(MenuItem item) {
        int id = item.getItemId();
        // Any other item returns false, so it is left to other handlers.
        if (id != R.id.action_share_setting_done) return false;
        startShareCreation();
        return true;
    }

    private void startShareCreation() {
        mPresenter.executeCreateUploadShare();
    }

    @Override
    public void updateLimitCountViews(int limitCount) {
        // Example: 3 is formatted as an upload count; 0 or a negative value shows "off".
        String value = limitCount > 0
            ? FormatUtils.createUploadsCountString(getContext(), limitCount)
            : getString(R.string.shares_option_value_off);
        mLimitCountView.setText(value);
    }

    public void updateFilesExpirePeriodViews(int filesExpirePeriod) {
        // A positive value is worded as a number of days; 0 or a negative value shows "off".
        String value = filesExpirePeriod > 0
            ? FormatUtils.createReadableAfterDayCountString(getContext(), filesExpirePeriod)
            : getString(R.string.shares_option_value_off);
        mFilesExpirePeriodView.setText(value);
    }

    public void updateListFilesViews(boolean isChecked) {
        mListFilesView.setChecked(isChecked);
    }

    public void updateMaxQuotaViews(long quota) {
        // A positive quota is shown as a readable byte size; 0 shows "off", which is also the
        // presenter's initial value.
        String value = quota > 0
            ? FormatUtils.createReadableByteCountString(quota)
            : getString(R.string.shares_option_value_off);
        mMaxQuotaView.setText(value);
    }
}

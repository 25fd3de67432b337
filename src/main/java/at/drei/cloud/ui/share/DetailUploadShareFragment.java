/*
 * Upload-share counterpart of the download detail fragment. It reads the upload share from the
 * presenter in onCreateInternally. When the base fragment builds its view, it fills the name,
 * path, dates, file expiry period, upload counter and notes. It shows the password action only for
 * protected shares. The QR and link wiring comes from the base class.
 */
package at.drei.cloud.ui.share;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.drei.cloud.R;
import at.drei.cloud.model.UploadShareData;
import at.drei.cloud.util.FormatUtils;

public class DetailUploadShareFragment extends DetailShareFragment
{
    private static final String LOG_TAG = DetailUploadShareFragment.class.getSimpleName();

    /**
     * Set in onCreate through the hook, before either view method runs.
     */
    private UploadShareData mUploadShare;

    @Override
    protected void onCreateInternally()
    {
        mUploadShare = mPresenter.getUploadShare();
    }

    @Override
    public View onCreateViewInternally(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(LOG_TAG, "STATE: onCreateViewInternally (" + this + ")");

        View view = inflater.inflate(R.layout.fragment_detail_upload_share, container, false);

        TextView nameTextView              = view.findViewById(R.id.view_name);
        TextView nodePathTextView          = view.findViewById(R.id.view_node_path);
        TextView createdTextView           = view.findViewById(R.id.view_created_date_value);
        TextView expireTextView            = view.findViewById(R.id.view_expire_date_value);
        TextView filesExpirePeriodTextView = view.findViewById(R.id.view_files_expire_period_value);
        TextView ulCountTextView           = view.findViewById(R.id.view_upload_count_value);
        TextView notesTextView             = view.findViewById(R.id.view_notes_value);

        nameTextView.setText(mUploadShare.getName());
        nodePathTextView.setText(mUploadShare.getNodePath());

        // Formatted with the base class's "d. MMM yyyy" pattern in the default locale and time
        // zone.
        createdTextView.setText(
                mDateForm.format(
                        mUploadShare.getCreatedAt()
                )
        );

        // Set expire date if available
        if (mUploadShare.getExpireAt() != null)
        {
            // A null expiry leaves the layout's text unchanged.
            expireTextView.setText(
                    mDateForm.format(
                            mUploadShare.getExpireAt()
                    )
            );
        }

        // Set files expire period if available
        if ((mUploadShare.getFilesExpirePeriod() != null)
                && (mUploadShare.getFilesExpirePeriod() > 0))
        {
            // A null period or one of 0 or less shows nothing. Otherwise the day count, for
            // example 7, goes to FormatUtils together with the context to produce readable text.
            filesExpirePeriodTextView.setText(
                    FormatUtils.createReadableDayCountString(
                            getContext(),
                            mUploadShare.getFilesExpirePeriod()
                    )
            );
        }

        // Set upload counter
        if ((mUploadShare.getMaxUploads() != null)
                && (mUploadShare.getMaxUploads() > 0))
        {
            // A null maximum or one of 0 or less uses the format without a maximum. For example, 2
            // of 5 passes "2" and "5" as the string arguments.
            ulCountTextView.setText(
                    String.format(
                            getString(R.string.shares_detail_ul_value_usage_max),
                            String.valueOf(mUploadShare.getCurrentUploads()),
                            String.valueOf(mUploadShare.getMaxUploads())
                    )
            );
        }
        else
        {
            // Only the current upload count fills this format.
            ulCountTextView.setText(
                    String.format(
                            getString(R.string.shares_detail_ul_value_usage),
                            String.valueOf(mUploadShare.getCurrentUploads())
                    )
            );
        }

        // Set notes if available
        if ((mUploadShare.getNotes() != null)
                && (mUploadShare.getNotes().length() > 0))
        {
            // Null or empty notes skip this line and keep the layout's default.
            notesTextView.setText(mUploadShare.getNotes());
        }

        return view;
    }

    @Override
    protected void initPasswordActionViews(View view)
    {
        ViewGroup passwordContainer = view.findViewById(R.id.container_action_password);

        // Only the protected flag decides here, whereas the download fragment also shows the
        // action for encrypted shares.
        if (mUploadShare.isProtected())
        {
            passwordContainer.setVisibility(View.VISIBLE);
            passwordContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The presenter shares the password it received through the activity's intent.
                    mPresenter.executeSharePassword();
                }
            });
        }
    }
}

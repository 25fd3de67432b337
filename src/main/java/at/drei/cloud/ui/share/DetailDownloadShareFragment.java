/*
 * Fills the share detail screen for a download share. onCreateInternally takes the share from the
 * presenter. The base fragment's onCreateView then calls onCreateViewInternally to inflate and
 * fill the text fields, and afterwards calls initPasswordActionViews. The presenter must already
 * hold the download share when this fragment is created, because every field read below
 * dereferences it.
 */
package at.drei.cloud.ui.share;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.drei.cloud.R;
import at.drei.cloud.model.DownloadShareData;

public class DetailDownloadShareFragment extends DetailShareFragment
{
    private static final String LOG_TAG = DetailDownloadShareFragment.class.getSimpleName();

    /**
     * Set once in onCreateInternally during onCreate. The base class builds the views later, so
     * both view methods can rely on it.
     */
    private DownloadShareData mDownloadShare;

    @Override
    protected void onCreateInternally()
    {
        mDownloadShare = mPresenter.getDownloadShare();
    }

    @Override
    public View onCreateViewInternally(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(LOG_TAG, "STATE: onCreateViewInternally (" + this + ")");

        View view = inflater.inflate(R.layout.fragment_detail_download_share, container, false);

        TextView nameTextView     = view.findViewById(R.id.view_name);
        TextView nodePathTextView = view.findViewById(R.id.view_node_path);
        TextView createdTextView  = view.findViewById(R.id.view_created_date_value);
        TextView expireTextView   = view.findViewById(R.id.view_expire_date_value);
        TextView dlCountTextView  = view.findViewById(R.id.view_download_count_value);
        TextView notesTextView    = view.findViewById(R.id.view_notes_value);

        nameTextView.setText(mDownloadShare.getName());
        nodePathTextView.setText(mDownloadShare.getNodePath());

        // Uses the base class's "d. MMM yyyy" pattern in the default locale, so the fifth day of
        // March reads as "5. Mar" followed by the four-digit year.
        createdTextView.setText(
                mDateForm.format(
                        mDownloadShare.getCreatedAt()
                )
        );

        // Set expire date if available
        if (mDownloadShare.getExpireAt() != null)
        {
            // When the expiry is null, the view keeps whatever text the layout gives it.
            expireTextView.setText(
                    mDateForm.format(
                            mDownloadShare.getExpireAt()
                    )
            );
        }

        // Set download counter
        if ((mDownloadShare.getMaxDownloads() != null)
                && (mDownloadShare.getMaxDownloads() > 0))
        {
            // A null limit or one of 0 or less is shown without a maximum. For example, 3 of a
            // maximum of 10 passes "3" and "10" as the two string arguments of the max format.
            dlCountTextView.setText(
                    String.format(
                            getString(R.string.shares_detail_dl_value_usage_max),
                            String.valueOf(mDownloadShare.getCurrentDownloads()),
                            String.valueOf(mDownloadShare.getMaxDownloads())
                    )
            );
        }
        else
        {
            // Only the current download count fills this format.
            dlCountTextView.setText(
                    String.format(
                            getString(R.string.shares_detail_dl_value_usage),
                            String.valueOf(mDownloadShare.getCurrentDownloads())
                    )
            );
        }

        // Set notes if available
        if ((mDownloadShare.getNotes() != null)
                && (mDownloadShare.getNotes().length() > 0))
        {
            // Null or empty notes leave the layout's default text in place.
            notesTextView.setText(mDownloadShare.getNotes());
        }

        return view;
    }

    @Override
    protected void initPasswordActionViews(View view)
    {
        ViewGroup passwordContainer = view.findViewById(R.id.container_action_password);

        // Shown for protected or encrypted shares. Otherwise the container keeps its layout
        // visibility and gets no click listener.
        if ((mDownloadShare.isProtected())
                || (mDownloadShare.isIsEncrypted()))
        {
            passwordContainer.setVisibility(View.VISIBLE);
            passwordContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The presenter shares the password it received from the activity's intent,
                    // not a value read from this share object.
                    mPresenter.executeSharePassword();
                }
            });
        }
    }
}

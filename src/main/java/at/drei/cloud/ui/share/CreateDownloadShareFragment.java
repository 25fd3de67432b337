/*
 * Builds the download-share settings screen inside CreateShareFragment: it inflates its own
 * layout, links the show-creator-name row to the presenter, and starts creation when the done menu
 * item is chosen. A tap only asks mPresenter for a change, and the check box is set only through
 * updateShowCreatorNameViews, which the activity calls from updateShowCreatorNameView.
 */
package at.drei.cloud.ui.share;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import at.drei.cloud.R;
import at.drei.cloud.util.FormatUtils;

public class CreateDownloadShareFragment extends CreateShareFragment {
    private static final String LOG_TAG = CreateDownloadShareFragment.class.getSimpleName();

    private CheckBox mCreatorNameView;

    @Override
    public View onCreateViewInternally(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(LOG_TAG, "STATE: onCreateViewInternally (" + this + ")");

        View rootView = inflater.inflate(R.layout.fragment_create_download_share, container, false);

        initShowCreatorNameView(rootView);

        return rootView;
    }

    private void initShowCreatorNameView(View rootView) {
        mCreatorNameView = rootView.findViewById(R.id.view_show_creator_name_value);
        ViewGroup showCreatorNameContainer = rootView.findViewById(R.id.container_show_creator_name);
        // The listener sits on the whole row, not the box. The box is not toggled here; only the
        // inverse of its current state goes to the presenter, so the box changes when
        // updateShowCreatorNameViews is called.
        showCreatorNameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showCreatorName = !mCreatorNameView.isChecked();
                mPresenter.handleSetShowCreatorName(showCreatorName);
            }
        });
    }

    @Override
    protected boolean onOptionsItemSelectedInternally(MenuItem item) {
        if (item.getItemId() == R.id.action_share_setting_done) {
            startShareCreation();
            return true;
        }

        return false;
    }

    private void startShareCreation() {
        mPresenter.executeCreateDownloadShare();
    }

    public void updateShowCreatorNameViews(boolean showCreatorName) {
        mCreatorNameView.setChecked(showCreatorName);
    }

    @Override
    public void updateLimitCountViews(int limitCount) {
        // Zero or any negative count shows the "off" text: 0 or -1 gives that string, while 5
        // gives the formatted downloads count for 5.
        String countString = limitCount > 0 ? FormatUtils.createDownloadsCountString(getContext(), limitCount) : getString(R.string.shares_option_value_off);
        mLimitCountView.setText(countString);
    }
}

/*
 * An abstract base for dialogs that track progress over byte counts, with a bar, a percentage text
 * and a converted "current/total" text, plus a positive button that appears only after finish.
 * Subclasses report progress through update and completion through finish, and both return early
 * while the fragment is not added. All progress values and the converted format are written in
 * onSaveInstanceState and read back in onViewCreated, so a recreated dialog redraws from the saved
 * numbers instead of starting indeterminate. mDialog is used in onViewCreated, onStart and
 * updateButtons and must be non-null by the time the view is created.
 */
package at.drei.cloud.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import at.drei.cloud.R;
import at.drei.cloud.util.FormatUtils;
import at.drei.cloud.util.UiUtils;

public abstract class ProgressBarDialogFragment extends BaseDialogFragment {

    /**
     * A percentage of 42.7 prints as "43 %"; "%%" produces the literal percent sign.
     */
    private static final String FORMAT_PERCENT = "%.0f %%";
    private static final String FORMAT_PERCENT_DEFAULT = "? %";

    /**
     * Format for the converted current/total pair. update replaces it with one from FormatUtils
     * when progress restarts at 0.
     */
    private static final String FORMAT_CONVERTED = "%d/%d";
    private static final String FORMAT_CONVERTED_DEFAULT = "?/?";

    private static final String STATE_FINISHED = "progress_finished";
    private static final String STATE_PROGRESS_CURRENT = "progress_current";
    private static final String STATE_PROGRESS_TOTAL = "progress_total";
    private static final String STATE_PROGRESS_FORMAT_CONV = "progress_format_conv";
    private static final String STATE_PROGRESS_CURRENT_CONV = "progress_current_conv";
    private static final String STATE_PROGRESS_TOTAL_CONV = "progress_total_conv";

    protected AlertDialog mDialog;
    /**
     * Set on the first show call so that later calls return without showing again.
     */
    protected boolean mShown = false;

    /**
     * Controls the positive button's visibility and the percentage shown when the total is 0.
     */
    private boolean mFinished = false;

    private ProgressBar mProgressBar;
    private TextView mPercentTextView;
    private TextView mAbsoluteTextView;
    private long mProgressCurrent = 0;
    private long mProgressTotal = 0;
    private String mProgressFormatConv = FORMAT_CONVERTED;
    /**
     * Converted counterparts of the byte counts, as produced by FormatUtils for the absolute text.
     */
    private int mProgressCurrentConv = 0;
    private int mProgressTotalConv = 0;


    /*
     * Shows the dialog only once.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (mShown) {
            return;
        }
        mShown = true;
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_progress_bar, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved values are read before the views are bound, so updateProgressBar below draws from
        // them.
        if (savedInstanceState != null) {
            mFinished = savedInstanceState.getBoolean(STATE_FINISHED);
            mProgressCurrent = savedInstanceState.getLong(STATE_PROGRESS_CURRENT, 0);
            mProgressTotal = savedInstanceState.getLong(STATE_PROGRESS_TOTAL, 0);
            mProgressFormatConv = savedInstanceState.getString(STATE_PROGRESS_FORMAT_CONV);
            mProgressCurrentConv = savedInstanceState.getInt(STATE_PROGRESS_CURRENT_CONV, 0);
            mProgressTotalConv = savedInstanceState.getInt(STATE_PROGRESS_TOTAL_CONV, 0);
        }

        mProgressBar = view.findViewById(R.id.view_progress_bar);
        mPercentTextView = view.findViewById(R.id.view_progress_percent);
        mAbsoluteTextView = view.findViewById(R.id.view_progress_absolute);

        int accentColor = mBrandingHelper.getAccentColor();
        UiUtils.setProgressBarColor(mProgressBar, true, accentColor);

        // On first creation the bar is indeterminate and shows "? %" and "?/?" until the first
        // update.
        if (savedInstanceState == null) {
            initProgressBar();
        } else {
            updateProgressBar();
        }

        mDialog.setView(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a dialog restored in the finished state shows its positive
        // button again.
        updateButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_FINISHED, mFinished);
        outState.putLong(STATE_PROGRESS_CURRENT, mProgressCurrent);
        outState.putLong(STATE_PROGRESS_TOTAL, mProgressTotal);
        outState.putString(STATE_PROGRESS_FORMAT_CONV, mProgressFormatConv);
        outState.putInt(STATE_PROGRESS_CURRENT_CONV, mProgressCurrentConv);
        outState.putInt(STATE_PROGRESS_TOTAL_CONV, mProgressTotalConv);
        super.onSaveInstanceState(outState);
    }

    /*
     * Clears the dismiss message of a retained dialog before its view is destroyed.
     */
    @Override
    public void onDestroyView() {
        if (mDialog != null && getRetainInstance()) {
            mDialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    protected void update(long progressCurrent, long progressTotal) {
        if (!isAdded()) return;

        // A current value of 0 marks the start of a transfer, and only then are the total, its
        // format and its converted total taken. For example, update(0, 5000) fixes the total at
        // 5000, and a later update(2500, 9999) keeps 5000, so the bar shows 50.
        if (progressCurrent == 0) {
            mProgressTotal = progressTotal;
            mProgressFormatConv = FormatUtils.createReadableByteIntervalFormat(mProgressTotal);
            mProgressTotalConv = FormatUtils.calculateTotalBytesProgress(mProgressTotal);
        }
        mProgressCurrent = progressCurrent;

        mProgressCurrentConv = FormatUtils.calculateCurrentBytesProgress(mProgressCurrent, mProgressTotal);
        updateProgressBar();
    }

    protected void finish() {
        if (!isAdded()) return;

        // Current is set equal to the total, so the bar reads 100 whatever the last update
        // reported.
        mProgressCurrent = mProgressTotal;
        mProgressCurrentConv = FormatUtils.calculateCurrentBytesProgress(mProgressCurrent, mProgressTotal);
        mFinished = true;
        updateProgressBar();
        updateButtons();
    }

    private void initProgressBar() {
        mProgressBar.setIndeterminate(true);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mPercentTextView.setText(FORMAT_PERCENT_DEFAULT);
        mAbsoluteTextView.setText(FORMAT_CONVERTED_DEFAULT);
    }

    private void updateProgressBar() {
        float progressPercentage = calculatePercentage(mProgressCurrent, mProgressTotal);
        // Any update leaves indeterminate mode, including one that restores a saved state.
        mProgressBar.setIndeterminate(false);
        // The cast truncates, so 99.6 draws the bar at 99 while the text rounds to "100 %".
        mProgressBar.setProgress((int) progressPercentage);
        mPercentTextView.setText(String.format(FORMAT_PERCENT, progressPercentage));
        mAbsoluteTextView.setText(String.format(mProgressFormatConv, mProgressCurrentConv, mProgressTotalConv));
    }

    private void updateButtons() {
        // Hidden with GONE until finish, so the only button appears once the work is done.
        mDialog.getButton(Dialog.BUTTON_POSITIVE)
                .setVisibility(mFinished ? View.VISIBLE : View.GONE);
    }

    private float calculatePercentage(long current, long total) {
        // A total of 0 avoids dividing by zero and reads 100 when finished, otherwise 0.
        if (total == 0) {
            return mFinished ? 100 : 0;
        }
        return (float) current / (float) total * 100;
    }

}

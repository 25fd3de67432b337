/*
 * Shows the platform date picker, opening on a date passed in or restored. The picked date, or a
 * cancel, is reported to the hosting activity through DatePickerDialogListener. Today and earlier
 * days cannot be picked, because the picker's minimum is set to this time tomorrow. The picker's
 * current day is written to saved state so it survives recreation, and the accent colour is
 * applied in onStart, once the dialog's buttons exist.
 */
package at.drei.cloud.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.util.UiUtils;

import java.util.Calendar;

/**
 * {@link DialogFragment} which shows a {@link DatePickerDialog}.
 * <p>
 * The final selected {@link java.util.Calendar} date can be received by implementation of {@link DatePickerDialogListener}.
 * </p>
 */
public class DatePickerDialogFragment extends DialogFragment {

    private static final String BUNDLE_KEY_DATE = "date";
    private static final String STATE_KEY_DATE  = "date";

    protected DreiCloudApplication mApplication;
    protected BrandingHelper mBrandingHelper;
    private DatePickerDialogListener mListener;
    private DatePickerDialog mDatePickerDialog;
    private DatePicker      mDatePicker;
    /**
     * Initial date for the picker; only read while the dialog is built.
     */
    private Calendar        mDate;

    public interface DatePickerDialogListener {
        void onDateSet(Calendar date);
        void onDateCancel();
    }

    public static DatePickerDialogFragment newInstance(Calendar date) {
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_DATE, date);
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Calendar dateCalendar = Calendar.getInstance();
        // The fresh Calendar keeps the current time of day, and only year, month and day are
        // replaced. Reading from the picker rather than mDate keeps a date the user scrolled to
        // but did not confirm.
        dateCalendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        outState.putSerializable(STATE_KEY_DATE, dateCalendar);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The hosting activity must implement the listener; a parent fragment is not
            // considered here.
            mListener = (DatePickerDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + DatePickerDialogListener.class.getName() + "!");
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        // Saved state wins over the arguments after recreation, and today is used when neither
        // supplies a date, so the picker always has a starting date.
        if (savedInstanceState == null) {
            mDate = (Calendar) arguments.getSerializable(BUNDLE_KEY_DATE);
        } else if (savedInstanceState.containsKey(STATE_KEY_DATE)) {
            mDate = (Calendar) savedInstanceState.getSerializable(STATE_KEY_DATE);
        }

        if (mDate == null) {
            mDate = Calendar.getInstance();
        }

        mDatePickerDialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker's zero-based month matches Calendar.MONTH, so it is set directly; the
                // time of day is the current one.
                Calendar date = Calendar.getInstance();
                date.set(year, month, dayOfMonth);

                mListener.onDateSet(date);
            }
        }, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));

        // Example: at 15:30 on the 10th, minDate becomes 15:30 on the 11th, so the 10th and
        // earlier cannot be chosen.
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.DAY_OF_MONTH, 1);
        minDate.add(Calendar.HOUR_OF_DAY, 0);

        mDatePicker = mDatePickerDialog.getDatePicker();
        mDatePicker.setMinDate(minDate.getTimeInMillis());

        return mDatePickerDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Branding waits for onStart because the base onStart shows the dialog, and its buttons
        // are looked up only after that.
        brandViews(mDatePickerDialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Runs when the dialog is cancelled rather than confirmed, so the listener hears back
        // either way.
        mListener.onDateCancel();
    }

    private void brandViews(DatePickerDialog dialog) {
        // The application and branding helper are looked up here on first use, since onCreate is
        // not overridden in this class.
        mApplication = (DreiCloudApplication) getActivity().getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();
        int accentColor = mBrandingHelper.getAccentColor();

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(positiveButton != null) {
            positiveButton.setTextColor(accentColor);
        }
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(accentColor);
        }

        UiUtils.setDatePickerDialogHeaderBgColor(mDatePickerDialog, accentColor);
    }
}

package at.drei.cloud.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for number fields. An edit is accepted only when the whole resulting text is a
 * number between min and max (both inclusive), or when it leaves the field empty.
 */
public class MinMaxInputFilter implements InputFilter {

    private final long mMin;
    private final long mMax;

    public MinMaxInputFilter(long min, long max) {
        mMin = min;
        mMax = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        // The text the field would hold after this edit, e.g. "12" + "3" typed at the end gives
        // "123".
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length()).toString();

        // An empty field is allowed, so the last digit can be deleted.
        if (result.isEmpty()) {
            return null;
        }

        try {
            long value = Long.parseLong(result);
            if (value >= mMin && value <= mMax) {
                // null keeps the edit as it is.
                return null;
            }
        } catch (NumberFormatException e) {
            // Not a number, or beyond the long range: rejected below.
        }

        // An empty replacement drops the edit.
        return "";
    }
}

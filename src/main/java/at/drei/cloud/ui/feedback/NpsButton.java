package at.drei.cloud.ui.feedback;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import at.drei.cloud.R;

/**
 * Shows a cyclic button.
 * Defaults to a circle outline. Optionally, it draws a (filled) circle with alternative colors for
 * text and selection.
 */
public class NpsButton extends View {

    // Bundle stuff
    private static final String STATE_KEY_BASE = "base";
    private static final String STATE_KEY_COLOR = "color";
    private static final String STATE_KEY_TEXT = "text";
    private static final String STATE_KEY_SELECTED = "selected";
    // Attributes
    private int mColor;
    private CharSequence mText;
    private boolean mSelected;
    // Internal
    private Paint mBgPaint;
    private Paint mSelBgPaint;
    private Paint mTextPaint;
    private Paint mSelTextPaint;


    public NpsButton(Context context) {
        super(context);

        init();
    }

    public NpsButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Styleable indexes: 0 = selected, 1 = text, 2 = color
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NpsButton);
        // Index 2 is the color attribute. When it is absent from XML, the app accent color is
        // used.
        mColor = a.getColor(2,
                            context.getResources().getColor(R.color.app_color_accent));
        mText = a.getText(1);
        mSelected = a.getBoolean(0, false);
        a.recycle();

        // init() must run after the attributes are read so the paints pick up mColor. In the
        // one-argument constructor mColor is still 0 (transparent) until setColor is called.
        init();
    }

    private void init() {
        mBgPaint = new Paint();
        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setColor(mColor);

        mSelBgPaint = new Paint();
        mSelBgPaint.setStyle(Paint.Style.FILL);
        mSelBgPaint.setColor(mColor);

        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mSelTextPaint = new Paint();
        mSelTextPaint.setStyle(Paint.Style.FILL);
        mSelTextPaint.setColor(Color.WHITE);
        mSelTextPaint.setTextAlign(Paint.Align.CENTER);
        mSelTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Only the color-dependent paints are updated. mSelTextPaint always stays white.
     */
    private void reinit() {
        mBgPaint.setColor(mColor);
        mSelBgPaint.setColor(mColor);
        mTextPaint.setColor(mColor);
    }

    /**
     * Sets the primary color.
     */
    public void setColor(int color) {
        mColor = color;

        reinit();
        invalidate();
    }

    /**
     * Sets the button text.
     */
    public void setText(CharSequence text) {
        mText = text;
        invalidate();
    }

    /**
     * Sets the selection status.
     */
    @Override
    public void setSelected(boolean selected) {
        // Does not call super, so only mSelected, not View's own selected state, decides how the
        // button is drawn.
        mSelected = selected;
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle state = new Bundle();
        state.putParcelable(STATE_KEY_BASE, superState);
        state.putInt(STATE_KEY_COLOR, mColor);
        state.putCharSequence(STATE_KEY_TEXT, mText);
        state.putBoolean(STATE_KEY_SELECTED, mSelected);

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable(STATE_KEY_BASE);
            // The key names must match those written in onSaveInstanceState. The base state is
            // handed back to View unchanged.
            mColor = bundle.getInt(STATE_KEY_COLOR);
            reinit();
            mText = bundle.getCharSequence(STATE_KEY_TEXT);
            mSelected = bundle.getBoolean(STATE_KEY_SELECTED);
            super.onRestoreInstanceState(superState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mSelected) {
            drawSelected(canvas);
        } else {
            drawNotSelected(canvas);
        }
    }

    // Draw a filled circle with selected color and white text
    private void drawSelected(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The smaller side sets the size so the circle fits both dimensions. For example, 120x80
        // gives size 80, radius 40 and font size 26.
        int size = Math.min(width, height);
        int cx = width / 2;
        int cy = height / 2;

        // Draw the filled circle
        float radius = size / 2;
        canvas.drawCircle(cx, cy, radius, mSelBgPaint);

        // Draw the text, set some clever sizes
        int fontSize = size / 3;
        mSelTextPaint.setTextSize(fontSize);

        // Must be one line

        // Get the base line of the text
        //  (left, bottom) ... left border, bottom border (base line)
        float ascent = mSelTextPaint.ascent();
        float descent = mSelTextPaint.descent();
        // ascent is negative, so this centers the text vertically. For example, ascent -20 and
        // descent 5 give y = cy + 7.5.
        float y = cy - (descent + ascent) / 2;
        // mText must be non-null before the first draw.
        canvas.drawText(mText.toString(), cx, (int)y, mSelTextPaint);
    }

    // Draw a button with only a circle outline and colored text
    private void drawNotSelected(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int size = Math.min(width, height);
        int cx = width / 2;
        int cy = height / 2;

        // Draw the circle
        float strokeWidth = size / 15f;
        mBgPaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(cx, cy, (int)(size / 2f - strokeWidth / 2), mBgPaint);

        // Draw the text, set some clever sizes
        int fontSize = size / 3;
        mTextPaint.setTextSize(fontSize);

        // Must be one line

        // Get the base line of the text
        //  (left, bottom) ... left border, bottom border (base line)
        float ascent = mTextPaint.ascent();
        float descent = mTextPaint.descent();
        float y = cy - (descent + ascent) / 2;
        canvas.drawText(mText.toString(), cx, (int)y, mTextPaint);
    }
}

/*
 * A four-digit keypad built as a TableLayout: it inflates its button layout into itself and
 * registers itself as the click handler for the ten digit buttons and the backspace button. Each
 * click is looked up by view id and passed on to one registered OnKeyClickListener, either as the
 * digit text or as a backspace event. The keypad keeps no entered value of its own, so the
 * listener has to build and trim the input.
 */
package at.drei.cloud.ui.applock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;

import at.drei.cloud.R;

public class NumberKeyboardView extends TableLayout implements View.OnClickListener {

    /**
     * The single receiver of key events; it stays null until setOnKeyClickListener is called, and
     * while it is null every click is dropped.
     */
    private NumberKeyboardView.OnKeyClickListener mListener;

    public NumberKeyboardView(Context context) {
        super(context);
        init(context);
    }

    public NumberKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors run this. Inflating with attachToRoot true makes the layout's buttons
     * children of this view, which is why the findViewById calls below can find them.
     */
    private void init(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_number_keyboard, this, true);

        findViewById(R.id.button_1).setOnClickListener(this);
        findViewById(R.id.button_2).setOnClickListener(this);
        findViewById(R.id.button_3).setOnClickListener(this);
        findViewById(R.id.button_4).setOnClickListener(this);
        findViewById(R.id.button_5).setOnClickListener(this);
        findViewById(R.id.button_6).setOnClickListener(this);
        findViewById(R.id.button_7).setOnClickListener(this);
        findViewById(R.id.button_8).setOnClickListener(this);
        findViewById(R.id.button_9).setOnClickListener(this);
        findViewById(R.id.button_0).setOnClickListener(this);
        findViewById(R.id.button_backspace).setOnClickListener(this);
    }

    /**
     * Replaces any earlier listener; passing null stops delivery.
     */
    public void setOnKeyClickListener(NumberKeyboardView.OnKeyClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Each digit id maps to its digit as a one-character string (button_7 gives "7"), so
        // listeners can append values straight to a string.
        switch (view.getId()) {
            case R.id.button_1:

                if(mListener != null) this.mListener.onValueKeyClick("1");

                break;
            case R.id.button_2:

                if(mListener != null) this.mListener.onValueKeyClick("2");

                break;
            case R.id.button_3:

                if(mListener != null) this.mListener.onValueKeyClick("3");

                break;
            case R.id.button_4:

                if(mListener != null) this.mListener.onValueKeyClick("4");

                break;
            case R.id.button_5:

                if(mListener != null) this.mListener.onValueKeyClick("5");

                break;
            case R.id.button_6:

                if(mListener != null) this.mListener.onValueKeyClick("6");

                break;
            case R.id.button_7:

                if(mListener != null) this.mListener.onValueKeyClick("7");

                break;
            case R.id.button_8:

                if(mListener != null) this.mListener.onValueKeyClick("8");

                break;
            case R.id.button_9:

                if(mListener != null) this.mListener.onValueKeyClick("9");

                break;
            case R.id.button_0:

                if(mListener != null) this.mListener.onValueKeyClick("0");

                break;
            case R.id.button_backspace:

                if(mListener != null) this.mListener.onBackspaceKeyClick();

                break;
            // Only the eleven ids registered in init reach this handler, so other ids are ignored.
            default:
                break;
        }
    }

    /**
     * Callbacks get a digit string per value key and no argument for backspace.
     */
    public interface OnKeyClickListener {

        void onValueKeyClick(String value);

        void onBackspaceKeyClick();

    }
}

/*
 * Inflates a layout of ten NpsButton children and turns a tap on one of them into a score from 1
 * to 10, where 0 means nothing has been picked yet. Taps and setScore both go through updateScore,
 * which selects exactly one button and reports the score to the single listener. setColor sends
 * one color to every button. The score is saved in a Bundle next to the parent's state; restoring
 * it sets only the field and does not reselect buttons or call the listener.
 */
package at.drei.cloud.ui.feedback;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import at.drei.cloud.R;

/**
 * Allows to show a score from 1 to 10.
 */
public class NpsView extends RelativeLayout implements View.OnClickListener {

    // Bundle stuff
    private static final String STATE_KEY_BASE = "base";
    /**
     * The score is stored under this key, and the parent's own state is stored under the base key
     * in the same Bundle.
     */
    private static final String STATE_KEY_SCORE = "score";
    // Buttons
    private NpsButton[] mButtons = new NpsButton[10];
    // State
    private int mScore = 0;
    // Callbacks
    private OnScoreChangeListener mListener;


    public interface OnScoreChangeListener {
        // Changed to a new score [1, 10]
        void onScoreChange(int score);
    }


    public NpsView(Context context) {
        super(context);
        init(context);
    }

    public NpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // Passing true adds the inflated children to this layout, which lets the findViewById
        // calls below find them; each id must belong to an NpsButton or the cast throws.
        inflater.inflate(R.layout.view_nps, this, true);

        // Find the buttons
        mButtons[0] = (NpsButton) findViewById(R.id.button_score_1);
        // Index is score minus one: button_score_2 sits at index 1, button_score_10 at index 9.
        mButtons[1] = (NpsButton) findViewById(R.id.button_score_2);
        mButtons[2] = (NpsButton) findViewById(R.id.button_score_3);
        mButtons[3] = (NpsButton) findViewById(R.id.button_score_4);
        mButtons[4] = (NpsButton) findViewById(R.id.button_score_5);
        mButtons[5] = (NpsButton) findViewById(R.id.button_score_6);
        mButtons[6] = (NpsButton) findViewById(R.id.button_score_7);
        mButtons[7] = (NpsButton) findViewById(R.id.button_score_8);
        mButtons[8] = (NpsButton) findViewById(R.id.button_score_9);
        mButtons[9] = (NpsButton) findViewById(R.id.button_score_10);

        // Listen on score click
        for (NpsButton button : mButtons) {
            // All ten buttons share this view as click listener; onClick tells them apart by view
            // id.
            button.setOnClickListener(this);
        }
    }

    /**
     * Set a listener to get notified on score changes.
     */
    public void setOnScoreChangeListener(OnScoreChangeListener listener) {
        mListener = listener;
    }

    /**
     * @return the currently set score [1, 10]; or 0 if not set
     */
    public int getScore() {
        return mScore;
    }


    /**
     * @param score [1, 10]
     */
    public void setScore(int score) {
        // Only 1 to 10 is accepted, so the "no score" value 0 cannot be set here, and
        // mButtons[score - 1] in updateScore stays inside the array.
        if (score < 1 || score > 10) {
            throw new IllegalArgumentException("Invalid score: " + score);
        }
        mScore = score;
        updateScore();
    }

    /**
     * Sets the primary color.
     */
    public void setColor(int color) {
        for (NpsButton button : mButtons) {
            button.setColor(color);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle state = new Bundle();
        state.putParcelable(STATE_KEY_BASE, superState);
        state.putInt(STATE_KEY_SCORE, mScore);

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable(STATE_KEY_BASE);
            // A missing key yields 0; no updateScore call follows, so no listener is notified
            // here.
            mScore = bundle.getInt(STATE_KEY_SCORE);
            super.onRestoreInstanceState(superState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onClick(View view) {
        // Selected button
        int id = view.getId();

        // Find the button that was clicked
        for (int i = 0; i < mButtons.length; i++) {
            NpsButton button = mButtons[i];
            // The first button whose id matches sets the score to index plus one, e.g. index 6
            // gives score 7.
            if (button.getId() == id) {
                mScore = i + 1;
                break;
            }
        }

        // Update the score UI
        updateScore();
    }

    /**
     * Updates the score UI.
     * Selects the score button as set in mScore and notifies about score change.
     */
    private void updateScore() {
        // Clearing every button first leaves only the chosen one selected; mScore must be between
        // 1 and 10 for the index below.
        for (NpsButton button : mButtons) {
            button.setSelected(false);
        }
        mButtons[mScore - 1].setSelected(true);

        // Notify
        if (mListener != null) {
            // Fires on every update, also when the already selected button is tapped again.
            mListener.onScoreChange(mScore);
        }
    }
}

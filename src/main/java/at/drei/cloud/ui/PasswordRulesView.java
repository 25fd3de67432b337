/*
 * A compound view that lists up to six password requirements, each as a row with an icon and a
 * text whose tint shows whether the rule is met. init inflates the layout into this LinearLayout
 * and wraps each row in a RuleView stored at a fixed index. Callers use paired show/set methods
 * per rule to toggle visibility and the satisfied state, and the length rule also takes its
 * number. The visibility and satisfied state of every row are saved in one nested bundle per index
 * and restored from it, while the row texts are not saved.
 */
package at.drei.cloud.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import at.drei.cloud.R;

public class PasswordRulesView extends LinearLayout {

    /**
     * Three-state values taken by the set...Satisfied methods. Any other int is drawn like
     * UNKNOWN, because setSatisfied's last branch catches everything that is neither TRUE nor
     * FALSE.
     */
    public static final int RULE_SATISFIED_UNKNOWN = 0;
    public static final int RULE_SATISFIED_FALSE = -1;
    public static final int RULE_SATISFIED_TRUE = 1;

    /**
     * Positions in mRuleViews. They also name the saved bundles through "rule_%d", so changing the
     * order makes saved state restore into different rows.
     */
    private static final int RULE_IDX_LENGTH = 0;
    private static final int RULE_IDX_LETTER = 1;
    private static final int RULE_IDX_UC_LETTER = 2;
    private static final int RULE_IDX_LC_LETTER = 3;
    private static final int RULE_IDX_NUMERIC_CHARS = 4;
    private static final int RULE_IDX_SPECIAL_CHARS = 5;

    private static final String STATE_KEY_BASE = "base";
    /**
     * Formatted with the row index, for example "rule_2" for the upper case letter row.
     */
    private static final String STATE_KEY_RULE = "rule_%d";
    private static final String STATE_KEY_RULE_VISIBLE = "rule_visible";
    private static final String STATE_KEY_RULE_SATISFIED = "rule_satisfied";

    /**
     * Six slots, one per RULE_IDX constant, all filled by init.
     */
    private RuleView[] mRuleViews;

    public PasswordRulesView(Context context) {
        super(context);
        // The array must exist before init, which writes every slot.
        mRuleViews = new RuleView[6];
        init(context);
    }

    public PasswordRulesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRuleViews = new RuleView[6];
        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the rows its children, which lets the findViewById calls
        // below find them.
        layoutInflater.inflate(R.layout.view_password_rules, this, true);

        mRuleViews[RULE_IDX_LENGTH] = new RuleView(
                getContext(),
                findViewById(R.id.container_requirement_length),
                findViewById(R.id.icon_requirement_length),
                findViewById(R.id.text_requirement_length)
        );
        mRuleViews[RULE_IDX_LETTER] = new RuleView(
                getContext(),
                findViewById(R.id.container_requirement_letter),
                findViewById(R.id.icon_requirement_letter),
                findViewById(R.id.text_requirement_letter)
        );
        mRuleViews[RULE_IDX_UC_LETTER] = new RuleView(
                getContext(),
                findViewById(R.id.container_requirement_upper_case_letter),
                findViewById(R.id.icon_requirement_upper_case_letter),
                findViewById(R.id.text_requirement_upper_case_letter)
        );
        mRuleViews[RULE_IDX_LC_LETTER] = new RuleView(
                getContext(),
                findViewById(R.id.container_requirement_lower_case_letter),
                findViewById(R.id.icon_requirement_lower_case_letter),
                findViewById(R.id.text_requirement_lower_case_letter)
        );
        mRuleViews[RULE_IDX_NUMERIC_CHARS] = new RuleView(
                getContext(),
                findViewById(R.id.container_requirement_numeric_character),
                findViewById(R.id.icon_requirement_numeric_character),
                findViewById(R.id.text_requirement_numeric_character)
        );
        mRuleViews[RULE_IDX_SPECIAL_CHARS] = new RuleView(
                getContext(),
                findViewById(R.id.container_requirement_special_character),
                findViewById(R.id.icon_requirement_special_character),
                findViewById(R.id.text_requirement_special_character)
        );
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the superclass state in a Bundle under "base" alongside one nested bundle per
        // rule.
        Parcelable base = super.onSaveInstanceState();
        Bundle bundle = new Bundle();

        bundle.putParcelable(STATE_KEY_BASE, base);
        onSaveInstanceState(bundle);

        return bundle;
    }

    private void onSaveInstanceState(Bundle bundle) {
        for (int i = 0; i < mRuleViews.length; i++) {
            RuleView view = mRuleViews[i];
            bundle.putBundle(String.format(STATE_KEY_RULE, i), view.saveInstanceState());
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state that is not a Bundle is handed to the superclass unchanged.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
        } else {
            Bundle bundle = (Bundle) state;
            // The superclass receives only its own saved Parcelable, not the wrapper bundle.
            super.onRestoreInstanceState(bundle.getParcelable(STATE_KEY_BASE));
            onRestoreInstanceState(bundle);
        }
    }

    private void onRestoreInstanceState(Bundle bundle) {
        for (int i = 0; i < mRuleViews.length; i++) {
            RuleView view = mRuleViews[i];
            // A missing index yields null, which restoreInstanceState ignores, leaving that row as
            // it is.
            view.restoreInstanceState(bundle.getBundle(String.format(STATE_KEY_RULE, i)));
        }
    }

    public void showLengthRequirement(boolean show) {
        mRuleViews[RULE_IDX_LENGTH].setVisible(show);
    }

    public void setLengthRequirement(int length) {
        // The length is filled into the string resource's format argument. This text is not part
        // of the saved state.
        String requirementText = getResources().getString(R.string.password_requirement_length, length);
        mRuleViews[RULE_IDX_LENGTH].setText(requirementText);
    }

    public void setLengthRequirementSatisfied(int satisfied) {
        mRuleViews[RULE_IDX_LENGTH].setSatisfied(satisfied);
    }

    public void showLetterRequirement(boolean show) {
        mRuleViews[RULE_IDX_LETTER].setVisible(show);
    }

    public void setLetterRequirementSatisfied(int satisfied) {
        mRuleViews[RULE_IDX_LETTER].setSatisfied(satisfied);
    }

    public void showUpperCaseLetterRequirement(boolean show) {
        mRuleViews[RULE_IDX_UC_LETTER].setVisible(show);
    }

    public void setUpperCaseLetterRequirementSatisfied(int satisfied) {
        mRuleViews[RULE_IDX_UC_LETTER].setSatisfied(satisfied);
    }

    public void showLowerCaseLetterRequirement(boolean show) {
        mRuleViews[RULE_IDX_LC_LETTER].setVisible(show);
    }

    public void setLowerCaseLetterRequirementSatisfied(int satisfied) {
        mRuleViews[RULE_IDX_LC_LETTER].setSatisfied(satisfied);
    }

    public void showNumericCharacterRequirement(boolean show) {
        mRuleViews[RULE_IDX_NUMERIC_CHARS].setVisible(show);
    }

    public void setNumericCharacterRequirementSatisfied(int satisfied) {
        mRuleViews[RULE_IDX_NUMERIC_CHARS].setSatisfied(satisfied);
    }

    public void showSpecialCharacterRequirement(boolean show) {
        mRuleViews[RULE_IDX_SPECIAL_CHARS].setVisible(show);
    }

    public void setSpecialCharacterRequirementSatisfied(int satisfied) {
        mRuleViews[RULE_IDX_SPECIAL_CHARS].setSatisfied(satisfied);
    }

    /**
     * Holds one row's views and its satisfied value. The satisfied value is the only row state
     * that cannot be read back from the views.
     */
    private static class RuleView {

        private Context mContext;
        private LinearLayout mContainer;
        private ImageView mIcon;
        private TextView mText;

        /**
         * Starts as UNKNOWN, but the icon and colour are not touched until setSatisfied runs, so
         * the row first shows what the layout declares.
         */
        private int mIsSatisfied = RULE_SATISFIED_UNKNOWN;

        public RuleView(Context context, View container, View icon, View text) {
            mContext = context;
            // The layout ids passed in must be a LinearLayout, an ImageView and a TextView, or
            // these casts throw while init runs.
            mContainer = (LinearLayout) container;
            mIcon = (ImageView) icon;
            mText = (TextView) text;
        }

        public boolean isVisible() {
            return mContainer.getVisibility() == View.VISIBLE;
        }

        public void setVisible(boolean show) {
            // GONE rather than INVISIBLE, so hidden rows take no space in the list.
            mContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        public void setText(String text) {
            mText.setText(text);
        }

        public int isSatisfied() {
            return mIsSatisfied;
        }

        private void setSatisfied(int satisfied) {
            // Stored first so that isSatisfied and the saved state match what is drawn.
            mIsSatisfied = satisfied;
            Resources resources = mContext.getResources();

            Drawable icon;
            int color;
            // 1 selects the satisfied icon and colour, -1 selects the not-satisfied pair, and 0 or
            // any other value selects the plain icon with the unknown colour.
            if (mIsSatisfied == RULE_SATISFIED_TRUE) {
                icon = resources.getDrawable(R.drawable.ic_password_rule_satisfied_black_24dp);
                color = resources.getColor(R.color.password_rule_satisfied);
            } else if (mIsSatisfied == RULE_SATISFIED_FALSE) {
                icon = resources.getDrawable(R.drawable.ic_password_rule_not_satisfied_black_24dp);
                color = resources.getColor(R.color.password_rule_not_satisfied);
            } else {
                icon = resources.getDrawable(R.drawable.ic_password_rule_black_24dp);
                color = resources.getColor(R.color.password_rule_unknown);
            }

            // The icon and the text get the same colour, so both reflect the state together.
            DrawableCompat.setTint(icon, color);
            mIcon.setImageDrawable(icon);
            mText.setTextColor(color);
        }

        private Bundle saveInstanceState() {
            Bundle bundle = new Bundle();

            // Visibility is read from the container, so a row hidden by the layout and never shown
            // is saved as hidden.
            bundle.putBoolean(STATE_KEY_RULE_VISIBLE, isVisible());
            bundle.putInt(STATE_KEY_RULE_SATISFIED, isSatisfied());

            return bundle;
        }

        private void restoreInstanceState(Bundle bundle) {
            // Null when the outer bundle had no entry for this row's index.
            if (bundle == null) {
                return;
            }

            // Restoring through setSatisfied also redraws the icon and text colour.
            setVisible(bundle.getBoolean(STATE_KEY_RULE_VISIBLE));
            setSatisfied(bundle.getInt(STATE_KEY_RULE_SATISFIED));
        }

    }

}

/*
 * Collects the existing encryption password and hands it to the shared presenter for a key pair
 * check. The fragment borrows the presenter from its hosting EncryptSetupActivity in onAttach and
 * onCreate, so it works only inside that activity, and the branding helper must be fetched before
 * onCreateView or onStart use it. The toolbar's done action reads the field and calls
 * executeCheckEncryptionPassword. If the presenter later reports an invalid password, the activity
 * routes it back through showError, which shows the message inline on the text input layout.
 */
package at.drei.cloud.ui.crypto;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.util.UiUtils;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 */
public class EncryptEnterPasswordFragment extends EncryptSetupFragment {
    /* UI elements */
    private EditText mPasswordView;
    private TextInputLayout mPasswordContainer;

    protected BrandingHelper mBrandingHelper;

    private EncryptSetupContract.Presenter mPresenter;

    private EncryptSetupActivity mActivity;

    public EncryptEnterPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast ties this fragment to EncryptSetupActivity; any other host fails here with
            // a ClassCastException that names the context.
            mActivity = (EncryptSetupActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    EncryptSetupActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity creates its presenter before calling super.onCreate, so a fragment restored
        // during that call still finds the presenter ready here.
        mPresenter = mActivity.getPresenter();
        mBrandingHelper = mPresenter.getBrandingHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_encrypt_enter_password,
                container, false);

        // Without this flag onCreateOptionsMenu is never called and the done action does not
        // appear.
        setHasOptionsMenu(true);

        mPasswordContainer = (TextInputLayout) view.findViewById(R.id.container_password);
        mPasswordView = (EditText) view.findViewById(R.id.view_password);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        setViewColors();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_crypto_action, menu);

        setMenuIconColor(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                attemptCheckKeyPair();
                break;

            default:
                return false;
        }

        return true;
    }

    private void attemptCheckKeyPair() {
        // Reset errors.
        mPasswordContainer.setErrorEnabled(false);

        // Store values at the time of the check key pair attempt.
        String password = mPasswordView.getText().toString();

        // Nothing is validated locally; even an empty string goes to the presenter, which opens a
        // non-cancelable progress dialog and asks the service to check the key pair.
        mPresenter.executeCheckEncryptionPassword(password);
    }

    @Override
    public void showError(int messageId) {
        // Reached through the activity's showError when the presenter gets
        // CRYPTO_PASSWORD_INVALID; the error stays visible until the next done press clears it in
        // attemptCheckKeyPair.
        mPasswordContainer.setError(getResources().getString(messageId));
        mPasswordContainer.setErrorEnabled(true);
    }

    private void setMenuIconColor(Menu menu) {
        int iconColor = mBrandingHelper.getToolBarIconTextColor();

        UiUtils.setToolbarMenuIconColor(menu, iconColor);
    }

    private void setViewColors() {
        int themeColor = mBrandingHelper.getAccentColor();

        // Focus is requested on every onStart, so the password field takes focus whenever the
        // screen becomes visible again.
        mPasswordView.requestFocus();

        UiUtils.setEditTextBgColor(mPasswordView, themeColor);
    }
}

/*
 * Hosts the OAuth authorization page in a WebView and watches each navigation the page makes. A
 * URL starting with the configured redirect scheme ends the flow and is handed to the login
 * presenter. URLs that look unrelated to OAuth are sent to an outside viewer, and everything else
 * loads inside the WebView. The presenter comes from the hosting LoginActivity, so onAttach must
 * run before onCreate, and both must run before the view is built.
 */
package at.drei.cloud.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import at.drei.cloud.R;

public class OAuthLoginFragment extends Fragment implements LoginFragment {

    /**
     * Bundle key under which the caller passes the authorization URL; onCreateView reads the same
     * literal key.
     */
    public final static String BUNDLE_KEY_AUTHORIZATION_URL = "authorization_url";

    private LoginActivity mActivity;
    private LoginContract.Presenter mPresenter;

    private WebView mWebView;

    private String mOAuthRedirectScheme;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a LoginActivity because the presenter is taken from it in onCreate; any
        // other context fails here with a message naming that context.
        try {
            mActivity = (LoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + LoginActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = mActivity.getPresenter();

        // Prefix that marks the final OAuth redirect; it is compared with plain startsWith, so it
        // should include whatever separator follows the scheme.
        mOAuthRedirectScheme = getResources().getString(R.string.oauth_redirect_scheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The authorization URL is required, so building the view without arguments fails
        // immediately.
        if (args == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        String authorizationUrl = args.getString("authorization_url");

        View view = inflater.inflate(R.layout.fragment_oauth_login, container, false);

        mWebView = (WebView) view.findViewById(R.id.webview);

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage are switched on for the authorization page running in this
        // WebView.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                // The redirect test must come before the external test, because a redirect URL
                // containing neither "/oauth/" nor "client_id=" would otherwise be passed to an
                // outside viewer and never reach the presenter.
                if (isOAuthRedirectUrl(url)) {
                    completeOAuthAuthorization(url);
                    // Returning true stops the WebView from loading the URL itself.
                    return true;
                } else if(isExternalUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            }
        });


        // The authorization URL is loaded only on first creation, not when the fragment is rebuilt
        // from saved state.
        if (savedInstanceState == null) {
            startOAuthAuthorization(authorizationUrl);
        }

        return view;
    }

    private void startOAuthAuthorization(String url) {
        mWebView.loadUrl(url);
    }

    private void completeOAuthAuthorization(String url) {
        mPresenter.executeLogin(url);
    }

    private boolean isOAuthRedirectUrl(String url) {
        return url.startsWith(mOAuthRedirectScheme);
    }

    /**
     * A URL counts as external only when it lacks both markers: a path under /oauth/ or a query
     * containing client_id= keeps it in the WebView, while a help page path with neither goes to
     * ACTION_VIEW.
     */
    private boolean isExternalUrl(String url) {
        return !url.contains("/oauth/") && !url.contains("client_id=");
    }


    @Override
    public void setViewColors() {
    }
}

/*
 * Signs in from StartActivity to get the login intent, then gives two bad redirects to
 * LoginActivity through its WebViewClient. The first keeps the server's real authorization code
 * but carries a state that was never issued. The second reports access_denied with the real state.
 * Each must end in the error_fragment dialog with the matching response-code text, start no
 * further activity and leave no token data. The helpers read the authorization URL from the login
 * fragment's arguments and trigger the redirect.
 */
package at.drei.cloud.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.service.DreiCloudResponseCode;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Sign-in checks of the authorization redirect: a foreign state or a denied authorization ends in
 * the error dialog, whose OK returns to the start screen, and no tokens are stored.
 */
public class LoginErrorTest extends ServerTestCase {

    @Test
    public void foreignStateOrDeniedAuthorizationShowsErrorAndStoresNoToken() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class, AppDriver.launcherIntent())
                .setup().get();
        start.findViewById(R.id.button).performClick();
        // The start screen starts the login screen later, so the test waits until a started intent
        // can be peeked and then takes it.
        AppDriver.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent loginIntent = shadowOf(start).getNextStartedActivity();

        // The server's redirect with its code, but a state this screen did not send.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // authorize() is given the authorization URL and returns the redirect. The real code is
        // kept from it, while clearQuery drops the real state so that only "forged" remains.
        Uri redirect = Uri.parse(authorize(authorizationUrl(login)));
        String forged = redirect.buildUpon().clearQuery()
                .appendQueryParameter("code", redirect.getQueryParameter("code"))
                .appendQueryParameter("state", "forged").build().toString();
        AlertDialog dialog = redirectTo(login, forged);
        assertEquals(login.getString(DreiCloudResponseCode.OAUTH_AUTHORIZATION_INVALID.getTextResId()),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK on the first dialog must finish the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(login::isFinishing);

        // The user refused access on the authorization page.
        LoginActivity denied = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // The real state is taken from the authorization URL, so the error parameter is the only
        // thing wrong with this redirect.
        String state = Uri.parse(authorizationUrl(denied)).getQueryParameter("state");
        dialog = redirectTo(denied, denied.getString(R.string.oauth_redirect_scheme)
                + "?error=access_denied&state=" + state);
        assertEquals(denied.getString(DreiCloudResponseCode.OAUTH_AUTHORIZATION_FAILED.getTextResId()),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Neither failure stored tokens, and neither login screen went on to another activity.
        assertNull(AppDriver.app().getTokenData());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(shadowOf(denied).getNextStartedActivity());
    }

    private static String authorizationUrl(LoginActivity login) {
        Fragment fragment = login.getSupportFragmentManager().findFragmentByTag("login_fragment");
        // The login fragment receives the authorization URL as its "authorization_url" argument.
        return fragment.getArguments().getString("authorization_url");
    }

    /**
     * Hands the redirect to the page's WebViewClient, as the WebView would, and returns the error
     * dialog that follows.
     */
    private static AlertDialog redirectTo(LoginActivity login, String url) throws Exception {
        Fragment fragment = login.getSupportFragmentManager().findFragmentByTag("login_fragment");
        WebView webView = fragment.getView().findViewById(R.id.webview);
        // The WebViewClient must claim the redirect by returning true instead of letting the
        // WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // The dialog is looked up by its tag once it exists, so the caller gets the AlertDialog
        // whose message and buttons it checks.
        AppDriver.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("error_fragment") != null);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("error_fragment");
        return (AlertDialog) dialog.getDialog();
    }
}

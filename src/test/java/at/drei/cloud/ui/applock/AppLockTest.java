/*
 * Drives the app-lock feature in Robolectric: setting, changing and clearing the PIN from the
 * settings, the lock screen that appears once the lock timeout has passed, unlocking by PIN or
 * fingerprint, and refusing mistyped PINs. The tests share a few helpers. lockScreen builds
 * AppLockActivity from an action and an expected PIN extra. tap presses digit keys through
 * DIGIT_KEYS and then idles the main looper. nextLockScreen drains an activity's started intents
 * until one targets AppLockActivity. enterOnLockScreen runs a full round trip from a settings
 * entry to the lock screen and back with its result. DeviceKeyStore supplies an in-memory
 * "AndroidKeyStore" provider that only the fingerprint test installs, and it removes the provider
 * again in a finally block.
 */
package at.drei.cloud.ui.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import at.drei.cloud.AppDriver;
import at.drei.cloud.DreiCloudSettings;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.ui.auth.StartActivity;
import at.drei.cloud.ui.directory.DirectoryActivity;
import at.drei.cloud.ui.setting.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app-lock PIN set up in the settings, and the lock screen that asks for it.
 */
public class AppLockTest extends ServerTestCase {

    /**
     * Indexed by digit value: tap turns the character '7' into DIGIT_KEYS['7' - '0'], which is
     * DIGIT_KEYS[7] and so R.id.button_7, so the array must stay in 0 to 9 order. A non-digit such
     * as 'a' gives index 49 and throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGIT_KEYS = {
            R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9
    };

    /**
     * One SettingsActivity controller is reused for every step, so each step starts from the
     * settings that received the previous lock-screen result.
     */
    @Test
    public void pinIsActivatedChangedAndDeactivatedInSettings() throws Exception {
        DreiCloudSettings settings = AppDriver.app().getSettings();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();

        // Activating needs the PIN twice: the first four digits choose it and the next four repeat
        // it. The stored PIN is checked only after enterOnLockScreen has handed the result back to
        // the settings.
        enterOnLockScreen(controller, "pref_pin_code", "activate_pin", "1234" + "1234");
        assertEquals("1234", settings.getPinCode());

        // Changing takes three groups of four: the current PIN 1234, then the new PIN 5678 and its
        // repeat.
        enterOnLockScreen(controller, "pref_pin_code_change", "change_pin", "1234" + "5678" + "5678");
        assertEquals("5678", settings.getPinCode());

        AppDriver.clickPreference(controller.get(), "pref_pin_code_lock_timeout");
        DialogFragment timeouts = (DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("pin_code_lock_timeout_fragment");
        // The timeout choices are found by view tag, and the next assertion shows that tag "60"
        // sets a timeout of 60.
        timeouts.getDialog().getWindow().getDecorView().findViewWithTag("60").performClick();
        assertEquals(60, settings.getPinCodeLockTimeout());

        // Deactivating asks only for the current PIN, after which no PIN is stored.
        enterOnLockScreen(controller, "pref_pin_code", "deactivate_pin", "5678");
        assertNull(settings.getPinCode());
    }

    @Test
    public void lockScreenAfterTimeoutTakesPinAndForgottenPinLogsOut() throws Exception {
        // login() comes from ServerTestCase and returns the intent for the main screen. The test
        // reuses it to build several DirectoryActivity instances below.
        Intent main = login();
        AppDriver.app().getSettings().setPinCode("1234");
        // Default timeout: 300 s.
        AppDriver.app().getStates().setLockTime(System.currentTimeMillis() - 301000);

        // The lock time is 301 s old, one second past the 300 s timeout, so starting the main
        // screen opens the lock screen with action "unlock".
        Intent unlock = nextLockScreen(Robolectric.buildActivity(DirectoryActivity.class, main).setup().get());
        assertEquals("unlock", unlock.getAction());
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, unlock).setup().get();
        // A wrong PIN shows the error dialog and leaves the lock screen open.
        tap(lock, "4321");
        assertNotNull(lock.getSupportFragmentManager().findFragmentByTag("pin_code_error_fragment"));
        assertFalse(lock.isFinishing());
        tap(lock, "1234");
        assertTrue(lock.isFinishing());
        // Unlocked: the main screen comes back without asking again.
        assertNull(nextLockScreen(Robolectric.buildActivity(DirectoryActivity.class, main).setup().get()));

        // The lock time is moved past the timeout again, which forces a second lock screen for the
        // forgotten-PIN path.
        AppDriver.app().getStates().setLockTime(System.currentTimeMillis() - 301000);
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class, main).setup().get();
        AppLockActivity forgotten = Robolectric.buildActivity(AppLockActivity.class, nextLockScreen(directory)).setup().get();
        // The reset button asks for confirmation through pin_code_reset_fragment. Its positive
        // button leads to StartActivity, a logout and a cleared PIN.
        forgotten.findViewById(R.id.button_reset_pin_code).performClick();
        AppDriver.clickDialogButton(forgotten, "pin_code_reset_fragment", DialogInterface.BUTTON_POSITIVE);
        Intent start = shadowOf(forgotten).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // The logged-out state is awaited through AppDriver.waitFor rather than checked once.
        AppDriver.waitFor(() -> !AppDriver.app().isLoggedIn());
        assertNull(AppDriver.app().getSettings().getPinCode());
    }

    @Test
    public void fingerprintUnlocksAndThePinPadStaysAtHand() throws Exception {
        // The package feature, detected hardware and one enrolled fingerprint are all set, so the
        // app sees fingerprint unlock as available before the preference is clicked.
        shadowOf(AppDriver.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(AppDriver.app().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        AppDriver.app().getSettings().setPinCode("1234");
        // A lock time of now keeps the timeout from firing on its own, so the lock screens below
        // are built directly by lockScreen.
        AppDriver.app().getStates().setLockTime(System.currentTimeMillis());
        AppDriver.clickPreference(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "pref_fingerprint_unlock");
        assertTrue(AppDriver.app().getSettings().isFingerprintUnlockEnabled());
        // Security providers are shared by the whole JVM, which is why this one is removed in
        // finally and does not outlast the test.
        Security.addProvider(new DeviceKeyStore());
        try {
            // With fingerprint unlock on, the lock screen shows fingerprint_fragment. The shadow
            // then reports a match, and idling the main looper runs the posted callback that
            // finishes the screen.
            AppLockActivity lock = lockScreen("unlock", "1234");
            assertNotNull(lock.getSupportFragmentManager().findFragmentByTag("fingerprint_fragment"));
            fingerprints.authenticationSucceeds();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(lock.isFinishing());

            AppLockActivity byPin = lockScreen("unlock", "1234");
            // The menu item leaves the fingerprint prompt for the PIN pad, where 1234 still
            // unlocks.
            shadowOf(byPin).clickMenuItem(R.id.action_enter_pin_code);
            tap(byPin, "1234");
            assertTrue(byPin.isFinishing());
        } finally {
            // The provider is removed by the name passed to the DeviceKeyStore constructor.
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @Test
    public void mistypedPinsAreRefused() {
        // Activating: a repeat that differs starts over.
        AppLockActivity activate = lockScreen("activate_pin", null);
        // Choosing 1234 and then repeating 4321 does not match. The error text names the mismatch,
        // and the title falls back to choosing a PIN.
        tap(activate, "1234" + "4321");
        assertEquals(activate.getString(R.string.app_lock_pin_message_content_not_matching), errorMessage(activate));
        assertEquals(activate.getString(R.string.app_lock_pin_text_choose), title(activate));
        tap(activate, "5555" + "5555");
        // A matching pair finishes with the chosen PIN in the result intent's "pin" extra.
        assertEquals("5555", shadowOf(activate).getResultIntent().getStringExtra("pin"));

        // Changing: a wrong current PIN is refused; a differing repeat asks for the new PIN again.
        AppLockActivity change = lockScreen("change_pin", "5555");
        // The current PIN to check arrives through the "pin" extra that lockScreen sets, and 1111
        // is not 5555.
        tap(change, "1111");
        assertEquals(change.getString(R.string.app_lock_pin_message_content_incorrect), errorMessage(change));
        // After the correct 5555, the new PIN 1212 and its repeat 2121 differ. The title therefore
        // asks for the new PIN again, not for the current one.
        tap(change, "5555" + "1212" + "2121");
        assertEquals(change.getString(R.string.app_lock_pin_message_content_not_matching), errorMessage(change));
        assertEquals(change.getString(R.string.app_lock_pin_text_choose_new), title(change));
        tap(change, "7777" + "7777");
        assertEquals("7777", shadowOf(change).getResultIntent().getStringExtra("pin"));

        // Deactivating: backspace takes back the last digit.
        AppLockActivity deactivate = lockScreen("deactivate_pin", "7777");
        // Typing 7 and 2, then backspace, leaves 7. Two more 7s make 777, one digit short of four,
        // so the screen stays open until the fourth 7.
        tap(deactivate, "72");
        deactivate.findViewById(R.id.button_backspace).performClick();
        tap(deactivate, "77");
        assertFalse(deactivate.isFinishing());
        tap(deactivate, "7");
        assertEquals(Activity.RESULT_OK, shadowOf(deactivate).getResultCode());
        assertTrue(deactivate.isFinishing());
    }

    @Test
    public void lockTimeoutCountsSecondsSinceLastLeavingTheApp() {
        AppDriver.app().getSettings().setPinCode("1234");
        // With a 60 s timeout, a lock time 55 s old stays unlocked and one 65 s old locks.
        AppDriver.app().getSettings().setPinCodeLockTimeout(60);

        AppDriver.app().getStates().setLockTime(System.currentTimeMillis() - 55000);
        assertNull(nextLockScreen(Robolectric.buildActivity(SettingsActivity.class).setup().get()));

        AppDriver.app().getStates().setLockTime(System.currentTimeMillis() - 65000);
        // The controller is kept so that the screen under the lock can be paused.
        ActivityController<SettingsActivity> locked = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNotNull(nextLockScreen(locked.get()));
        // Leaving while the lock screen is up keeps the old time, so the next start locks again.
        long lockTime = AppDriver.app().getStates().getLockTime();
        // getLockTime is read before the pause, so any write during the pause would break the
        // equality below.
        locked.pause();
        assertEquals(lockTime, AppDriver.app().getStates().getLockTime());
        assertNotNull(nextLockScreen(Robolectric.buildActivity(SettingsActivity.class).setup().get()));

        // Without a PIN nothing locks.
        AppDriver.app().getSettings().setPinCode(null);
        // The lock time is still 65 s old, but with no PIN stored no lock screen is started.
        assertNull(nextLockScreen(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
    }

    /**
     * The device's key store, which Robolectric lacks: "AndroidKeyStore" keeping the keys that
     * its AES key generator makes under their alias in memory.
     */
    private static final class DeviceKeyStore extends Provider {

        /**
         * Shared by both services. Generator writes each new key under its alias and Store reads
         * it back, so a key made through KeyGenerator shows up through KeyStore. Keys live only as
         * long as this provider instance.
         */
        private final Map<String, Key> mKeys = new HashMap<>();

        DeviceKeyStore() {
            // The name must be "AndroidKeyStore" so that lookups by that provider name reach this
            // provider, and so that the test can remove it by the same name.
            super("AndroidKeyStore", 1.0, "Keys in memory");
            // newInstance is overridden so that a fresh inner Store is created directly, instead
            // of through the class name given to Service.
            putService(new Service(this, "KeyStore", "AndroidKeyStore", "KeyStoreSpi", null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Store();
                }
            });
            // Only AES is registered, so a request for any other key generator algorithm from this
            // provider finds no service.
            putService(new Service(this, "KeyGenerator", "AES", "KeyGeneratorSpi", null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Generator();
                }
            });
        }

        /**
         * Only initialisation with parameters is supported: it records the alias, and the other
         * engineInit forms throw UnsupportedOperationException.
         */
        private final class Generator extends KeyGeneratorSpi {
            private String mAlias;

            @Override
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                // A spec of another type throws ClassCastException, and a null spec throws
                // NullPointerException.
                mAlias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }

            @Override
            protected void engineInit(SecureRandom random) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected void engineInit(int keysize, SecureRandom random) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected SecretKey engineGenerateKey() {
                // Sixteen random bytes make a 128-bit AES key. It is stored under the alias from
                // engineInit, replacing any earlier key with that alias, and then returned.
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                SecretKey secretKey = new SecretKeySpec(key, "AES");
                mKeys.put(mAlias, secretKey);
                return secretKey;
            }
        }

        /**
         * Keeps secret keys only. Passwords are ignored, no certificates or creation dates are
         * kept, and there is nothing to load or save.
         */
        private final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                // Returns null for an unknown alias.
                return mKeys.get(alias);
            }

            @Override
            public void engineLoad(InputStream stream, char[] password) {
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return mKeys.containsKey(alias);
            }

            @Override
            public Enumeration<String> engineAliases() {
                return Collections.enumeration(mKeys.keySet());
            }

            @Override
            public int engineSize() {
                return mKeys.size();
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                // Every entry is a key entry, so this gives the same answer as
                // engineContainsAlias.
                return mKeys.containsKey(alias);
            }

            @Override
            public void engineDeleteEntry(String alias) {
                mKeys.remove(alias);
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                // No certificates are kept, so the chain, the certificate and the creation date
                // all come back null.
                return null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                // Password and chain are ignored, and an existing alias is overwritten.
                mKeys.put(alias, key);
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                // Always false, because engineSetCertificateEntry refuses certificate entries.
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            @Override
            public void engineStore(OutputStream stream, char[] password) {
                throw new UnsupportedOperationException();
            }
        }
    }

    private static AppLockActivity lockScreen(String action, String pin) {
        // A null pin puts a null "pin" extra, as for activation, when there is no current PIN to
        // check.
        Intent intent = new Intent(AppDriver.app(), AppLockActivity.class).setAction(action).putExtra("pin", pin);
        return Robolectric.buildActivity(AppLockActivity.class, intent).setup().get();
    }

    private static String title(Activity lock) {
        return ((TextView) lock.findViewById(R.id.view_title)).getText().toString();
    }

    /** The message of the error dialog shown last; OK closes it. */
    private static String errorMessage(FragmentActivity lock) {
        // The message is read before OK is pressed, while the dialog is still showing. A missing
        // error fragment makes this throw NullPointerException.
        DialogFragment dialog = (DialogFragment) lock.getSupportFragmentManager().findFragmentByTag("pin_code_error_fragment");
        String message = ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
        AppDriver.clickDialogButton(lock, "pin_code_error_fragment", DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    /**
     * Opens the lock screen from a settings entry, types the digits and hands its result back to
     * the settings, which are paused meanwhile.
     */
    private void enterOnLockScreen(ActivityController<SettingsActivity> controller, String key,
                                   String action, String digits) {
        // The preference must start the lock screen for a result. That intent is taken and its
        // action compared with the expected one.
        AppDriver.clickPreference(controller.get(), key);
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(action, intent.getAction());
        // The settings screen is paused before the lock screen is built, as it would be once the
        // lock screen sits on top of it.
        controller.pause();

        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, intent).setup().get();
        tap(lock, digits);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        // The lock screen's result code and intent go back to the settings as the answer to this
        // same request. The settings are then resumed so they can react.
        shadowOf(controller.get()).receiveResult(intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        controller.resume();
    }

    /** Taps the keys of the lock screen's number keyboard. */
    private static void tap(Activity lock, String digits) {
        // An empty string taps nothing but still idles the looper.
        for (char digit : digits.toCharArray()) {
            lock.findViewById(DIGIT_KEYS[digit - '0']).performClick();
        }
        // Idling the main looper runs the work the clicks posted, such as the error dialog or
        // finishing, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lock screen that the activity opened while starting, or null. */
    private static Intent nextLockScreen(Activity activity) {
        Intent intent;
        // Intents are consumed in order and non-lock ones are discarded, so a later call sees only
        // intents started after this one. Intents without an explicit component are skipped.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(AppLockActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }
}

/*
 * Wraps FingerprintManagerCompat so AppLockActivity can start and stop a fingerprint scan and get
 * the results through FingerprintAuthenticationListener. The constructor generates an
 * AES/CBC/PKCS7 key in the Android key store that needs user authentication. startListening loads
 * that key into a cipher, hands it to authenticate as the crypto object, and the framework
 * callbacks are forwarded to the listener. The expected order is constructor, setListener,
 * startListening, then stopListening. mSelfCancelled hides the error that a self-requested cancel
 * produces.
 */
package at.drei.cloud.ui.applock;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Helper for fingerprint authentication, forwarding fingerprint events to a listener
 */
public class FingerprintHelper extends FingerprintManagerCompat.AuthenticationCallback {

    /**
     * The default key (should only be one key, so this is always the same)
     */
    private static final String DEFAULT_KEY_NAME = "default_key";


    /**
     * The FingerprintManagerCompat
     */
    private FingerprintManagerCompat mFingerprintManager;


    /**
     * The FingerprintAuthenticationListener
     */
    private FingerprintAuthenticationListener mListener;

    /**
     * The CancellationSignal is used to cancel the active fingerprint authentication
     */
    private CancellationSignal mCancellationSignal;

    /**
     * Helper for cancellation
     */
    private boolean mSelfCancelled;

    /**
     * The Cipher
     */
    private Cipher mCipher;

    /**
     * The KeyStore
     */
    private KeyStore mKeyStore;


    public FingerprintHelper(Context context) {
        // Below API level M every field stays null. startListening and stopListening check the
        // version again, so they never touch those null fields.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        mFingerprintManager = FingerprintManagerCompat.from(context);

        // Get an instance of KeyStore
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }


        // Get an instance of KeyGenerator
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }


        // Create new key
        try {
            // A key store loaded with a null stream is ready to use. startListeningCompat loads it
            // again before reading the key.
            mKeyStore.load(null);
            // Each construction generates a key under the same alias. Requiring user
            // authentication means the cipher is usable only through the fingerprint scan that
            // receives it as a crypto object.
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder(DEFAULT_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            // Key store failures become unchecked exceptions, so building the helper can crash the
            // host's onCreate.
            throw new RuntimeException(exc);
        }


        // Get an instance of Cipher
        try {
            mCipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
    }


    public void setListener(FingerprintAuthenticationListener listener) {
        mListener = listener;
    }


    public boolean startListening() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return startListeningCompat();
        }
        return false;
    }

    private boolean startListeningCompat() {

        // Init Cipher
        try {
            mKeyStore.load(null);

            // Android key store keys are read without a password, hence null.
            SecretKey key = (SecretKey) mKeyStore.getKey(DEFAULT_KEY_NAME, null);
            mCipher.init(Cipher.ENCRYPT_MODE, key);

        } catch (KeyPermanentlyInvalidatedException e) {
            // The key can no longer be used, for example after a new fingerprint is enrolled.
            // Returning false makes the host fall back to the PIN code fragment.
            return false;

        } catch (KeyStoreException
                | CertificateException
                | UnrecoverableKeyException
                | IOException
                | NoSuchAlgorithmException
                | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }

        // Start authentication
        mCancellationSignal = new CancellationSignal();
        // Cleared so that errors from this new scan reach the listener again after an earlier
        // stopListening.
        mSelfCancelled = false;
        // Passing this helper as the callback routes every framework result through the overrides
        // below. The CryptoObject binds the scan to mCipher.
        mFingerprintManager.authenticate(new FingerprintManagerCompat.CryptoObject(mCipher), 0,
                mCancellationSignal, this, null);

        return true;
    }


    public void stopListening() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stopListeningCompat();
        }
    }

    private void stopListeningCompat() {
        if (mCancellationSignal != null) {
            // This is set before cancelling so the error that the cancellation triggers is
            // swallowed. Otherwise every pause would make the host max out its scan count and show
            // an error dialog.
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            // Dropping the signal makes a repeated stopListening a no-op.
            mCancellationSignal = null;
        }
    }


    // ////////////////
    // LISTENER //
    // ////////////////

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // The host clears the listener when it stops, so callbacks that arrive after that are
        // dropped.
        if (mListener != null) {
            if (!mSelfCancelled) {
                // The host treats this as final: it sets the scan count to the maximum and
                // switches to the PIN code once the dialog is dismissed.
                mListener.onFingerprintAuthenticationError(errString.toString());
            }
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        if (mListener != null) {
            // Help messages are only shown as a dialog; the host leaves its scan count unchanged.
            mListener.onFingerprintAuthenticationHelp(helpString.toString());
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        if (mListener != null) {
            // The result's crypto object is not inspected; the match alone finishes the unlock.
            mListener.onFingerprintAuthenticationSuccess();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (mListener != null) {
            // Reports a finger that did not match. The host counts these and stops showing dialogs
            // once its limit is near.
            mListener.onFingerprintAuthenticationFailed();
        }
    }


    // /////////////
    // INTERFACE //
    // /////////////

    public interface FingerprintAuthenticationListener {
        /**
         * Error ends fingerprint use, Help is advisory, Success is a match and Failed is a
         * non-matching finger; each carries the framework's text where one exists.
         */
        void onFingerprintAuthenticationError(String msg);

        void onFingerprintAuthenticationHelp(String msg);

        void onFingerprintAuthenticationSuccess();

        void onFingerprintAuthenticationFailed();
    }
}

/*
 * Checks through the Pelladex client whether the account's encryption setup can be used and maps
 * the outcome to a DreiCloudResponseCode. The checks run in a fixed order: the account's
 * encryption flag, then the locally stored encryption data, then the client's check of the stored
 * password. Each failing step clears the local state that no longer matches and returns its own
 * code. PelladexException is converted by DreiCloudResponseParser and logged.
 */
package at.drei.cloud;

import android.util.Log;

import at.drei.cloud.model.EncryptionData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.model.UserKeyPairAlgorithm;

public class EncryptionHelper
{
    // Constants
    private static final String LOG_TAG = EncryptionHelper.class.getSimpleName();

    // Members
    private final DreiCloudApplication mApplication;

    public EncryptionHelper(DreiCloudApplication application)
    {
        mApplication = application;
    }

    public DreiCloudResponseCode checkEncryptionSetup()
    {
        try
        {
            PelladexClient client = mApplication.getPelladexClient();

            // When the account reports encryption off, the local flag and stored encryption data
            // are cleared so later checks start from a consistent state.
            if (!client.account().getUserAccount().hasEncryptionEnabled())
            {
                UserData userData = mApplication.getUserData();
                userData.setHasEncryptionEnabled(false);
                mApplication.storeUserData(userData);
                mApplication.removeEncryptionData();

                return DreiCloudResponseCode.CRYPTO_KEY_PAIR_NOT_SET;
            }

            EncryptionData data = mApplication.getEncryptionData();
            if (data == null)
            {
                return DreiCloudResponseCode.CRYPTO_PASSWORD_NOT_SET;
            }

            // The stored version value selects the key pair algorithm version that the password is
            // checked against.
            UserKeyPairAlgorithm.Version version = UserKeyPairAlgorithm.Version.getByValue(data.getVersion());
            String password = data.getPassword();

            if (!client.account().checkUserKeyPairPassword(version, password))
            {
                // The rejected password is removed, so the next check returns
                // CRYPTO_PASSWORD_NOT_SET until new data is stored.
                mApplication.removeEncryptionData();
                return DreiCloudResponseCode.CRYPTO_PASSWORD_INVALID;
            }

            return DreiCloudResponseCode.SUCCESS;
        }
        catch (PelladexException e)
        {
            DreiCloudResponseCode responseCode = DreiCloudResponseParser.fromPelladexException(e);
            // Only the numeric code is logged, not the exception message or stack trace.
            Log.e(LOG_TAG, String.format("Encryption setup check failed with '%d'!", responseCode.getNumber()));
            return responseCode;
        }
    }
}

package at.drei.cloud.ui.directory;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;

/**
 * Helper class to check encryption and crypto states.
 */
public class EncryptionCheckHelper {
    private DreiCloudApplication mApplication;

    public EncryptionCheckHelper(DreiCloudApplication application) {
        mApplication = application;
    }

    /**
     * Checks the encryption state of a node data item.
     *
     * @param nodeData The node data item to check.
     * @return The resulting response code:
     *         CRYPTO_KEY_PAIR_NOT_SET if no key pair;
     *         CRYPTO_PASSWORD_NOT_SET if no password entered;
     *         SUCCESS otherwise.
     */
    public DreiCloudResponseCode check(NodeData nodeData) {
        // Check if node data is encrypted
        if (!nodeData.isEncrypted()) {
            // Node data is not encrypted; we are good to go
            return DreiCloudResponseCode.SUCCESS;
        }

        // Check if the user has encryption enabled
        if (!mApplication.getUserData().hasEncryptionEnabled()) {
            // Reached only for encrypted nodes. The key pair check comes before the password
            // check, so a user without a key pair always gets this code even when no password is
            // set.
            return DreiCloudResponseCode.CRYPTO_KEY_PAIR_NOT_SET;
        }

        // Check if the user has entered a password to decrypt the key pair
        if (mApplication.getEncryptionData() == null) {
            // A null encryption data object means the key pair exists but has not been unlocked
            // with a password yet.
            return DreiCloudResponseCode.CRYPTO_PASSWORD_NOT_SET;
        }

        return DreiCloudResponseCode.SUCCESS;
    }
}

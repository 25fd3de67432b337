package at.drei.cloud.service;

import at.drei.cloud.R;

/**
 * The response code expresses the success or failure of a client side requested action.
 * Each code has a number and the resource id of a text describing it.
 */
public enum DreiCloudResponseCode {

    /**
     * Result code indicating an unknown state. An action has never run or
     * the state is not determined.
     */
    UNKNOWN(0, R.string.R0),

    /**
     * Result code indicating a successful completed request.
     */
    SUCCESS(1, R.string.S1),

    /**
     * Result code indicating a canceled request.
     */
    CANCELLATION(-1, R.string.C1),

    /**
     * Result code indicating an unknown error.
     */
    ERROR(-2, R.string.E1),

    /**
     * Result code indicating an unknown network error.
     */
    NETWORK_UNKNOWN_ERROR               (-100, R.string.E100),

    /**
     * Result code indicating that there is no network access.
     */
    NETWORK_NO_ACCESS                   (-101, R.string.E101),

    /**
     * Result code indicating some network communication issue with the server.
     */
    NETWORK_COMMUNICATION_ERROR         (-102, R.string.E102),

    /**
     * Result code indicating an unsecured communication with the server.
     */
    NETWORK_COMMUNICATION_INSECURE      (-103, R.string.E103),

    /**
     * Result code indicating an unknown exception while accessing a database.
     */
    DATABASE_UNKNOWN_ERROR              (-120, R.string.E120),

    /**
     * Result code indicating an unknown provider error.
     */
    PROVIDER_UNKNOWN_ERROR              (-130, R.string.E130),

    /**
     * Result code indicating a pending request to a provider but the associated node can not be
     * found.
     */
    PROVIDER_NODE_NOT_FOUND             (-131, R.string.E131),

    /**
     * Result code indicating a pending request to a provider but the associated room can not be
     * found.
     */
    PROVIDER_ROOM_NOT_FOUND             (-132, R.string.E132),

    /**
     * Result code indicating a pending request to a provider but the associated folder can not be
     * found.
     */
    PROVIDER_FOLDER_NOT_FOUND           (-133, R.string.E133),

    /**
     * Result code indicating a pending request to a provider but the associated file can not be
     * found.
     */
    PROVIDER_FILE_NOT_FOUND             (-134, R.string.E134),

    /**
     * Result code indicating an unknown error in the local file system.
     */
    FS_UNKNOWN_ERROR                    (-150, R.string.E150),

    /**
     * Result code indicating a folder can not be found in the local file system.
     */
    FS_FOLDER_NOT_FOUND                 (-151, R.string.E151),

    /**
     * Result code indicating a file can not be found in the local file system.
     */
    FS_FILE_NOT_FOUND                   (-152, R.string.E152),

    /**
     * Result code indicating a failed read of a file in the local file system.
     */
    FS_FILE_READ_FAILED                 (-153, R.string.E153),

    /**
     * Result code indicating a failed write of a file in the local file system.
     */
    FS_FILE_WRITE_FAILED                (-154, R.string.E154),

    /**
     * Result code indicating a failed read or write of a file in the local file system.
     */
    FS_FILE_READ_WRITE_FAILED           (-155, R.string.E155),

    /**
     * Result code indicating a corrupt file in the local file system.
     */
    FS_FILE_CORRUPT                     (-156, R.string.E156),

    /**
     * Result code indicating not enough free space in the local file system.
     */
    FS_NOT_ENOUGH_FREE_SPACE            (-157, R.string.E157),


    /**
     * Result code indicating invalid data to send.
     */
    SEND_INVALID_DATA                   (-160, R.string.E160),

    /**
     * Result code indicating a password is needed for encrypting a file to share.
     */
    SHARE_ENCRYPTION_PASSWORD_REQUIRED  (-165, R.string.E165),

    /**
     * Result code indicating a missing READ for EXTERNAL permission.
     */
    PERMISSION_NO_READ_EXTERNAL         (-170, R.string.E170),

    /**
     * Result code indicating a missing WRITE for EXTERNAL permission.
     */
    PERMISSION_NO_WRITE_EXTERNAL        (-171, R.string.E171),


    /**
     * Result code indicating an error in cryptography.
     */
    CRYPTO_UNKNOWN_ERROR                (-190, R.string.E190),

    /**
     * Result code indicating a missing key pair.
     */
    CRYPTO_KEY_PAIR_NOT_SET             (-191, R.string.E191),

    /**
     * Result code indicating a failed key pair generation.
     */
    CRYPTO_KEY_PAIR_GENERATION_FAILED   (-192, R.string.E192),

    /**
     * Result code indicating a missing password for the key pair.
     */
    CRYPTO_PASSWORD_NOT_SET             (-193, R.string.E193),

    /**
     * Result code indicating an invalid password for the key pair.
     */
    CRYPTO_PASSWORD_INVALID             (-194, R.string.E194),

    /**
     * Result code indicating an error during encryption.
     */
    CRYPTO_ENCRYPTION_FAILED            (-195, R.string.E195),

    /**
     * Result code indicating an error during decryption.
     */
    CRYPTO_DECRYPTION_FAILED            (-196, R.string.E196),

    /**
     * Result code indicating a bad message authentication code (MAC).
     */
    CRYPTO_BAD_MAC                      (-197, R.string.E197),

    /**
     * Result code indicating that copying or moving is not allowed for encrypted nodes.
     */
    CRYPTO_COPY_MOVE_NOT_ALLOWED        (-198,R.string.E198),


    /**
     * Result code indicating an unspecific OAuth error.
     */
    OAUTH_UNKNOWN_ERROR                 (-210, R.string.E210),

    /**
     * Result code indicating an unauthorized OAuth client.
     */
    OAUTH_CLIENT_UNAUTHORIZED           (-211, R.string.E211),

    /**
     * Result code indicating a grant type that is not supported.
     */
    OAUTH_GRANT_TYPE_NOT_SUPPORTED      (-212, R.string.E212),

    /**
     * Result code indicating a failed OAuth authorization.
     */
    OAUTH_AUTHORIZATION_FAILED          (-213, R.string.E213),

    /**
     * Result code indicating a missing, expired or invalid authorization.
     */
    OAUTH_AUTHORIZATION_INVALID         (-214, R.string.E214),

    /**
     * Result code indicating an invalid authorization code.
     */
    OAUTH_AUTHORIZATION_CODE_INVALID    (-215, R.string.E215),

    /**
     * Result code indicating an invalid refresh token.
     */
    OAUTH_REFRESH_TOKEN_INVALID         (-216, R.string.E216),


    /**
     * Result code indicating an unknown authentication error.
     */
    AUTH_UNKNOWN_ERROR                  (-300, R.string.E300),

    /**
     * Result code indicating an unauthorized access.
     */
    AUTH_UNAUTHORIZED                   (-301, R.string.E301),

    /**
     * Result code indicating an invalid user name or password.
     */
    AUTH_INVALID_USERNAME_PASSWORD      (-302, R.string.E302),

    /**
     * Result code indicating an invalid authentication method.
     */
    AUTH_INVALID_METHOD                 (-303, R.string.E303),

    /**
     * Result code indicating an invalid language.
     */
    AUTH_INVALID_LANGUAGE               (-304, R.string.E304),

    /**
     * Result code indicating a missing AD domain.
     */
    AUTH_AD_DOMAIN_MISSING              (-305, R.string.E305),

    /**
     * Result code indicating a temporarily locked user.
     */
    AUTH_USER_TEMPORARY_LOCKED          (-306, R.string.E306),

    /**
     * Result code indicating a locked user.
     */
    AUTH_USER_LOCKED                    (-307, R.string.E307),

    /**
     * Result code indicating an expired user.
     */
    AUTH_USER_EXPIRED                   (-308, R.string.E308),


    /**
     * Result code indicating a failed precondition to succeed with the requested operation.
     */
    PRECONDITION_UNKNOWN_ERROR          (-320, R.string.E320),

    /**
     * Result code indicating that the user must accept the EULA.
     */
    PRECONDITION_MUST_ACCEPT_EULA       (-321, R.string.E321),

    /**
     * Result code indicating that the user must change the user name.
     */
    PRECONDITION_MUST_CHANGE_USER_NAME  (-322, R.string.E322),

    /**
     * Result code indicating that the user must change the password.
     */
    PRECONDITION_MUST_CHANGE_PASSWORD   (-323, R.string.E323),


    /**
     * Result code indicating an unknown validation error.
     */
    VALIDATION_UNKNOWN_ERROR                    (-330, R.string.E330),

    /**
     * Result code indicating a node is not a valid room.
     */
    VALIDATION_NOT_A_ROOM                       (-331, R.string.E331),

    /**
     * Result code indicating a node is not a valid folder.
     */
    VALIDATION_NOT_A_FOLDER                     (-332, R.string.E332),

    /**
     * Result code indicating a node is not a valid file.
     */
    VALIDATION_NOT_A_FILE                       (-333, R.string.E333),

    /**
     * Result code indicating an invalid target node.
     */
    VALIDATION_INVALID_TARGET_NODE              (-334, R.string.E334),

    /**
     * Result code indicating an invalid file name.
     */
    VALIDATION_BAD_FILE_NAME                    (-335, R.string.E335),

    /**
     * Result code indicating an invalid file classification.
     */
    VALIDATION_INVALID_FILE_CLASSIFICATION      (-336, R.string.E336),

    /**
     * Result code indicating an expiration date in the past.
     */
    VALIDATION_EXPIRATION_DATE_IN_PAST          (-337, R.string.E337),

    /**
     * Result code indicating an expiration date that is too far in the future.
     */
    VALIDATION_EXPIRATION_DATE_TOO_LATE         (-338, R.string.E338),

    /**
     * Result code indicating a missing file key.
     */
    VALIDATION_FILE_KEY_MISSING                 (-339, R.string.E339),

    /**
     * Result code indicating that the target folder already has a node with that name
     */
    VALIDATION_ROOM_FOLDER_FILE_ALREADY_EXISTS  (-340, R.string.E340),

    /**
     * Result code indicating that a container node can not be overwritten.
     */
    VALIDATION_CAN_NOT_OVERWRITE_CONTAINER_NODE (-341, R.string.E341),
    /**
     * Its number, -342, places it in the validation block, so isValidationError() is true for it.
     */
    VALIDATION_NODES_NOT_IN_SAME_PARENT         (-342, R.string.E342),

    /**
     * Result code indicating that the target path is too long.
     */
    VALIDATION_PATH_TOO_LONG                    (-343, R.string.E343),

    /**
     * Result code indicating an invalid user key pair.
     */
    VALIDATION_INVALID_USER_KEY_PAIR            (-344, R.string.E344),

    /**
     * Result code indicating that a room is not encrypted.
     */
    VALIDATION_ROOM_NOT_ENCRYPTED               (-345, R.string.E345),

    /**
     * Result code indicating that the source room is encrypted.
     */
    VALIDATION_SOURCE_ROOM_ENCRYPTED            (-346, R.string.E346),

    /**
     * Result code indicating that the target room is encrypted.
     */
    VALIDATION_TARGET_ROOM_ENCRYPTED            (-347, R.string.E347),

    /**
     * Result code indicating that the chosen password is not secure enough.
     */
    VALIDATION_PASSWORD_NOT_SECURE              (-348, R.string.E348),


    /**
     * Result code indicating an unknown permission error.
     */
    PERMISSION_ERROR                    (-360, R.string.E360),

    /**
     * Result code indicating missing permission to share a node.
     */
    PERMISSION_SHARE_ERROR              (-361, R.string.E361),

    /**
     * Result code indicating missing permission to read a node.
     */
    PERMISSION_READ_ERROR               (-362, R.string.E362),

    /**
     * Result code indicating missing permission to create a node.
     */
    PERMISSION_CREATE_ERROR             (-363, R.string.E363),

    /**
     * Result code indicating missing permission to update a node.
     */
    PERMISSION_UPDATE_ERROR             (-364, R.string.E364),

    /**
     * Result code indicating missing permission to delete a node.
     */
    PERMISSION_DELETE_ERROR             (-365, R.string.E365),


    /**
     * Result code indicating an unknown server error.
     */
    SERVER_UNKNOWN_ERROR                (-400, R.string.E400),

    /**
     * Result code indicating a server version that is not compatible.
     */
    SERVER_NOT_COMPATIBLE               (-401, R.string.E401),

    /**
     * Result code indicating a server version whose API we do not support.
     */
    SERVER_VERSION_NOT_SUPPORTED        (-402, R.string.E402),

    /**
     * Result code indicating that a malicious file was detected by the server.
     */
    SERVER_MALICIOUS_FILE_DETECTED      (-403, R.string.E403),

    /**
     * Result code indicating that a directory file can not be found on the server.
     */
    SERVER_DIRECTORY_FILE_NOT_FOUND     (-404, R.string.E404),

    /**
     * Result code indicating a not existing node.
     */
    SERVER_NODE_NOT_FOUND               (-405, R.string.E405),

    /**
     * Result code indicating a not existing folder or file.
     */
    SERVER_FOLDER_FILE_NOT_FOUND        (-406, R.string.E406),

    /**
     * Result code indicating a not existing room.
     */
    SERVER_ROOM_NOT_FOUND               (-407, R.string.E407),

    /**
     * Result code indicating a not existing folder.
     */
    SERVER_FOLDER_NOT_FOUND             (-408, R.string.E408),

    /**
     * Result code indicating a not existing file.
     */
    SERVER_FILE_NOT_FOUND               (-409, R.string.E409),

    /**
     * Result code indicating a not existing source node.
     */
    SERVER_SOURCE_NODE_NOT_FOUND        (-410, R.string.E410),

    /**
     * Result code indicating a not existing target node.
     */
    SERVER_TARGET_NODE_NOT_FOUND        (-411, R.string.E411),

    /**
     * Result code indicating a not existing target room or folder.
     */
    SERVER_TARGET_ROOM_FOLDER_NOT_FOUND     (-412, R.string.E412),

    /**
     * Result code indicating a not existing target room.
     */
    SERVER_TARGET_ROOM_NOT_FOUND            (-413, R.string.E413),

    /**
     * Result code indicating a not existing target folder.
     */
    SERVER_TARGET_FOLDER_NOT_FOUND          (-414, R.string.E414),

    /**
     * Result code indicating a missing file segment.
     */
    SERVER_FILE_SEGMENT_NOT_FOUND       (-415, R.string.E415),

    /**
     * Result code indicating an invalid file segment.
     */
    SERVER_FILE_SEGMENT_INVALID         (-416, R.string.E416),

    /**
     * Result code indicating a missing file key.
     */
    SERVER_FILE_KEY_NOT_FOUND           (-417, R.string.E417),

    /**
     * Result code indicating insufficient storage on the server.
     */
    SERVER_INSUFFICIENT_STORAGE         (-418, R.string.E418),

    /**
     * Result code indicating a failed quota restriction of this customer.
     */
    SERVER_INSUFFICIENT_CUSTOMER_QUOTA  (-419, R.string.E419),

    /**
     * Result code indicating a failed quota restriction of this room.
     */
    SERVER_INSUFFICIENT_ROOM_QUOTA      (-420, R.string.E420),


    /**
     * Result code indicating that the target user can not be found.
     */
    SERVER_USER_NOT_FOUND               (-421, R.string.E421),

    /**
     * Result code indicating that the user has already accepted the EULA.
     */
    SERVER_USER_ALREADY_APPROVED_EULA   (-422, R.string.E422),

    /**
     * Result code indicating that the user name can not be changed.
     */
    SERVER_USER_CAN_NOT_CHANGE_NAME     (-423, R.string.E423),

    /**
     * Result code indicating this user name is already registered.
     */
    SERVER_USER_ALREADY_EXISTS          (-424, R.string.E424),

    /**
     * Result code indicating that the password can not be changed.
     */
    SERVER_USER_CAN_NOT_CHANGE_PASSWORD (-425, R.string.E425),

    /**
     * Result code indicating that the password can not be reset.
     */
    SERVER_USER_CAN_NOT_RESET_PASSWORD  (-426, R.string.E426),

    /**
     * Result code indicating that the password can only be reset every 5 minutes.
     */
    SERVER_USER_RESET_PASSWORD_EVERY_5_MINUTES  (-427, R.string.E427),

    /**
     * Result code indicating that this user has already a key pair set.
     */
    SERVER_USER_KEY_PAIR_ALREADY_SET    (-428, R.string.E428),

    /**
     * Result code indicating that the target user has no key pair set.
     */
    SERVER_USER_KEY_PAIR_NOT_FOUND      (-429, R.string.E429),


    /**
     * Result code indicating an error during media playback.
     */
    MEDIA_PLAYBACK_ERROR                (-500, R.string.E500),

    /**
     * Result code indicating an unsupported DRM.
     */
    MEDIA_UNSUPPORTED_DRM               (-503, R.string.E503),

    /**
     * Result code indicating that querying an available decoder failed.
     */
    MEDIA_DECODER_QUERY_FAILED          (-504, R.string.E504),

    /**
     * Result code indicating that there is no secure decoder for that file format.
     */
    MEDIA_NO_SECURE_DECODER             (-505, R.string.E505),

    /**
     * Result code indicating that there is no decoder for that file format.
     */
    MEDIA_NO_DECODER                    (-506, R.string.E506),

    /**
     * Result code indicating that instantiating a decoder failed.
     */
    MEDIA_DECODER_INSTANTIATING_FAILURE (-507, R.string.E507),

    /**
     * Result code indicating that the media file was deleted.
     */
    MEDIA_FILE_DELETED                   (-508, R.string.E508),

    /**
     * Result code indicating that we do not support this file type.
     */
    MEDIA_NOT_SUPPORTED                  (-509, R.string.E509);

    /**
     * Numbers must stay unique across all constants, because getErrorCode returns the first match
     * and a duplicate would hide the later constant. The is...Error() range checks below depend on
     * the numeric blocks, so a new code needs a number inside its intended block.
     */
    private int mNumber;
    private int mTextResId;


    /**
     * textResId is an Android string resource id from R, handed out by getTextResId() for display.
     */
    private DreiCloudResponseCode(int number, int textResId) {
        mNumber     = number;
        mTextResId  = textResId;
    }


    /**
     * Get the number of the result code. Results > 0 are ok,
     * results < 0 are considered errors.
     */
    public int getNumber() {
        return mNumber;
    }

    /**
     * Get the text resource id of the result code's description.
     */
    public int getTextResId() {
        return mTextResId;
    }

    /**
     * Returns true if it is unknown whether an action succeeded or failed. Otherwise false.
     */
    public boolean isUnknown() {
        // Only UNKNOWN has number 0, and getErrorCode returns it for null or 0.
        return mNumber == 0;
    }

    /**
     * Returns true if an action was successfully completed.
     */
    public boolean isSuccess() {
        // Any positive number counts, but SUCCESS (1) is the only positive constant. getErrorCode
        // also maps every unmatched positive number to SUCCESS.
        return mNumber > 0;
    }

    /**
     * Returns true if an on-going action was canceled by the user.
     */
    public boolean isCancellation() {
        // -1 belongs to CANCELLATION alone. It sits between UNKNOWN (0) and the errors so that
        // isError() can exclude it with a single bound.
        return mNumber == -1;
    }

    /**
     * Returns true if an action failed. Cancellation is not counted as an error.
     */
    public boolean isError() {
        // Every constant from ERROR (-2) downwards qualifies, including numbers that fall in no
        // category range below.
        return mNumber < -1;
    }


    /**
     * Covers -109 to -100, from NETWORK_UNKNOWN_ERROR through NETWORK_COMMUNICATION_INSECURE. No
     * constant holds -110 to -119.
     */
    public boolean isNetworkError() {
        return mNumber <= -100 && mNumber > -110;
    }

    /**
     * Covers -149 to -120, so the PROVIDER codes (-130 to -134) also report true here.
     */
    public boolean isDatabaseError() {
        return mNumber <= -120 && mNumber > -150;
    }

    /**
     * Covers -169 to -150. That takes in the FS codes plus SEND_INVALID_DATA (-160) and
     * SHARE_ENCRYPTION_PASSWORD_REQUIRED (-165).
     */
    public boolean isFileSystemError() {
        return mNumber <= -150 && mNumber > -170;
    }

    /**
     * Covers -189 to -170, which holds only the two external storage codes. The PERMISSION codes
     * numbered -360 to -365 lie outside this range.
     */
    public boolean isPermissionError() {
        return mNumber <= -170 && mNumber > -190;
    }

    /**
     * Covers -209 to -190, the CRYPTO block.
     */
    public boolean isCryptoError() {
        return mNumber <= -190 && mNumber > -210;
    }

    /**
     * Covers -219 to -210, the OAUTH block. Numbers -220 to -299 belong to no category, so a code
     * placed there would pass only isError().
     */
    public boolean isConfigError() {
        return mNumber <= -210 && mNumber > -220;
    }

    /**
     * Covers -329 to -300, so the PRECONDITION codes (-320 to -323) also report true here.
     */
    public boolean isAuthError() {
        return mNumber <= -300 && mNumber > -330;
    }

    /**
     * Covers -399 to -330, which takes in the PERMISSION codes -360 to -365 as well as the
     * VALIDATION ones.
     */
    public boolean isValidationError() {
        return mNumber <= -330 && mNumber > -400;
    }

    /**
     * Covers -499 to -400, all SERVER codes including the user codes -421 to -429.
     */
    public boolean isServerError() {
        return mNumber <= -400 && mNumber > -500;
    }

    /**
     * Covers -519 to -500. No constant holds -501 or -502.
     */
    public boolean isMediaError() {
        return mNumber <= -500 && mNumber > -520;
    }


    /**
     * Maps a numeric code back to its constant. Example: -402 gives SERVER_VERSION_NOT_SUPPORTED,
     * 0 gives UNKNOWN, and -1 gives CANCELLATION.
     */
    public static DreiCloudResponseCode getErrorCode(Integer code) {
        // This check must come first, because comparing an int with a null Integer unboxes it and
        // throws NullPointerException.
        if (code == null) {
            return UNKNOWN;
        }

        // Linear scan over values(), which returns a fresh array copy on every call, so the cost
        // grows with the number of constants.
        for (DreiCloudResponseCode item : values()) {
            if (item.mNumber == code) {
                return item;
            }
        }

        // Unmatched numbers collapse by sign and lose their category. For example, -105 lies in
        // the network range but returns ERROR (-2), so isNetworkError() is then false, while 7
        // returns SUCCESS.
        return code > 0 ? SUCCESS : ERROR;
    }

}

/*
 * Turns an exception thrown by the Pelladex SDK into one DreiCloudResponseCode value for the app.
 * The public entry point looks at the exception's runtime type and passes it to one of four
 * private helpers. API errors are looked up in a static table that is filled once when the class
 * loads. Crypto errors are matched by their SDK code, and file and network errors by a further
 * subtype test. Nothing here holds per-call state, so calls can come in any order.
 */
package at.drei.cloud.service;

import com.pelladex.sdk.error.PelladexApiCode;
import com.pelladex.sdk.error.PelladexApiException;
import com.pelladex.sdk.error.PelladexCryptoCode;
import com.pelladex.sdk.error.PelladexCryptoException;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexFileIOException;
import com.pelladex.sdk.error.PelladexFileNotFoundException;
import com.pelladex.sdk.error.PelladexNetIOException;
import com.pelladex.sdk.error.PelladexNetInsecureException;

import java.util.HashMap;

/**
 * Static-only translator from Pelladex SDK exceptions to the app's DreiCloudResponseCode values. It
 * never throws for a null exception; every path ends in some code.
 */
public class DreiCloudResponseParser {

    /**
     * Many API codes map to one app code. Any code not entered here maps to UNKNOWN through
     * fromPelladexApiException. Entries are written only in the static block below and only read
     * afterwards.
     */
    private static final HashMap<PelladexApiCode, DreiCloudResponseCode> sApiCodeMapping;

    static {
        // The table is filled in the static initializer, which the JVM runs before any static
        // method here can execute. Class initialization also makes every entry visible to any
        // thread that reads the map later.
        sApiCodeMapping = new HashMap<>();

        // --> API

        sApiCodeMapping.put(PelladexApiCode.API_NOT_FOUND,
                DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);
        // API_NOT_FOUND above falls into the generic SERVER_UNKNOWN_ERROR. Within the API group,
        // only a version mismatch keeps a code of its own.
        sApiCodeMapping.put(PelladexApiCode.API_VERSION_NOT_SUPPORTED,
                DreiCloudResponseCode.SERVER_VERSION_NOT_SUPPORTED);

        // <--

        // --> Auth

        sApiCodeMapping.put(PelladexApiCode.AUTH_UNKNOWN_ERROR,
                DreiCloudResponseCode.AUTH_UNKNOWN_ERROR);

        // OAuth
        sApiCodeMapping.put(PelladexApiCode.AUTH_OAUTH_CLIENT_UNKNOWN,
                DreiCloudResponseCode.AUTH_UNKNOWN_ERROR);
        // The OAuth client, grant, authorization and token errors all collapse into
        // AUTH_UNKNOWN_ERROR. The entry for an invalid refresh token below is the one exception.
        sApiCodeMapping.put(PelladexApiCode.AUTH_OAUTH_CLIENT_UNAUTHORIZED,
                DreiCloudResponseCode.AUTH_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.AUTH_OAUTH_GRANT_TYPE_NOT_ALLOWED,
                DreiCloudResponseCode.AUTH_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.AUTH_OAUTH_AUTHORIZATION_REQUEST_INVALID,
                DreiCloudResponseCode.AUTH_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.AUTH_OAUTH_AUTHORIZATION_SCOPE_INVALID,
                DreiCloudResponseCode.AUTH_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.AUTH_OAUTH_AUTHORIZATION_ACCESS_DENIED,
                DreiCloudResponseCode.AUTH_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.AUTH_OAUTH_TOKEN_REQUEST_INVALID,
                DreiCloudResponseCode.AUTH_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.AUTH_OAUTH_TOKEN_CODE_INVALID,
                DreiCloudResponseCode.AUTH_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.AUTH_OAUTH_REFRESH_REQUEST_INVALID,
                DreiCloudResponseCode.AUTH_UNKNOWN_ERROR);
        // The only OAuth code that maps to AUTH_UNAUTHORIZED. It therefore reaches the app as the
        // same value as the plain AUTH_UNAUTHORIZED entry below.
        sApiCodeMapping.put(PelladexApiCode.AUTH_OAUTH_REFRESH_TOKEN_INVALID,
                DreiCloudResponseCode.AUTH_UNAUTHORIZED);
        sApiCodeMapping.put(PelladexApiCode.AUTH_OAUTH_CLIENT_NO_PERMISSION,
                DreiCloudResponseCode.AUTH_UNKNOWN_ERROR);

        // Unauthorized
        sApiCodeMapping.put(PelladexApiCode.AUTH_UNAUTHORIZED,
                DreiCloudResponseCode.AUTH_UNAUTHORIZED);

        // Serious auth errors
        sApiCodeMapping.put(PelladexApiCode.AUTH_USER_TEMPORARY_LOCKED,
                DreiCloudResponseCode.AUTH_USER_TEMPORARY_LOCKED);
        // The lock and expiry states map one-to-one, so the app can tell temporary locking,
        // permanent locking and expiry apart.
        sApiCodeMapping.put(PelladexApiCode.AUTH_USER_LOCKED,
                DreiCloudResponseCode.AUTH_USER_LOCKED);
        sApiCodeMapping.put(PelladexApiCode.AUTH_USER_EXPIRED,
                DreiCloudResponseCode.AUTH_USER_EXPIRED);

        // Pre-condition failed
        sApiCodeMapping.put(PelladexApiCode.PRECONDITION_UNKNOWN_ERROR,
                DreiCloudResponseCode.PRECONDITION_UNKNOWN_ERROR);
        // Each precondition the user must satisfy keeps a code of the same name. Only the generic
        // precondition error shares its name with the unknown case.
        sApiCodeMapping.put(PelladexApiCode.PRECONDITION_MUST_ACCEPT_EULA,
                DreiCloudResponseCode.PRECONDITION_MUST_ACCEPT_EULA);
        sApiCodeMapping.put(PelladexApiCode.PRECONDITION_MUST_CHANGE_USER_NAME,
                DreiCloudResponseCode.PRECONDITION_MUST_CHANGE_USER_NAME);
        sApiCodeMapping.put(PelladexApiCode.PRECONDITION_MUST_CHANGE_PASSWORD,
                DreiCloudResponseCode.PRECONDITION_MUST_CHANGE_PASSWORD);

        // <--

        // --> Validation

        sApiCodeMapping.put(PelladexApiCode.VALIDATION_UNKNOWN_ERROR,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        // The field-level checks below all map to VALIDATION_UNKNOWN_ERROR. Only the SDK code is
        // looked up, so the app cannot see which rule failed, for example empty versus too long.
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_FIELD_CAN_NOT_BE_EMPTY,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_FIELD_NOT_ZERO_POSITIVE,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_FIELD_NOT_POSITIVE,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_FIELD_MAX_LENGTH_EXCEEDED,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_FIELD_NOT_BETWEEN_0_10,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_FIELD_NOT_BETWEEN_0_9999,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_FIELD_NOT_BETWEEN_1_9999,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        // This mapping crosses categories: an invalid offset or limit reported as a validation
        // error reaches the app as a server file-segment error.
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_INVALID_OFFSET_OR_LIMIT,
                DreiCloudResponseCode.SERVER_FILE_SEGMENT_INVALID);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_FILE_CAN_NOT_BE_TARGET_NODE,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        // The two codes carry different names; the app-side value is VALIDATION_BAD_FILE_NAME.
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_FILE_NAME_INVALID,
                DreiCloudResponseCode.VALIDATION_BAD_FILE_NAME);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_EXPIRATION_DATE_IN_PAST,
                DreiCloudResponseCode.VALIDATION_EXPIRATION_DATE_IN_PAST);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_EXPIRATION_DATE_TOO_LATE,
                DreiCloudResponseCode.VALIDATION_EXPIRATION_DATE_TOO_LATE);

        // A generic node conflict becomes the app's room-folder-file exists code. The copy and
        // move rules that follow all fall back to VALIDATION_UNKNOWN_ERROR.
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_NODE_ALREADY_EXISTS,
                DreiCloudResponseCode.VALIDATION_ROOM_FOLDER_FILE_ALREADY_EXISTS);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_NODES_NOT_IN_SAME_PARENT,
                DreiCloudResponseCode.VALIDATION_NODES_NOT_IN_SAME_PARENT);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_CAN_NOT_COPY_NODE_TO_OWN_PLACE_WITHOUT_RENAME,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_CAN_NOT_MOVE_NODE_TO_OWN_PLACE,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_CAN_NOT_OVERWRITE_ROOM_FOLDER,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_CAN_NOT_COPY_TO_CHILD,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_CAN_NOT_MOVE_TO_CHILD,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_CAN_NOT_COPY_ROOM,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_CAN_NOT_MOVE_ROOM,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_PATH_TOO_LONG,
                DreiCloudResponseCode.VALIDATION_PATH_TOO_LONG);

        sApiCodeMapping.put(PelladexApiCode.VALIDATION_NODE_IS_NO_FAVORITE,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);

        // The three encryption checks on rooms keep distinct app codes, so source and target
        // encryption conflicts stay apart.
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_ROOM_NOT_ENCRYPTED,
                DreiCloudResponseCode.VALIDATION_ROOM_NOT_ENCRYPTED);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_SOURCE_ROOM_ENCRYPTED,
                DreiCloudResponseCode.VALIDATION_SOURCE_ROOM_ENCRYPTED);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_TARGET_ROOM_ENCRYPTED,
                DreiCloudResponseCode.VALIDATION_TARGET_ROOM_ENCRYPTED);

        sApiCodeMapping.put(PelladexApiCode.VALIDATION_DL_SHARE_CAN_NOT_CREATE_ON_ENCRYPTED_ROOM_FOLDER,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_UL_SHARE_NAME_ALREADY_EXISTS,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);

        // These key entries leave the validation group. A missing key pair becomes
        // CRYPTO_KEY_PAIR_NOT_SET. A missing file key becomes SERVER_FILE_KEY_NOT_FOUND, the same
        // value the server-side file-key entry further down produces.
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_USER_HAS_NO_KEY_PAIR,
                DreiCloudResponseCode.CRYPTO_KEY_PAIR_NOT_SET);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_USER_KEY_PAIR_INVALID,
                DreiCloudResponseCode.VALIDATION_INVALID_USER_KEY_PAIR);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_USER_HAS_NO_FILE_KEY,
                DreiCloudResponseCode.SERVER_FILE_KEY_NOT_FOUND);

        sApiCodeMapping.put(PelladexApiCode.VALIDATION_PASSWORD_NOT_SECURE,
                DreiCloudResponseCode.VALIDATION_PASSWORD_NOT_SECURE);
        sApiCodeMapping.put(PelladexApiCode.VALIDATION_EMAIL_ADDRESS_INVALID,
                DreiCloudResponseCode.VALIDATION_UNKNOWN_ERROR);

        // <--

        // --> Permission

        sApiCodeMapping.put(PelladexApiCode.PERMISSION_UNKNOWN_ERROR,
                DreiCloudResponseCode.PERMISSION_ERROR);
        // Manage, share and recycle-bin permission failures share the generic PERMISSION_ERROR.
        // Read, create, update and delete keep codes of their own.
        sApiCodeMapping.put(PelladexApiCode.PERMISSION_MANAGE_ERROR,
                DreiCloudResponseCode.PERMISSION_ERROR);
        sApiCodeMapping.put(PelladexApiCode.PERMISSION_READ_ERROR,
                DreiCloudResponseCode.PERMISSION_READ_ERROR);
        sApiCodeMapping.put(PelladexApiCode.PERMISSION_CREATE_ERROR,
                DreiCloudResponseCode.PERMISSION_CREATE_ERROR);
        sApiCodeMapping.put(PelladexApiCode.PERMISSION_UPDATE_ERROR,
                DreiCloudResponseCode.PERMISSION_UPDATE_ERROR);
        sApiCodeMapping.put(PelladexApiCode.PERMISSION_DELETE_ERROR,
                DreiCloudResponseCode.PERMISSION_DELETE_ERROR);
        // Share permissions for download and upload are not told apart. Both give
        // PERMISSION_ERROR, as the recycle-bin entries below do.
        sApiCodeMapping.put(PelladexApiCode.PERMISSION_MANAGE_DL_SHARES_ERROR,
                DreiCloudResponseCode.PERMISSION_ERROR);
        sApiCodeMapping.put(PelladexApiCode.PERMISSION_MANAGE_UL_SHARES_ERROR,
                DreiCloudResponseCode.PERMISSION_ERROR);
        sApiCodeMapping.put(PelladexApiCode.PERMISSION_READ_RECYCLE_BIN_ERROR,
                DreiCloudResponseCode.PERMISSION_ERROR);
        sApiCodeMapping.put(PelladexApiCode.PERMISSION_RESTORE_RECYCLE_BIN_ERROR,
                DreiCloudResponseCode.PERMISSION_ERROR);
        sApiCodeMapping.put(PelladexApiCode.PERMISSION_DELETE_RECYCLE_BIN_ERROR,
                DreiCloudResponseCode.PERMISSION_ERROR);

        // <--

        // --> Server

        sApiCodeMapping.put(PelladexApiCode.SERVER_UNKNOWN_ERROR,
                DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);
        // A detected malicious file is passed through as its own code rather than folded into the
        // server unknown error.
        sApiCodeMapping.put(PelladexApiCode.SERVER_MALICIOUS_FILE_DETECTED,
                DreiCloudResponseCode.SERVER_MALICIOUS_FILE_DETECTED);

        // Each not-found case here maps to a server code of the same name, so the app can tell
        // node, room, folder, file, source and target apart.
        sApiCodeMapping.put(PelladexApiCode.SERVER_NODE_NOT_FOUND,
                DreiCloudResponseCode.SERVER_NODE_NOT_FOUND);
        sApiCodeMapping.put(PelladexApiCode.SERVER_ROOM_NOT_FOUND,
                DreiCloudResponseCode.SERVER_ROOM_NOT_FOUND);
        sApiCodeMapping.put(PelladexApiCode.SERVER_FOLDER_NOT_FOUND,
                DreiCloudResponseCode.SERVER_FOLDER_NOT_FOUND);
        sApiCodeMapping.put(PelladexApiCode.SERVER_FILE_NOT_FOUND,
                DreiCloudResponseCode.SERVER_FILE_NOT_FOUND);
        sApiCodeMapping.put(PelladexApiCode.SERVER_SOURCE_NODE_NOT_FOUND,
                DreiCloudResponseCode.SERVER_SOURCE_NODE_NOT_FOUND);
        sApiCodeMapping.put(PelladexApiCode.SERVER_TARGET_NODE_NOT_FOUND,
                DreiCloudResponseCode.SERVER_TARGET_NODE_NOT_FOUND);
        sApiCodeMapping.put(PelladexApiCode.SERVER_TARGET_ROOM_NOT_FOUND,
                DreiCloudResponseCode.SERVER_TARGET_ROOM_NOT_FOUND);

        sApiCodeMapping.put(PelladexApiCode.SERVER_INSUFFICIENT_STORAGE,
                DreiCloudResponseCode.SERVER_INSUFFICIENT_STORAGE);
        sApiCodeMapping.put(PelladexApiCode.SERVER_INSUFFICIENT_CUSTOMER_QUOTA,
                DreiCloudResponseCode.SERVER_INSUFFICIENT_CUSTOMER_QUOTA);
        sApiCodeMapping.put(PelladexApiCode.SERVER_INSUFFICIENT_ROOM_QUOTA,
                DreiCloudResponseCode.SERVER_INSUFFICIENT_ROOM_QUOTA);
        // Of the four quota codes, only the upload-share quota loses its identity and becomes
        // SERVER_UNKNOWN_ERROR.
        sApiCodeMapping.put(PelladexApiCode.SERVER_INSUFFICIENT_UL_SHARE_QUOTA,
                DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);

        // Missing shares, customers and groups and the SMS failures below all become
        // SERVER_UNKNOWN_ERROR. They are told apart from a code with no entry at all, which yields
        // UNKNOWN.
        sApiCodeMapping.put(PelladexApiCode.SERVER_DL_SHARE_NOT_FOUND,
                DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.SERVER_UL_SHARE_NOT_FOUND,
                DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);

        sApiCodeMapping.put(PelladexApiCode.SERVER_CUSTOMER_NOT_FOUND,
                DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);

        sApiCodeMapping.put(PelladexApiCode.SERVER_USER_NOT_FOUND,
                DreiCloudResponseCode.SERVER_USER_NOT_FOUND);
        sApiCodeMapping.put(PelladexApiCode.SERVER_USER_KEY_PAIR_NOT_FOUND,
                DreiCloudResponseCode.SERVER_USER_KEY_PAIR_NOT_FOUND);
        sApiCodeMapping.put(PelladexApiCode.SERVER_USER_KEY_PAIR_ALREADY_SET,
                DreiCloudResponseCode.SERVER_USER_KEY_PAIR_ALREADY_SET);
        // This shares its target with VALIDATION_USER_HAS_NO_FILE_KEY above, so both SDK codes
        // reach the app as one value.
        sApiCodeMapping.put(PelladexApiCode.SERVER_USER_FILE_KEY_NOT_FOUND,
                DreiCloudResponseCode.SERVER_FILE_KEY_NOT_FOUND);

        sApiCodeMapping.put(PelladexApiCode.SERVER_GROUP_NOT_FOUND,
                DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);

        sApiCodeMapping.put(PelladexApiCode.SERVER_SMS_IS_DISABLED,
                DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);
        sApiCodeMapping.put(PelladexApiCode.SERVER_SMS_COULD_NOT_BE_SEND,
                DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);

        // <--
    }

    /**
     * Private so the class cannot be instantiated; every member is static and the table is shared
     * across all calls.
     */
    private DreiCloudResponseParser() {
        // Nothing to do
    }

    /**
     * A null argument fails every instanceof test and yields UNKNOWN. So does any PelladexException
     * subtype not listed here. Subtypes such as file-not-found or insecure-network are told apart
     * inside the per-type helpers, not here.
     */
    public static DreiCloudResponseCode fromPelladexException(PelladexException e) {
        // The first matching branch returns. The cast hands each helper the narrower type, so it
        // can read the crypto code or test for a further subtype.
        if (e instanceof PelladexApiException) {
            return fromPelladexApiException((PelladexApiException) e);
        } else if (e instanceof PelladexCryptoException) {
            return fromPelladexCryptoException((PelladexCryptoException) e);
        } else if (e instanceof PelladexFileIOException) {
            return fromPelladexFileIOException((PelladexFileIOException) e);
        } else if (e instanceof PelladexNetIOException) {
            return fromPelladexNetIOException((PelladexNetIOException) e);
        }

        return DreiCloudResponseCode.UNKNOWN;
    }

    private static DreiCloudResponseCode fromPelladexApiException(PelladexApiException e) {
        // HashMap.get returns null for a code that was never entered. Example:
        // SERVER_SMS_COULD_NOT_BE_SEND finds SERVER_UNKNOWN_ERROR, while a code absent from the
        // table finds null.
        DreiCloudResponseCode mappedCode = sApiCodeMapping.get(e.getCode());

        // Absent codes become the generic UNKNOWN, not the per-category unknown values that the
        // table uses for codes it does know.
        return (mappedCode != null) ? mappedCode : DreiCloudResponseCode.UNKNOWN;
    }

    private static DreiCloudResponseCode fromPelladexCryptoException(PelladexCryptoException e) {
        PelladexCryptoCode code = e.getCode();

        // There is no default branch. Codes other than these two leave the switch and reach the
        // return below it. Example: BAD_FILE_ERROR gives CRYPTO_BAD_MAC, and any other code gives
        // CRYPTO_UNKNOWN_ERROR.
        switch (code) {
            case INVALID_PASSWORD_ERROR:
                return DreiCloudResponseCode.CRYPTO_PASSWORD_INVALID;
            case BAD_FILE_ERROR:
                return DreiCloudResponseCode.CRYPTO_BAD_MAC;
        }

        // Any crypto code that was not matched lands here, so a crypto failure never turns into
        // the generic UNKNOWN.
        return DreiCloudResponseCode.CRYPTO_UNKNOWN_ERROR;
    }

    private static DreiCloudResponseCode fromPelladexFileIOException(PelladexFileIOException e) {
        // The not-found subtype gets its own code. Every other file I/O failure, whatever its
        // cause, is reported as a read/write failure.
        if (e instanceof PelladexFileNotFoundException) {
            return DreiCloudResponseCode.FS_FILE_NOT_FOUND;
        }

        // This is the fallback for every PelladexFileIOException that is not the not-found
        // subtype.
        return DreiCloudResponseCode.FS_FILE_READ_WRITE_FAILED;
    }

    private static DreiCloudResponseCode fromPelladexNetIOException(PelladexNetIOException e) {
        // An insecure-connection failure is kept apart from ordinary network errors. Every other
        // net I/O exception falls through to the general communication error below.
        if (e instanceof PelladexNetInsecureException) {
            return DreiCloudResponseCode.NETWORK_COMMUNICATION_INSECURE;
        }

        // This covers every PelladexNetIOException other than the insecure subtype, for example a
        // plain connection failure.
        return DreiCloudResponseCode.NETWORK_COMMUNICATION_ERROR;
    }
}

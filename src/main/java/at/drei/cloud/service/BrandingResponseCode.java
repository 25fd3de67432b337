package at.drei.cloud.service;

/**
 * Response codes of branding requests. Each code has a number for unambiguous identification.
 */
public enum BrandingResponseCode {

    /**
     * Result code indicating an unknown state. An action has never run or
     * the state is not determined.
     */
    UNKNOWN(0),

    /**
     * Result code indicating a successful completed request.
     */
    SUCCESS(1),

    /**
     * Result code indicating an unknown error.
     */
    ERROR(-1),

    /**
     * Result code indicating an unknown network error.
     */
    NETWORK_UNKNOWN_ERROR               (-100),

    /**
     * Result code indicating a network communication error with the server.
     */
    NETWORK_COMMUNICATION_ERROR         (-101),

    /**
     * Result code indicating an unsecured communication with the server.
     */
    NETWORK_COMMUNICATION_INSECURE      (-102),

    /**
     * Result code indicating an unknown exception while accessing a database.
     */
    DATABASE_ERROR                      (-110),

    /**
     * Result code indicating an error while accessing the file system.
     */
    FS_ERROR                            (-120),

    /**
     * Result code indicating the provided branding is invalid.
     */
    BRANDING_INVALID                    (-130),

    /**
     * Result code indicating a validation error.
     */
    VALIDATION_UNKNOWN_ERROR            (-200),

    /**
     * Result code indicating an unknown server error.
     */
    SERVER_UNKNOWN_ERROR                (-210),

    /**
     * Result code indicating the branding data is not found
     */
    SERVER_BRANDING_NOT_FOUND           (-211),

    /**
     * Result code indicating the branding item is not found
     */
    SERVER_BRANDING_ITEM_NOT_FOUND      (-212),
    ;


    /**
     * Numbers must stay unique, because getErrorCode returns the first constant whose number
     * matches.
     */
    private int mNumber;


    private BrandingResponseCode(int number) {
        mNumber = number;
    }


    /**
     * Get the number of the result code. Results > 0 are ok,
     * results < 0 are considered errors.
     */
    public int getNumber() {
        return mNumber;
    }

    /**
     * Returns true if it is unknown whether an action succeeded or failed. Otherwise false.
     */
    public boolean isUnknown() {
        return mNumber == 0;
    }

    /**
     * Returns true if an action was successfully completed.
     */
    public boolean isSuccess() {
        return mNumber > 0;
    }

    /**
     * Returns true if the number is below 0.
     */
    public boolean isError() {
        return mNumber < 0;
    }

    /**
     * Maps a numeric code back to its constant. Example: -211 gives SERVER_BRANDING_NOT_FOUND and
     * 0 gives UNKNOWN.
     */
    public static BrandingResponseCode getErrorCode(Integer code) {
        // This check must come first, because comparing an int with a null Integer unboxes it and
        // throws NullPointerException.
        if (code == null) {
            return UNKNOWN;
        }

        for (BrandingResponseCode item : values()) {
            if (item.mNumber == code) {
                return item;
            }
        }

        // Unmatched numbers fall back by sign, so 5 returns SUCCESS and -150 returns ERROR (-1).
        // Zero never reaches here because UNKNOWN matches it.
        return code > 0 ? SUCCESS : ERROR;
    }

}

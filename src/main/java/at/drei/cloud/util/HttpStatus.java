package at.drei.cloud.util;

/**
 * HTTP status codes the app tells apart. Every other code maps to UNKNOWN, so valueOf never
 * returns null.
 */
public enum HttpStatus {
    OK(200),
    ACCEPTED(202),
    UNKNOWN(-1);

    private final int mCode;

    HttpStatus(int code) {
        mCode = code;
    }

    public static HttpStatus valueOf(int code) {
        for (HttpStatus status : values()) {
            if (status.mCode == code) {
                return status;
            }
        }
        return UNKNOWN;
    }
}

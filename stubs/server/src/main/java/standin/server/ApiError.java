// Stand-in server: an error answer of the server, sent as JSON {code, message, errorCode}.
package standin.server;

/**
 * errorCode is the name of the SDK's PelladexApiCode (or InstabrandApiCode for branding), so the
 * clients map it by name.
 */
final class ApiError extends RuntimeException {

    final int mStatus;
    final String mCode;

    ApiError(int status, String code, String message) {
        super(message);
        mStatus = status;
        mCode = code;
    }

    static ApiError bad(String code) { return new ApiError(400, code, text(code)); }
    static ApiError unauthorized(String code) { return new ApiError(401, code, text(code)); }
    static ApiError forbidden(String code) { return new ApiError(403, code, text(code)); }
    static ApiError notFound(String code) { return new ApiError(404, code, text(code)); }
    static ApiError conflict(String code) { return new ApiError(409, code, text(code)); }

    private static String text(String code) {
        return code.toLowerCase().replace('_', ' ');
    }
}

/*
 * Translates an Instabrand exception into a BrandingResponseCode. API exceptions are resolved by
 * their API code through a switch, other recognised exception types map to fixed network or
 * invalid-branding codes, and anything else yields UNKNOWN.
 */
package at.drei.cloud.service;

import com.pelladex.instabrand.error.InstabrandApiCode;
import com.pelladex.instabrand.error.InstabrandApiException;
import com.pelladex.instabrand.error.InstabrandException;
import com.pelladex.instabrand.error.InstabrandInvalidException;
import com.pelladex.instabrand.error.InstabrandNetIOException;
import com.pelladex.instabrand.error.InstabrandNetInsecureException;

/**
 * Maps Instabrand exceptions to branding response codes.
 */
public class BrandingResponseParser {
    private BrandingResponseParser() {
    }

    public static BrandingResponseCode fromInstabrandException(InstabrandException ex) {
        // The instanceof checks run in this order, so an exception matching more than one of these
        // types gets the first matching code.
        if (ex instanceof InstabrandApiException) {
            return fromInstabrandApiException((InstabrandApiException) ex);

        } else if (ex instanceof InstabrandInvalidException) {
            return BrandingResponseCode.BRANDING_INVALID;

        } else if (ex instanceof InstabrandNetInsecureException) {
            return BrandingResponseCode.NETWORK_COMMUNICATION_INSECURE;

        } else if (ex instanceof InstabrandNetIOException) {
            return BrandingResponseCode.NETWORK_COMMUNICATION_ERROR;
        }

        // Null input also ends here, since instanceof is false for null.
        return BrandingResponseCode.UNKNOWN;
    }

    private static BrandingResponseCode fromInstabrandApiException(
            InstabrandApiException ex) {
        InstabrandApiCode code = ex.getCode();
        switch (code) {
            case VALIDATION_UNKNOWN_ERROR:
                return BrandingResponseCode.VALIDATION_UNKNOWN_ERROR;

            case SERVER_UNKNOWN_ERROR:
                return BrandingResponseCode.SERVER_UNKNOWN_ERROR;

            case SERVER_BRANDING_NOT_FOUND:
                return BrandingResponseCode.SERVER_BRANDING_NOT_FOUND;

            case SERVER_BRANDING_ITEM_NOT_FOUND:
                return BrandingResponseCode.SERVER_BRANDING_ITEM_NOT_FOUND;

            // Any other API code falls back to UNKNOWN, not ERROR, so isError() on the result is
            // false because UNKNOWN's number is 0.
            default:
                return BrandingResponseCode.UNKNOWN;
        }
    }
}

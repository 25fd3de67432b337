package at.drei.cloud.service;

/**
 * Pairs a result code with an optional payload. The one-argument constructor leaves data null, so
 * getData() can return null.
 */
public class DreiCloudResponse {
    private DreiCloudResponseCode mCode;
    private Object mData;

    /**
     * Create a response object with just the DreiCloudResponseCode code.
     */
    public DreiCloudResponse(DreiCloudResponseCode code) {
        mCode = code;
    }

    /**
     * Create a response object with DreiCloudResponseCode code and custom data object.
     */
    public DreiCloudResponse(DreiCloudResponseCode code, Object data) {
        mCode = code;
        mData = data;
    }

    /**
     * Returns true if the response code indicates success.
     */
    public boolean wasSuccessful() { return mCode != null && mCode.isSuccess(); }


    /**
     * Get the result/error code.
     */
    public DreiCloudResponseCode getCode() {
        return mCode;
    }

    /**
     * Get the custom data object.
     */
    public Object getData() {
        return mData;
    }

}

/*
 * Lets the pelladex SDK write its logs through Android's Log. Info, warning and error calls are
 * forwarded with the same tag, message and throwable, while debug calls do nothing.
 */
package at.drei.cloud;

import com.pelladex.sdk.Log;

public class DreiCloudLog implements Log {

    public DreiCloudLog() {
    }


    public void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public void i(String tag, String message, Throwable throwable) {
        android.util.Log.i(tag, message, throwable);
    }


    public void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public void w(String tag, String message, Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
    }


    public void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }


    // Debug output is discarded.
    public void d(String tag, String message) {
    }

    /**
     * The throwable at debug level is dropped as well, so no stack trace appears.
     */
    public void d(String tag, String message, Throwable throwable) {
    }

}

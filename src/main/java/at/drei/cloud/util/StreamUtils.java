/*
 * The three public methods differ only in parameter type and all delegate to one private close, so
 * each gets the same null check and the same logged-only handling of failures.
 */
package at.drei.cloud.util;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Quiet closing for finally blocks: null is accepted, and an error while closing is only logged.
 */
public class StreamUtils {

    private static final String LOG_TAG = StreamUtils.class.getSimpleName();

    public static void closeStream(Closeable stream) {
        close(stream);
    }

    public static void closeReader(Reader reader) {
        close(reader);
    }

    public static void closeFileDescriptor(ParcelFileDescriptor fileDescriptor) {
        close(fileDescriptor);
    }

    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Closing failed.", e);
        }
    }
}

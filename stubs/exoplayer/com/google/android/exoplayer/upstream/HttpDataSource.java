// Stand-in for ExoPlayer 1's com.google.android.exoplayer.upstream.HttpDataSource (only the exceptions).
package com.google.android.exoplayer.upstream;

import java.io.IOException;

/**
 * A UriDataSource that reads over HTTP.
 */
public interface HttpDataSource extends UriDataSource {

    /**
     * The HTTP request failed.
     */
    class HttpDataSourceException extends IOException {

        public HttpDataSourceException(String message) {
            super(message);
        }

        public HttpDataSourceException(String message, IOException cause) {
            super(message, cause);
        }
    }

    /**
     * The server answered with a status other than 2xx.
     */
    final class InvalidResponseCodeException extends HttpDataSourceException {

        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}

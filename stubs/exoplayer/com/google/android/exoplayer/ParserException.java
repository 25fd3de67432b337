// Stand-in for ExoPlayer 1's com.google.android.exoplayer.ParserException.
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * The media could not be parsed.
 */
public class ParserException extends IOException {

    public ParserException(String message) {
        super(message);
    }
}

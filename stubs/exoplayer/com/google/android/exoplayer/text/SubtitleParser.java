// Stand-in for ExoPlayer 1's com.google.android.exoplayer.text.SubtitleParser (no subtitle formats in the stand-in).
package com.google.android.exoplayer.text;

/**
 * Parses one subtitle format; the stand-in has none.
 */
public interface SubtitleParser {
}

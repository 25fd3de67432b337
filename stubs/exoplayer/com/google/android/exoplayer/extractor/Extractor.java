// Stand-in for ExoPlayer 1's com.google.android.exoplayer.extractor.Extractor (no container formats in the stand-in).
package com.google.android.exoplayer.extractor;

/**
 * Reads one container format; the stand-in parses no formats.
 */
public interface Extractor {
}

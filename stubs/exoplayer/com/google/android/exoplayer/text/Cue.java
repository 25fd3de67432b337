// Stand-in for ExoPlayer 1's com.google.android.exoplayer.text.Cue (type only: the stand-in makes no cues).
package com.google.android.exoplayer.text;

/**
 * A caption to show. The stand-in parses no subtitles, so it never creates one.
 */
public class Cue {
}

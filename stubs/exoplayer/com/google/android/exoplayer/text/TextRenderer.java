// Stand-in for ExoPlayer 1's com.google.android.exoplayer.text.TextRenderer.
package com.google.android.exoplayer.text;

import java.util.List;

/**
 * Shows captions. The stand-in parses no subtitles, so it never calls onCues.
 */
public interface TextRenderer {

    void onCues(List<Cue> cues);
}

// Stand-in for ExoPlayer 1's com.google.android.exoplayer.text.TextTrackRenderer (parses no subtitles).
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

/**
 * The text track. The stand-in parses no subtitles, so the text renderer gets no cues.
 */
public final class TextTrackRenderer extends TrackRenderer {

    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer,
                             Looper textRendererLooper, SubtitleParser... subtitleParsers) {
        super(source);
    }
}

// Stand-in for ExoPlayer 1's com.google.android.exoplayer.TrackRenderer (renders nothing; names its sample source).
package com.google.android.exoplayer;

/**
 * One track of the media (video, audio or text). The stand-in renders nothing; a renderer only
 * names the sample source the player reads, and takes messages.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    private final SampleSource mSource;

    protected TrackRenderer(SampleSource source) {
        mSource = source;
    }

    SampleSource getSampleSource() {
        return mSource;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        // No messages by default.
    }
}

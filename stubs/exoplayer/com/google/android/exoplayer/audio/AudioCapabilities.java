// Stand-in for ExoPlayer 1's com.google.android.exoplayer.audio.AudioCapabilities.
package com.google.android.exoplayer.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

/**
 * The audio encodings and channel count the output (the HDMI sink, if one is plugged in)
 * supports.
 */
public final class AudioCapabilities {

    private static final AudioCapabilities DEFAULT = new AudioCapabilities(
            new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);

    private final int[] mSupportedEncodings;
    private final int mMaxChannelCount;

    /**
     * Reads the capabilities from the last HDMI audio plug broadcast (a sticky broadcast).
     */
    public static AudioCapabilities getCapabilities(Context context) {
        return getCapabilities(context.registerReceiver(null,
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG)));
    }

    /**
     * @param intent an HDMI audio plug broadcast, or null for none.
     */
    static AudioCapabilities getCapabilities(Intent intent) {
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return DEFAULT;
        }
        int[] encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        return new AudioCapabilities(encodings != null ? encodings : new int[0],
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0));
    }

    private AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        mSupportedEncodings = supportedEncodings.clone();
        Arrays.sort(mSupportedEncodings);
        mMaxChannelCount = maxChannelCount;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioCapabilities)) {
            return false;
        }
        AudioCapabilities that = (AudioCapabilities) other;
        return Arrays.equals(mSupportedEncodings, that.mSupportedEncodings)
                && mMaxChannelCount == that.mMaxChannelCount;
    }

    @Override
    public int hashCode() {
        return mMaxChannelCount + 31 * Arrays.hashCode(mSupportedEncodings);
    }

    @Override
    public String toString() {
        return "AudioCapabilities[maxChannelCount=" + mMaxChannelCount + ", supportedEncodings="
                + Arrays.toString(mSupportedEncodings) + "]";
    }
}

// Stand-in for ExoPlayer 1's com.google.android.exoplayer.audio.AudioCapabilitiesReceiver.
package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Tells its listener when the audio capabilities change (an HDMI sink plugged in or out).
 */
public final class AudioCapabilitiesReceiver {

    public interface Listener {

        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context mContext;
    private final Listener mListener;
    private final BroadcastReceiver mReceiver;

    private AudioCapabilities mAudioCapabilities;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mListener = listener;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sticky broadcast delivered on register is the starting value, not a change.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                AudioCapabilities capabilities = AudioCapabilities.getCapabilities(intent);
                if (!capabilities.equals(mAudioCapabilities)) {
                    mAudioCapabilities = capabilities;
                    mListener.onAudioCapabilitiesChanged(capabilities);
                }
            }
        };
    }

    /**
     * Starts listening.
     *
     * @return the current capabilities.
     */
    public AudioCapabilities register() {
        Intent sticky = mContext.registerReceiver(mReceiver,
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        mAudioCapabilities = AudioCapabilities.getCapabilities(sticky);
        return mAudioCapabilities;
    }

    /**
     * Stops listening.
     */
    public void unregister() {
        mContext.unregisterReceiver(mReceiver);
    }
}

// Stand-in for ExoPlayer 1's com.google.android.exoplayer.drm.DrmSessionManager (the app passes none).
package com.google.android.exoplayer.drm;

/**
 * Opens DRM sessions; the stand-in plays no protected media.
 */
public interface DrmSessionManager {
}

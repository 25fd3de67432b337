// Stand-in for ExoPlayer 1's com.google.android.exoplayer.drm.UnsupportedDrmException.
package com.google.android.exoplayer.drm;

/**
 * The device does not support the media's DRM scheme.
 */
public final class UnsupportedDrmException extends Exception {
}

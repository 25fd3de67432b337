// Stand-in for ExoPlayer 1's com.google.android.exoplayer.upstream.Allocator (only the chunk size).
package com.google.android.exoplayer.upstream;

/**
 * Hands out the memory media is read into; the stand-in only uses its chunk size.
 */
public interface Allocator {

    int getIndividualAllocationLength();
}

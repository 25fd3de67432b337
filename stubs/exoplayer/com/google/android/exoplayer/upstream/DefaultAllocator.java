// Stand-in for ExoPlayer 1's com.google.android.exoplayer.upstream.DefaultAllocator.
package com.google.android.exoplayer.upstream;

/**
 * Hands out no memory, unlike ExoPlayer's pooling allocator.
 */
public final class DefaultAllocator implements Allocator {

    private final int mIndividualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        mIndividualAllocationSize = individualAllocationSize;
    }

    @Override
    public int getIndividualAllocationLength() {
        return mIndividualAllocationSize;
    }
}

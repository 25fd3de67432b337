// Stand-in for ExoPlayer 1's com.google.android.exoplayer.upstream.UriDataSource.
package com.google.android.exoplayer.upstream;

/**
 * A DataSource that reads from a Uri.
 */
public interface UriDataSource extends DataSource {

    /**
     * @return the Uri being read while the source is open, or null.
     */
    String getUri();
}

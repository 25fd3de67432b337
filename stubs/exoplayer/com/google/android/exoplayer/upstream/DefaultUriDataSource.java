// Stand-in for ExoPlayer 1's com.google.android.exoplayer.upstream.DefaultUriDataSource (local Uris only, no HTTP).
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Picks a source by the Uri's scheme: a file path (no scheme or file:, or asset under
 * /android_asset/), asset: or content:. The stand-in reads nothing over the network: any other
 * scheme fails to open.
 */
public final class DefaultUriDataSource implements UriDataSource {

    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_ASSET = "asset";
    private static final String SCHEME_CONTENT = "content";

    private final UriDataSource mFileDataSource;
    private final UriDataSource mAssetDataSource;
    private final UriDataSource mContentDataSource;

    private UriDataSource mDataSource;

    /**
     * The user agent would go with HTTP requests, which the stand-in does not make.
     */
    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        mFileDataSource = new FileDataSource(listener);
        mAssetDataSource = new AssetDataSource(context, listener);
        mContentDataSource = new ContentDataSource(context, listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        if (mDataSource != null) {
            throw new IllegalStateException("Already open");
        }
        String scheme = dataSpec.uri.getScheme();
        if (TextUtils.isEmpty(scheme) || SCHEME_FILE.equals(scheme)) {
            mDataSource = dataSpec.uri.getPath().startsWith("/android_asset/")
                    ? mAssetDataSource : mFileDataSource;
        } else if (SCHEME_ASSET.equals(scheme)) {
            mDataSource = mAssetDataSource;
        } else if (SCHEME_CONTENT.equals(scheme)) {
            mDataSource = mContentDataSource;
        } else {
            throw new IOException("The stand-in reads no '" + scheme + "' Uris: " + dataSpec.uri);
        }
        return mDataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return mDataSource.read(buffer, offset, readLength);
    }

    @Override
    public String getUri() {
        return mDataSource == null ? null : mDataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        if (mDataSource != null) {
            try {
                mDataSource.close();
            } finally {
                mDataSource = null;
            }
        }
    }
}

// Stand-in for com.pelladex.sdk.PelladexHttpConfig of the file-storage SDK: user agent, timeouts (seconds) and retry.
package com.pelladex.sdk;

public class PelladexHttpConfig {

    private String mUserAgent;
    private int mConnectTimeout = 30;
    private int mReadTimeout = 30;
    private int mWriteTimeout = 30;
    private boolean mRetryEnabled = true;

    public PelladexHttpConfig() {
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setConnectTimeout(int seconds) {
        mConnectTimeout = seconds;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(int seconds) {
        mReadTimeout = seconds;
    }

    public int getWriteTimeout() {
        return mWriteTimeout;
    }

    public void setWriteTimeout(int seconds) {
        mWriteTimeout = seconds;
    }

    public boolean isRetryEnabled() {
        return mRetryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        mRetryEnabled = retryEnabled;
    }
}

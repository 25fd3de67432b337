// Stand-in for com.pelladex.sdk.Log of the file-storage SDK: the logger the app hands to the SDK.
package com.pelladex.sdk;

public interface Log {

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable t);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable t);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable t);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable t);
}

// Stand-in for com.pelladex.instabrand.Log of the branding client: the logger the app hands to it.
package com.pelladex.instabrand;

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

// Stand-in for ExoPlayer 1's com.google.android.exoplayer.util.Predicate.
package com.google.android.exoplayer.util;

public interface Predicate<T> {

    boolean evaluate(T input);
}

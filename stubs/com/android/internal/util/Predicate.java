// Stand-in for the framework interface com.android.internal.util.Predicate, which ACRA 4.9.2 was
// built against and which Android 10 and later no longer hold.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}

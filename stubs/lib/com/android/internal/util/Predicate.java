// Stand-in for the platform's hidden com.android.internal.util.Predicate, which ACRA 4.9.2 uses to
// read its process name and which newer Android builds (SDK 35 here) no longer have.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}

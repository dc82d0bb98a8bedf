/*
 * Stand-in for the support library's MultiDex. Every Android from 5.0 (ART) loads all of an
 * app's dex files itself, so install has nothing to do.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /** Nothing to install: the runtime already loads secondary dex files. */
    public static void install(Context context) {
    }
}

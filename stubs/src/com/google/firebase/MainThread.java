// Stand-in for Firebase (not served): runs a callback on the app's main thread, as the Firebase
// client libraries deliver their results there.
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private MainThread() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

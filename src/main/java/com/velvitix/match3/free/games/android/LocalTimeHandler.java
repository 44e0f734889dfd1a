package com.velvitix.match3.free.games.android;

import android.os.SystemClock;

public class LocalTimeHandler {
    // Not called from Java; looked up by name.
    private static long getElapsedRealtime()
    {
        // Milliseconds since boot, counting deep sleep; changing the wall clock does not move it.
        return SystemClock.elapsedRealtime();
    }

}

/*
 * Asserts nothing: it fails only if creating, starting or resuming the activity throws.
 */
package com.velvitix.match3.free.games.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: launches the game's activity under Robolectric, with Android's log on stdout. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MyUnityPlayerActivity.class).setup();
    }
}

package org.quavara.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The start: the launcher intent opens MainActivity, its page and its bridge. */
    @Test public void launcherOpensThePageAndItsBridge() {
        MainActivity activity = App.start();
        assertEquals("file:///android_asset/index.html", shadowOf(App.web(activity)).getLastLoadedUrl());
        assertEquals("{}", App.bridge(activity).opened());
    }
}

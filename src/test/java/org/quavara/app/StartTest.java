package org.quavara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The start: the launcher intent opens MainActivity, its page and its bridge. */
    @Test public void launcherOpensThePageAndItsBridge() {
        MainActivity activity = App.start();
        assertEquals("file:///android_asset/index.html", shadowOf(App.web(activity)).getLastLoadedUrl());
        assertEquals("{}", App.bridge(activity).opened());
    }

    /** User state: a snapshot object is kept, anything else refused, and it is on disk once the app pauses. */
    @Test public void userStateIsSavedReadAndFlushed() throws Exception {
        ActivityController<MainActivity> controller = App.launch();
        MainActivity.Bridge bridge = App.bridge(controller.get());
        assertEquals("", bridge.readState());
        assertTrue(bridge.saveState("{\"lastSura\":18}"));
        assertFalse(bridge.saveState("[18]"));
        assertFalse(bridge.saveState("{"));
        assertEquals("{\"lastSura\":18}", bridge.readState());
        controller.pause();
        File stored = new File(controller.get().getDataDir(), "shared_prefs/user-state.xml");
        assertTrue(Files.readString(stored.toPath()).contains("lastSura"));
    }
}

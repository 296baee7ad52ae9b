/*
 * Launches the app and checks its first screen. Once the bound media service lists one source and
 * one renderer, the active fragment is the device fragment for that service and the tab strip
 * shows the two panels in order. Each list's only entry wraps the local device the service started
 * itself.
 */
package com.briridex.mediaanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;

import com.briridex.mediaanywhere.activity.MainActivity;
import com.briridex.mediaanywhere.fragment.MediaDeviceFragment;
import com.briridex.mediaanywhere.service.MediaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void launchShowsDeviceScreenWithAutoStartedServerAndRenderer() {
        MainActivity activity = host.launch();
        assertTrue(host.runUntil(() -> host.mediaService() != null
                && host.mediaService().getMediaSourceList().size() == 1
                && host.mediaService().getMediaRenderList().size() == 1, 20000));
        MediaService service = host.mediaService();

        // getInstance with the same service must return the very fragment the activity shows.
        assertEquals(MediaDeviceFragment.getInstance(service), activity.getActiveFragment());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Media Browse", tabs.getTabAt(0).getText().toString());
        assertEquals("Renderer Control", tabs.getTabAt(1).getText().toString());
        // The auto-started local server and renderer are what fill the first entry of each list.
        assertEquals(service.getLocalMediaServer().GetDevice(), service.getMediaSourceList().get(0).GetDevice());
        assertEquals(service.getLocalMediaRenderer().GetDevice(), service.getMediaRenderList().get(0).GetDevice());
    }
}

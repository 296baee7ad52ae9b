/*
 * Drives the app under Robolectric against a second jUPnP stack and through the navigation drawer,
 * checking how devices join and leave the media service's source and renderer lists. Each test
 * starts the app through the shared AppHost, waits with runUntil until the bound service lists one
 * source and one renderer, then acts on the UI or on a registry and waits again for list sizes and
 * toast counts. The remote box serves a ContentDirectory and an AVTransport whose static fields
 * record what the app's renderer helper sends, so assertions read them directly. After each test,
 * close shuts down the host and any remote stack still running.
 */
package com.briridex.mediaanywhere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.briridex.mediaanywhere.fragment.MediaBrowseFragment;
import com.briridex.mediaanywhere.fragment.RendererControlFragment;
import com.briridex.mediaanywhere.service.MediaService;
import com.briridex.mediaanywhere.service.mediarenderer.MediaRenderer;
import com.briridex.mediaanywhere.service.mediarenderer.RendererControlHelper;
import com.briridex.mediaanywhere.service.mediaserver.ContentDirectoryItem;
import com.briridex.mediaanywhere.service.mediaserver.MediaServer;
import com.briridex.mediaanywhere.service.mediaserver.MediaServerBrowseHelper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.*;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.*;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.transport.impl.*;
import org.jupnp.transport.spi.*;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoveryTest {
    /**
     * Owns the launched app for one test and is closed after it.
     */
    private final AppHost host = new AppHost();
    /**
     * Set only by the discovery test, which clears it once it shuts the stack down itself. close
     * therefore shuts it down only when that test stops early.
     */
    private UpnpService remote;

    @After
    public void close() {
        host.close();
        if (remote != null) {
            remote.shutdown();
        }
    }

    /**
     * The URI of the only track the remote ContentDirectory returns. The transport check expects
     * the renderer to receive exactly this string, and nothing ever fetches it.
     */
    private static final String SONG = "http://10.77.0.2:1/song.mp3";

    /** A media server's ContentDirectory with one track in its root. */
    public static class Directory extends AbstractContentDirectoryService {
        @Override
        public BrowseResult browse(String id, BrowseFlag flag, String filter, long first, long max, SortCriterion[] orderBy) {
            try {
                DIDLContent didl = new DIDLContent();
                didl.addItem(new MusicTrack("1", "0", "Remote Song", "", "", "", new Res(MimeType.valueOf("audio/mpeg"), 1L, SONG)));
                return new BrowseResult(new DIDLParser().generate(didl), 1, 1);
            } catch (Exception e) {
                // DIDL generation declares checked exceptions, and the override cannot throw them.
                throw new IllegalStateException(e);
            }
        }
    }

    /** A renderer's AVTransport that keeps the URI it is given and whether it plays. */
    public static class Transport extends AbstractAVTransportService {
        /**
         * Static and volatile because jUPnP creates the service instance through its manager and
         * invokes it on stack threads, while the test thread reads these fields. remoteStack
         * resets both.
         */
        static volatile String uri;
        static volatile boolean playing;
        public void setAVTransportURI(UnsignedIntegerFourBytes i, String u, String m) { uri = u; }
        public void setNextAVTransportURI(UnsignedIntegerFourBytes i, String u, String m) { }
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes i) { return null; }
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes i) { return null; }
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes i) { return null; }
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes i) { return null; }
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes i) { return null; }
        public void stop(UnsignedIntegerFourBytes i) { playing = false; }
        public void play(UnsignedIntegerFourBytes i, String speed) { playing = true; }
        public void pause(UnsignedIntegerFourBytes i) { }
        public void record(UnsignedIntegerFourBytes i) { }
        public void seek(UnsignedIntegerFourBytes i, String unit, String target) { }
        public void next(UnsignedIntegerFourBytes i) { }
        public void previous(UnsignedIntegerFourBytes i) { }
        public void setPlayMode(UnsignedIntegerFourBytes i, String mode) { }
        public void setRecordQualityMode(UnsignedIntegerFourBytes i, String mode) { }
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes i) { return null; }
        /**
         * The one action that refuses, with ACTION_FAILED. The test expects this to reach
         * RendererControlHelper's caller as an IllegalStateException caused by an ActionException.
         */
        public String getCurrentTransportActionsString(UnsignedIntegerFourBytes i) throws AVTransportException {
            throw new AVTransportException(ErrorCode.ACTION_FAILED, "busy");
        }
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() { return null; }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static LocalService service(Class<?> type) {
        // Reads the UPnP actions and state variables from the annotations the class inherits from
        // jUPnP's abstract service. The manager then instantiates type to handle invocations.
        LocalService service = new AnnotationLocalServiceBinder().read(type);
        service.setManager(new DefaultServiceManager(service, type));
        return service;
    }

    /**
     * A second UPnP stack on v1, the namespace's other end, announcing a box with both services. It
     * needs a Jetty of its own: jUPnP's Jetty container is one per JVM and serves the app's stack.
     */
    private UpnpService remoteStack() throws Exception {
        // Clears the static record so values left by an earlier run cannot satisfy this test's
        // assertions.
        Transport.uri = null;
        Transport.playing = false;
        Server jetty = new Server();
        // The adapter through which jUPnP's servlet stream server binds sockets and mounts its
        // servlet. Everything lands on this private Jetty instead of the shared container.
        ServletContainerAdapter container = new ServletContainerAdapter() {
            // The stack's executor is not used, because Jetty runs requests on its own thread
            // pool.
            public void setExecutorService(ExecutorService executor) { }
            public int addConnector(String host, int port) throws IOException {
                ServerConnector connector = new ServerConnector(jetty);
                connector.setHost(host);
                connector.setPort(port);
                // Opening the connector binds the socket at once, so getLocalPort returns the real
                // port even when port is 0 and the OS picks one.
                connector.open();
                jetty.addConnector(connector);
                return connector.getLocalPort();
            }
            public void registerServlet(String path, Servlet servlet) {
                ServletContextHandler handler = new ServletContextHandler();
                handler.addServlet(new ServletHolder(servlet), "/*");
                jetty.setHandler(handler);
            }
            public void startIfNotRunning() {
                try { jetty.start(); } catch (Exception e) { throw new IllegalStateException(e); }
            }
            public void stopIfRunning() {
                try { jetty.stop(); } catch (Exception e) { throw new IllegalStateException(e); }
            }
        };
        // Stream and response ports of 0 leave the choice to the OS, so this stack cannot clash
        // with the app's stack.
        UpnpServiceImpl stack = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(0, 0, false) {
            protected NetworkAddressFactory createNetworkAddressFactory(int streamPort, int responsePort) {
                return new NetworkAddressFactoryImpl(streamPort, responsePort, "v1");
            }

            public StreamServer createStreamServer(NetworkAddressFactory addresses) {
                // Replaces the default stream server with one on the private container above,
                // listening on the port the address factory reports.
                return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(container, addresses.getStreamListenPort()));
            }
        });
        stack.startup();
        assertTrue(host.runUntil(jetty::isStarted, 10000)); // announce once descriptors are served
        // Adding the device to the registry is what announces it. The box carries both services,
        // and the test expects it in the source list and the renderer list alike, even though its
        // device type is MediaRenderer.
        stack.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN("remote-box")),
                new UDADeviceType("MediaRenderer", 1), new DeviceDetails("Remote Box"),
                new LocalService[]{service(Directory.class), service(Transport.class)}));
        return stack;
    }

    /**
     * Launches the app and waits up to 20000 ms for the service to be bound, with its local server
     * and renderer each listed once. Tests that need the bound service start here.
     */
    private MediaService started() {
        host.launch();
        assertTrue(host.runUntil(() -> host.mediaService() != null
                && host.mediaService().getMediaSourceList().size() == 1
                && host.mediaService().getMediaRenderList().size() == 1, 20000));
        return host.mediaService();
    }

    /**
     * Toasts accumulate over a test, so callers compare this count against running totals rather
     * than against a single shown toast.
     */
    private int count(String toast) {
        return Collections.frequency(host.toasts(), toast);
    }

    /**
     * Both sizes must match at the same moment. On timeout this returns false rather than failing,
     * so callers wrap it in assertTrue.
     */
    private boolean lists(int sources, int renderers) {
        return host.runUntil(() -> host.mediaService().getMediaSourceList().size() == sources
                && host.mediaService().getMediaRenderList().size() == renderers, 20000);
    }

    /**
     * A real second stack: its server and renderer join the lists with toasts and are used
     * over HTTP; forgotten by the registry, each refresher (toolbar Refresh, the "refresh" text of both
     * panels) searches and finds them again; when that stack goes, they leave.
     */
    @Test
    public void remoteDeviceJoinsAndLeavesListsAndEachRefreshFindsItAgain() throws Exception {
        // Starting the app first means its stack is already listening when the remote box
        // announces itself.
        MediaService service = started();
        remote = remoteStack();
        // Two of each means the local device plus the remote box in both lists.
        assertTrue(lists(2, 2));
        assertTrue(host.runUntil(() -> count("Server discovered: Remote Box") == 1 && count("Renderer discovered: Remote Box") == 1, 5000));
        // Index 1 is the remote entry because the local devices were listed first; the next
        // assertion checks this.
        MediaServerBrowseHelper source = service.getMediaSourceList().get(1);
        RendererControlHelper renderer = service.getMediaRenderList().get(1);
        assertTrue(source.GetDevice() instanceof RemoteDevice && renderer.GetDevice() instanceof RemoteDevice);
        List<ContentDirectoryItem> root = new ArrayList<>();
        // The callback is expected to run before Browse returns, since root is read right after
        // with no wait.
        source.Browse("0", new MediaServerBrowseHelper.BrowseResponseHandler() {
            public void Successful(ArrayList<ContentDirectoryItem> items) { root.addAll(items); }
            public void Failed(String error) { }
        });
        assertEquals("Remote Song", root.get(0).getTitle());
        // SetURI and Play reach the remote transport over HTTP. Afterwards its static fields hold
        // the track's resource URI and true.
        renderer.SetURI(root.get(0));
        renderer.Play();
        assertEquals(SONG, Transport.uri);
        assertTrue(Transport.playing);
        // An action the renderer refuses reaches the caller as the renderer's failure.
        try {
            renderer.GetCurrentTransportActions();
            fail();
        } catch (IllegalStateException refused) {
            assertTrue(refused.getCause() instanceof ActionException);
        }

        // The remote source, last in the Media Browse spinner, is browsed; when it leaves, the local one is.
        ((Spinner) MediaBrowseFragment.getInstance().getView().findViewById(R.id.source_spinner)).setSelection(1);
        assertTrue(browses("Remote Song"));

        // One refresher per round. Round 1 uses the toolbar action, round 2 the browse panel's
        // refresh text, and round 3 the renderer panel's.
        View[] refreshers = {host.main.get().findViewById(R.id.action_refresh),
                MediaBrowseFragment.getInstance().getView().findViewById(R.id.refresh_device_text),
                RendererControlFragment.getInstance(service).getView().findViewById(R.id.refresh_device_text)};
        for (int i = 1; i <= refreshers.length; i++) {
            // An effectively final copy of i for the lambdas below.
            int round = i;
            host.run(3500); // answers to an earlier search come within its MX of 3 s
            // Removing the box from the app's own registry forgets it locally while the remote
            // stack keeps running, so only a new search can bring it back.
            service.getControlPoint().getRegistry().removeDevice((RemoteDevice) source.GetDevice());
            assertTrue(lists(1, 1));
            // With the remote source gone, the browse view falls back to the local server, whose
            // root shows [Music].
            assertTrue(browses("[Music]"));
            // Each round adds one removal toast of each kind, so after round n each count is n.
            assertTrue(host.runUntil(() -> count("Server removed: Remote Box") == round && count("Renderer removed: Remote Box") == round, 5000));
            // A snapshot taken before the click, so the next wait can require exactly one more
            // search toast.
            int searches = count("Searching for devices…");
            assertTrue(refreshers[i - 1].performClick());
            assertTrue(lists(2, 2));
            // Each discovery count is round + 1, because the initial join showed one toast of each
            // kind.
            assertTrue(host.runUntil(() -> count("Searching for devices…") == searches + 1
                    && count("Server discovered: Remote Box") == round + 1 && count("Renderer discovered: Remote Box") == round + 1, 5000));
        }

        // After three rounds, each discovery toast has been shown 4 times and each removal toast 3
        // times. Shutting the remote stack down brings the removals to 4.
        remote.shutdown();
        remote = null;
        assertTrue(lists(1, 1));
        assertTrue(host.runUntil(() -> count("Server removed: Remote Box") == 4 && count("Renderer removed: Remote Box") == 4, 5000));
    }

    /** Whether the Media Browse list comes to show a row of that title. */
    private boolean browses(String title) {
        // The adapter is fetched again on each poll, so an adapter the fragment replaces is still
        // seen.
        return host.runUntil(() -> {
            ListAdapter rows = ((android.widget.ListView) MediaBrowseFragment.getInstance().getView().findViewById(R.id.content_list)).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                if (title.equals(((ContentDirectoryItem) rows.getItem(i)).getTitle())) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }

    /** Opens or closes the drawer as its toggle does; drawing the window lets the animation settle. */
    private View drawer(boolean open) {
        DrawerLayout drawer = host.main.get().findViewById(R.id.drawer_layout);
        if (open) {
            drawer.openDrawer(GravityCompat.START);
        } else {
            drawer.closeDrawer(GravityCompat.START);
        }
        assertTrue(host.runUntil(() -> {
            View decor = host.main.get().getWindow().getDecorView();
            // The bitmap is only a drawing target: its contents are discarded, and what matters is
            // that the decor view is laid out and drawn on each poll.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        }, 5000));
        // The header is returned whether the drawer was opened or closed. It holds the version,
        // the two switches, their statuses and the device names.
        return ((NavigationView) host.main.get().findViewById(R.id.nav_view)).getHeaderView(0);
    }

    private View header() {
        return drawer(true);
    }

    private String text(View header, int id) {
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    /**
     * The opened drawer shows the version and, for the server and the renderer, a switch, status
     * and name; each switch stops and starts its local device, which leaves and rejoins its list.
     */
    @Test
    public void drawerHeaderShowsVersionAndSwitchesStartAndStopLocalDevices() {
        MediaService service = started();
        View header = header();
        assertEquals("V1.0", text(header, R.id.app_version));
        assertEquals(MediaServer.FriendlyName, text(header, R.id.nav_server_name));
        assertEquals(MediaRenderer.FriendlyName, text(header, R.id.nav_renderer_name));
        // Each row pairs a switch id with its status text id. The same stop-then-start steps run
        // for the server first, then the renderer.
        int[][] parts = {{R.id.nav_server_ctl, R.id.nav_server_status}, {R.id.nav_renderer_ctl, R.id.nav_renderer_status}};
        for (int[] part : parts) {
            SwitchCompat toggle = header.findViewById(part[0]);
            // Picks both the getter to watch and which list should empty.
            boolean server = part[0] == R.id.nav_server_ctl;
            assertTrue(toggle.isChecked());
            assertEquals("Running", text(header, part[1]));
            toggle.performClick();
            assertTrue(host.runUntil(() -> (server ? service.getLocalMediaServer() : service.getLocalMediaRenderer()) == null
                    && "Stopped".equals(text(header, part[1])), 10000));
            assertFalse(toggle.isChecked());
            // Stopping the server empties only the source list (0, 1). Stopping the renderer
            // empties only the renderer list (1, 0).
            assertTrue(lists(server ? 0 : 1, server ? 1 : 0));
            toggle.performClick();
            assertTrue(host.runUntil(() -> (server ? service.getLocalMediaServer() : service.getLocalMediaRenderer()) != null
                    && "Running".equals(text(header, part[1])), 10000));
            assertTrue(toggle.isChecked());
            assertTrue(lists(1, 1));
        }
    }

    /** The drawer closed while both switches work; opened again, it shows what they did. */
    @Test
    public void drawerClosedWhileSwitchesWorkShowsTheirStateWhenOpenedAgain() {
        MediaService service = started();
        View header = header();
        ((SwitchCompat) header.findViewById(R.id.nav_server_ctl)).performClick();
        ((SwitchCompat) header.findViewById(R.id.nav_renderer_ctl)).performClick();
        // The drawer closes before the switches' background work ends, so the header must show the
        // outcome when it is opened again.
        drawer(false);
        // Also waits for the AsyncTask pool to go idle, so that no switch task is still pending an
        // update to the header.
        assertTrue(host.runUntil(() -> service.getLocalMediaServer() == null && service.getLocalMediaRenderer() == null
                && ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000));
        // Lets UI updates posted by the finished tasks run before the drawer reopens.
        host.run(500);
        header = header();
        assertFalse(((SwitchCompat) header.findViewById(R.id.nav_server_ctl)).isChecked());
        assertEquals("Stopped", text(header, R.id.nav_server_status));
        assertFalse(((SwitchCompat) header.findViewById(R.id.nav_renderer_ctl)).isChecked());
        assertEquals("Stopped", text(header, R.id.nav_renderer_status));
    }

    /** Before the app's service is bound, the drawer opens, its switches wait for the service. */
    @Test
    public void drawerOpensBeforeTheServiceIsBound() {
        // Robolectric makes binding to MediaService fail, so the service never connects during
        // this test.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, MediaService.class));
        host.launch();
        host.run(1000);
        assertNull(host.mediaService());
        // With no service to ask, the server switch shows off.
        assertFalse(((SwitchCompat) header().findViewById(R.id.nav_server_ctl)).isChecked());
    }

    /** The storage permission refused when the server switch starts it. */
    @Test
    public void refusedStoragePermissionShowsToastAndTurnsServerSwitchOff() {
        MediaService service = started();
        View header = header();
        SwitchCompat toggle = header.findViewById(R.id.nav_server_ctl);
        // Stops the server first, so that the next click is a start, which is the step that asks
        // for the permission.
        toggle.performClick();
        assertTrue(host.runUntil(() -> service.getLocalMediaServer() == null && "Stopped".equals(text(header, R.id.nav_server_status)), 10000));

        // The host stops granting requests and storage is denied, so the start click meets a
        // refusal.
        host.grantPermissions = false;
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        toggle.performClick();
        assertTrue(host.runUntil(() -> host.toasts().contains("Storage permission is needed to start the media server")
                && !toggle.isChecked() && "Stopped".equals(text(header, R.id.nav_server_status)), 10000));
        // No server was created, and the source list stays empty.
        assertEquals(null, service.getLocalMediaServer());
        assertEquals(0, service.getMediaSourceList().size());
    }

    /** The storage permission granted late, after the switch's task has read the server as stopped. */
    @Test
    public void storagePermissionGrantedLateTurnsServerSwitchOn() throws Exception {
        MediaService service = started();
        View header = header();
        SwitchCompat toggle = header.findViewById(R.id.nav_server_ctl);
        toggle.performClick();
        assertTrue(host.runUntil(() -> service.getLocalMediaServer() == null && "Stopped".equals(text(header, R.id.nav_server_status)), 10000));

        // Storage is denied, but grantPermissions keeps the host's setting, so the request shown
        // is later granted.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        toggle.performClick();
        // The request is shown; the user reads it for a second and a half while the switch's task finishes.
        for (int i = 0; i < 30; i++) {
            // Real sleeps let the switch's background task finish while the main looper advances
            // in step, 1.5 s in all.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The task saw no permission, so the switch stays off until the grant arrives.
        assertFalse(toggle.isChecked());
        assertEquals("Stopped", text(header, R.id.nav_server_status));
        assertTrue(host.runUntil(() -> service.getLocalMediaServer() != null && toggle.isChecked()
                && "Running".equals(text(header, R.id.nav_server_status)), 10000));
        assertTrue(lists(1, 1));
    }
}

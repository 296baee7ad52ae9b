/*
 * Checks the app's local ContentDirectory server end to end. The paths in MediaServer.SharedItems
 * and the rows of a fake MediaStore become a tree of containers and items. That tree is browsed
 * both through the app's MediaServerBrowseHelper and through raw jUPnP Browse and Search actions,
 * and shared files are fetched over HTTP from the URLs their items carry. Each test fills its
 * inputs before host.launch(), then waits in server() for the helper that fronts the running
 * server. Raw actions report back through the received field, which run() clears, then returns
 * either that DIDL or the failure's error code.
 */
package com.briridex.mediaanywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.briridex.mediaanywhere.service.mediaserver.ContentDirectoryItem;
import com.briridex.mediaanywhere.service.mediaserver.MediaServer;
import com.briridex.mediaanywhere.service.mediaserver.MediaServerBrowseHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.contentdirectory.callback.Search;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.item.Item;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    /**
     * Not final, because the UDN test closes this host and swaps in a new one to launch the app a
     * second time.
     */
    private AppHost host = new AppHost();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * DIDL from the last Browse or Search callback. run() clears it first, so a failed action
     * cannot return stale content.
     */
    private DIDLContent received;

    @After
    public void close() {
        host.close();
    }

    /** The host's MediaStore: rows {title, path, duration} of external images, audio and video. */
    public static class MediaStoreRows extends android.content.ContentProvider {
        /**
         * Keyed by the second path segment of the query URI, which for the external MediaStore
         * URIs is images, audio or video. Durations are in milliseconds: 75000 shows as 00:01:15,
         * and 3723000, which is 3723 s, shows as 01:02:03.
         */
        static final Map<String, Object[][]> ROWS = Map.of(
                "images", new Object[][]{{"a", "/sdcard/DCIM/a.jpg", 0}, {"b", "/sdcard/Pictures/b.png", 0}, {"c", "/sdcard/DCIM/c.jpg", 0}},
                "audio", new Object[][]{{"Song", "/sdcard/Music/song.mp3", 75000}},
                "video", new Object[][]{{"Clip", "/sdcard/Movies/clip.mp4", 3723000}});

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Builds the cursor with exactly the requested columns. title, _data and duration are
            // filled from the row, and any other column gets the placeholder x.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS.get(uri.getPathSegments().get(1))) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection) {
                    builder.add(column.equals("title") ? row[0] : column.equals("_data") ? row[1]
                            : column.equals("duration") ? row[2] : "x");
                }
            }
            return cursor;
        }

        /**
         * Only query is used by these tests; the other provider methods do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Shares a folder Shared {song.mp3, photo.jpg, sub/clip.mp4}, a file tune.wav and a path that is gone. */
    private void share() throws Exception {
        // The files hold 3, 2 and 1 bytes, so the HTTP and size checks can compare exact content.
        File folder = temp.newFolder("Shared");
        new File(folder, "sub").mkdir();
        Files.write(new File(folder, "song.mp3").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(folder, "photo.jpg").toPath(), new byte[]{4, 5});
        Files.write(new File(folder, "sub/clip.mp4").toPath(), new byte[]{6});
        // Adds three entries: the folder, a file shared on its own, and a path that never existed.
        // The missing path must not show up, so the root's metadata counts five children rather
        // than six.
        MediaServer.SharedItems.addAll(Arrays.asList(folder.getPath(), temp.newFile("tune.wav").getPath(), folder + "/gone"));
    }

    /** The app's browse helper of the local server that runs now. */
    private MediaServerBrowseHelper server() {
        // An array slot lets the lambda store the helper it finds.
        MediaServerBrowseHelper[] found = {null};
        assertTrue(host.runUntil(() -> {
            if (host.mediaService() != null && host.mediaService().getLocalMediaServer() != null) {
                for (MediaServerBrowseHelper helper : host.mediaService().getMediaSourceList()) {
                    // Compared by reference with the device of the local server running now, so
                    // after a restart only the new server's helper matches.
                    if (helper.GetDevice() == host.mediaService().getLocalMediaServer().GetDevice()) {
                        found[0] = helper;
                    }
                }
            }
            return found[0] != null;
        }, 20000));
        return found[0];
    }

    /**
     * Collects items through the helper's handler and asserts that Failed was not called. The list
     * is read as soon as Browse returns, so this relies on the handler having run by then.
     */
    private static List<ContentDirectoryItem> browse(MediaServerBrowseHelper helper, String id) {
        List<ContentDirectoryItem> items = new ArrayList<>();
        String[] error = {null};
        helper.Browse(id, new MediaServerBrowseHelper.BrowseResponseHandler() {
            public void Successful(ArrayList<ContentDirectoryItem> list) { items.addAll(list); }
            public void Failed(String message) { error[0] = message; }
        });
        assertNull(error[0]);
        return items;
    }

    private static List<String> titles(List<ContentDirectoryItem> items) {
        // The back-navigation item is shown as .., so the expected lists read like a file tree.
        return items.stream().map(i -> i.IsDummyNavigateBackItem() ? ".." : i.getTitle()).collect(Collectors.toList());
    }

    private static ContentDirectoryItem find(List<ContentDirectoryItem> items, String title) {
        // get() throws if no item has that title, which fails the test.
        return items.stream().filter(i -> !i.IsDummyNavigateBackItem() && i.getTitle().equals(title)).findFirst().get();
    }

    private Service<?, ?> contentDirectory() {
        return host.mediaService().getLocalMediaServer().GetContentDirectoryService();
    }

    /** Runs the action on the server's ContentDirectory through the app's control point: its DIDL, or its error code. */
    private Object run(ActionCallback callback) {
        received = null;
        // run() executes the action synchronously, so either received or the failure is set once
        // it returns.
        callback.setControlPoint(host.mediaService().getControlPoint()).run();
        // Returns an Integer error code when the action failed, otherwise the DIDL; callers cast
        // to whichever they expect.
        return callback.getActionInvocation().getFailure() != null
                ? (Object) callback.getActionInvocation().getFailure().getErrorCode() : received;
    }

    private Object browse(String id, BrowseFlag flag) {
        return run(new Browse(contentDirectory(), id, flag) {
            public void received(ActionInvocation<?> invocation, DIDLContent didl) { received = didl; }
            public void updateStatus(Status status) { }
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) { }
        });
    }

    private List<String> search(String criteria) {
        run(new Search(contentDirectory(), "0", criteria) {
            public void received(ActionInvocation<?> invocation, DIDLContent didl) { received = didl; }
            public void updateStatus(Status status) { }
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) { }
        });
        // Search results are flat, with no containers. The items are returned as titles in the
        // order the server sends them.
        assertEquals(0, received.getContainers().size());
        return received.getItems().stream().map(DIDLObject::getTitle).collect(Collectors.toList());
    }

    @Test
    public void sharedFolderIsBrowsedByTheAppAndItsFilesServedOverHttp() throws Exception {
        share();
        host.launch();
        MediaServerBrowseHelper helper = server();

        // The root lists the three type containers in fixed order, then the shared entries in the
        // order they were added. The missing path is left out.
        List<ContentDirectoryItem> root = browse(helper, "0");
        assertEquals(Arrays.asList("[Pictures]", "[Music]", "[Videos]", "Shared", "tune.wav"), titles(root));
        // Index 3 is the Shared folder. Its four entries are the back item, sub, song.mp3 and
        // photo.jpg.
        List<ContentDirectoryItem> shared = browse(helper, root.get(3).getId());
        assertEquals(4, shared.size());
        assertEquals(Arrays.asList("..", "clip.mp4"), titles(browse(helper, find(shared, "sub").getId())));

        ContentDirectoryItem song = find(shared, "song.mp3");
        // The .mp3 file is classed as a music track and, below, is served as audio/mpeg.
        assertEquals("object.item.audioItem.musicTrack", song.getClazz());
        // Fetches the item's URI over real HTTP. The content type and the exact bytes written by
        // share() must come back.
        HttpURLConnection connection = (HttpURLConnection) new URL(song.GetURI()).openConnection();
        assertEquals("audio/mpeg", connection.getContentType());
        assertArrayEquals(new byte[]{1, 2, 3}, connection.getInputStream().readAllBytes());
        connection = (HttpURLConnection) new URL(find(shared, "photo.jpg").GetURI()).openConnection();
        assertEquals("image/jpeg", connection.getContentType());
        assertArrayEquals(new byte[]{4, 5}, connection.getInputStream().readAllBytes());
    }

    @Test
    public void mediaStoreRowsLandInTheirTypeAndFolderContainersWhileShared() {
        // Registers the fake provider under the media authority, so the server's MediaStore
        // queries reach MediaStoreRows.
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        host.launch();
        MediaServerBrowseHelper helper = server();

        List<ContentDirectoryItem> root = browse(helper, "0");
        assertEquals(Arrays.asList("[Pictures]", "[Music]", "[Videos]"), titles(root));
        List<ContentDirectoryItem> pictures = browse(helper, root.get(0).getId());
        // Pictures are grouped by the folder of each row's path: a and c from DCIM, b from
        // Pictures.
        assertEquals(Arrays.asList("..", "/sdcard/DCIM", "/sdcard/Pictures"), titles(pictures));
        assertEquals(Arrays.asList("..", "a", "c"), titles(browse(helper, pictures.get(1).getId())));
        ContentDirectoryItem b = browse(helper, pictures.get(2).getId()).get(1);
        assertEquals("b", b.getTitle());
        assertEquals("object.item.imageItem.photo", b.getClazz());
        // The served URL ends with the file's own name.
        assertTrue(b.GetURI().endsWith("/b.png"));
        List<ContentDirectoryItem> music = browse(helper, root.get(1).getId());
        assertEquals(Arrays.asList("..", "/sdcard/Music"), titles(music));
        Item song = browse(helper, music.get(1).getId()).get(1).GetItem();
        assertEquals("Song", song.getTitle());
        assertEquals("object.item.audioItem.musicTrack", song.getClazz().getValue());
        // 75000 ms becomes 00:01:15 in the resource's duration.
        assertEquals("00:01:15", song.getFirstResource().getDuration());
        List<ContentDirectoryItem> videos = browse(helper, root.get(2).getId());
        assertEquals(Arrays.asList("..", "/sdcard/Movies"), titles(videos));
        Item clip = browse(helper, videos.get(1).getId()).get(1).GetItem();
        assertEquals("Clip", clip.getTitle());
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s, hence 01:02:03.
        assertEquals("01:02:03", clip.getFirstResource().getDuration());

        // The user turns music sharing off and the server off and on again.
        MediaServer.ShareAllMusic = false;
        // Stopping and starting the server makes it build its tree again with music sharing off,
        // and [Music] is then gone from the root. server() finds the helper of the new server.
        host.mediaService().StopMediaServer();
        host.mediaService().StartMediaServer();
        assertEquals(Arrays.asList("[Pictures]", "[Videos]"), titles(browse(server(), "0")));
    }

    @Test
    public void searchFindsTheItemsDerivedFromAClass() throws Exception {
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        share();
        host.launch();
        server();

        // The audio item from the MediaStore row comes first, then the shared files. The unshared
        // path adds nothing.
        assertEquals(Arrays.asList("Song", "song.mp3", "tune.wav"), search("upnp:class derivedfrom \"object.item.audioItem\""));
        // Image order follows the folder containers: DCIM's a and c come before Pictures' b, then
        // the shared photo.
        assertEquals(Arrays.asList("a", "c", "b", "photo.jpg"), search("upnp:class derivedfrom \"object.item.imageItem\""));
        // All items: 5 MediaStore rows plus 4 shared files (song.mp3, photo.jpg, sub/clip.mp4,
        // tune.wav) make 9.
        assertEquals(9, search("upnp:class derivedfrom \"object.item\"").size());
        // An equality test on dc:title finds nothing, even though an item titled Song exists.
        assertEquals(0, search("dc:title = \"Song\"").size());
    }

    @Test
    public void metadataDescribesOneObjectAndUnknownIdsFail() throws Exception {
        share();
        host.launch();
        MediaServerBrowseHelper helper = server();
        ContentDirectoryItem song = find(browse(helper, browse(helper, "0").get(3).getId()), "song.mp3");

        // METADATA on an item id returns just that one item, with the URL the browse gave,
        // audio/mpeg and the 3-byte size.
        DIDLContent metadata = (DIDLContent) browse(song.getId(), BrowseFlag.METADATA);
        assertEquals(1, metadata.getItems().size());
        Item item = metadata.getItems().get(0);
        assertEquals("song.mp3", item.getTitle());
        assertEquals(song.GetURI(), item.getFirstResource().getValue());
        assertEquals("audio/mpeg", item.getFirstResource().getProtocolInfo().getContentFormat());
        assertEquals(3L, (long) item.getFirstResource().getSize());
        // The root's metadata is a single container titled Root. Its child count of 5 is the three
        // type containers plus Shared and tune.wav.
        DIDLContent root = (DIDLContent) browse("0", BrowseFlag.METADATA);
        assertEquals("Root", root.getContainers().get(0).getTitle());
        assertEquals(5, (int) root.getContainers().get(0).getChildCount());

        // An unknown id fails the raw action with 720. The helper turns the same failure into a
        // message that starts with the standard text.
        assertEquals(720, browse("99", BrowseFlag.DIRECT_CHILDREN));
        String[] error = {null};
        helper.Browse("99", new MediaServerBrowseHelper.BrowseResponseHandler() {
            public void Successful(ArrayList<ContentDirectoryItem> list) { }
            public void Failed(String message) { error[0] = message; }
        });
        assertTrue(error[0], error[0].startsWith("Error: Cannot process the request."));
        // Swaps the numeric file id in the URL for 99, an id the server does not know, which is
        // answered with HTTP 404.
        String unknownFile = song.GetURI().replaceAll("/file/[0-9]+/", "/file/99/");
        assertEquals(404, ((HttpURLConnection) new URL(unknownFile).openConnection()).getResponseCode());
    }

    @Test
    public void serverKeepsItsUdnAcrossLaunches() {
        host.launch();
        // The UDN from the first launch; the second host must announce the same one.
        UDN udn = server().GetDevice().getIdentity().getUdn();
        host.close();
        host = new AppHost();
        host.launch();
        assertEquals(udn, server().GetDevice().getIdentity().getUdn());
    }

    /** Another app holds the server's port: no server is announced, and a toast says so. */
    @Test
    public void serverWhosePortIsTakenIsNotStartedAndSaysSo() throws Exception {
        // Holds port 8080 for the whole check, and try-with-resources releases it afterwards.
        try (ServerSocket taken = new ServerSocket(8080)) {
            host.launch();
            // The renderer list reaching one shows that the rest of the service came up even
            // though the server did not.
            assertTrue(host.runUntil(() -> host.toasts().contains("The media server could not open its port")
                    && host.mediaService().getMediaRenderList().size() == 1, 20000));
            assertNull(host.mediaService().getLocalMediaServer());
            assertEquals(0, host.mediaService().getMediaSourceList().size());
        }
    }
}

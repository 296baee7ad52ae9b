/*
 * Exercises the local media server through the real UI under AppHost. A temp folder holding five
 * files and an empty subfolder is added to MediaServer.SharedItems before launch. Each test then
 * waits for the browse list to show it and taps rows, dialog buttons and folder-picker entries as
 * a user would. The tests check rows, icons, toasts, notifications, written bytes, renderer state
 * and the QR code. Every wait uses host.runUntil, so the main looper and the app's threads keep
 * moving while the condition is polled.
 */
package com.briridex.mediaanywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briridex.mediaanywhere.fragment.ItemInfoDialog;
import com.briridex.mediaanywhere.fragment.MediaBrowseFragment;
import com.briridex.mediaanywhere.fragment.MediaDeviceFragment;
import com.briridex.mediaanywhere.service.mediarenderer.AndroidMediaPlayer;
import com.briridex.mediaanywhere.service.mediaserver.ContentDirectoryItem;
import com.briridex.mediaanywhere.service.mediaserver.MediaServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.MusicTrack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Browse the local server's shared folder and act on its items. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new test object for each test, so every test runs on a new AppHost whose
     * constructor resets the app's statics, including SharedItems.
     */
    private final AppHost host = new AppHost();
    private File share;
    private File target;

    @Before
    public void shareFolder() throws Exception {
        share = tmp.newFolder("share");
        target = tmp.newFolder("picked");
        // Each extension stands for a different item class and icon; c.bin falls back to the plain
        // file icon, and "e f.mp3" carries a space for the QR-code test.
        Files.write(new File(share, "a.mp3").toPath(), new byte[]{1, 2, 3});
        // 3000 patterned bytes make the byte-for-byte download check meaningful; the detail test
        // expects this size shown as 2.00KB.
        Files.write(new File(share, "b.mp4").toPath(), bytes(3000));
        Files.write(new File(share, "c.bin").toPath(), "c".getBytes());
        Files.write(new File(share, "d.png").toPath(), new byte[]{9});
        Files.write(new File(share, "e f.mp3").toPath(), new byte[]{1});
        new File(share, "sub").mkdir();
        // Added before launch so the local server shares the folder from its start; the next
        // AppHost restores the list.
        MediaServer.SharedItems.add(share.getPath());
        host.launch();
        // The folder's name showing as a top-level row means the UPnP stack, the local server and
        // the browse list are all up; 30 s leaves room for that start.
        assertTrue(host.runUntil(() -> rows().contains(share.getName()), 30000));
    }

    @After
    public void close() {
        // Closes activities and services and waits for the UPnP port to be free, so the next test
        // can bind it.
        host.close();
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // i * 7 wraps at the byte cast; for example, i = 40 gives 280, which is stored as 24.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
        return b;
    }

    private static ListView list() {
        // Throws NullPointerException while the fragment or its view does not yet exist; rows()
        // turns that into an empty list.
        return MediaBrowseFragment.getInstance().getView().findViewById(R.id.content_list);
    }

    /** The labels of the rows the list's adapter draws. */
    private static List<String> rows(ListView list, int label) {
        List<String> rows = new ArrayList<>();
        try {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is drawn fresh with a null convertView and read through the given label
                // id, so the text is what the adapter would show right now.
                rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(label)).getText().toString());
            }
        } catch (RuntimeException notYet) {
            // An adapter changing under the loop counts as not loaded yet: a polling caller sees
            // an empty list and tries again instead of failing.
            rows.clear();
        }
        return rows;
    }

    private static List<String> rows() {
        try {
            return rows(list(), R.id.content_item_lable);
        } catch (NullPointerException noViewYet) {
            return List.of();
        }
    }

    private static void click(ListView list, int label, String row) {
        // Matches the exact label; a missing row fails the test with the label as the message.
        int position = rows(list, label).indexOf(row);
        assertTrue(row, position >= 0);
        ListAdapter adapter = list.getAdapter();
        // Goes through the list's own item-click path with the row's position and adapter id, as a
        // touch would.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** Taps a row of the browse list and waits for the dialog it opens. */
    private Dialog tapItem(String row) {
        // Taken before the tap, so the wait ends only once a different dialog has become the
        // latest one.
        Dialog before = ShadowDialog.getLatestDialog();
        click(list(), R.id.content_item_lable, row);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != before, 10000));
        return ShadowDialog.getLatestDialog();
    }

    private Dialog act(String row, int action) {
        // Taps the action button in the item's dialog, then gives the looper 200 ms. The returned
        // dialog is whatever the action opened, or the action dialog itself if it opened nothing.
        tapItem(row).findViewById(action).performClick();
        host.run(200);
        return ShadowDialog.getLatestDialog();
    }

    private void openShare() {
        click(list(), R.id.content_item_lable, share.getName());
        // "a.mp3" among the rows means the share's listing has arrived.
        assertTrue(host.runUntil(() -> rows().contains("a.mp3"), 10000));
    }

    /** In the folder picker: goes up with ".." and down by name to the folder, then takes it. */
    private void pick(Dialog picker, File folder) {
        ListView list = picker.findViewById(R.id.dialog_list);
        TextView title = picker.findViewById(R.id.dialog_title);
        String path = folder.getAbsolutePath();
        String current;
        // The picker titles itself "Folder: " plus its path. For example, going from /t/share to
        // /t/picked, the loop taps ".." and then "picked". No looper runs here, so each tap must
        // change the title at once, and paths must use "/".
        while (!(current = title.getText().toString().replace("Folder: ", "")).equals(path)) {
            click(list, R.id.file_select_row_label, path.startsWith(current + "/")
                    ? path.substring(current.length() + 1).split("/")[0] : "..");
        }
        // A folder picker takes no file: tapping one leaves the folder as it is.
        for (File file : folder.listFiles(File::isFile)) {
            click(list, R.id.file_select_row_label, file.getName());
        }
        picker.findViewById(R.id.dialog_button1).performClick();
    }

    private void download(String row) {
        pick(act(row, R.id.media_action_download), target);
    }

    private boolean toasted(String text) {
        return host.toasts().contains(text);
    }

    @Test
    public void browseIntoSharedFolderAndBackWithClassIcons() {
        openShare();
        List<String> rows = rows();
        // The parent entry comes first, then the folder, before any file.
        assertEquals("..", rows.get(0));
        assertEquals("sub", rows.get(1));
        Map<String, Integer> icons = Map.of("..", R.drawable.icon_media_return, "sub", R.drawable.icon_media_folder,
                "a.mp3", R.drawable.icon_media_music, "b.mp4", R.drawable.icon_media_video, "c.bin", R.drawable.icon_media_file,
                "d.png", R.drawable.icon_media_image, "e f.mp3", R.drawable.icon_media_music);
        // The distinct rows are exactly these seven entries, no more and no fewer.
        assertEquals(icons.keySet(), new HashSet<>(rows));
        for (int i = 0; i < rows.size(); i++) {
            ImageView icon = list().getAdapter().getView(i, null, list()).findViewById(R.id.content_item_icon);
            // Each icon is checked by the drawable resource it was built from, with the row's
            // label as the failure message.
            assertEquals(rows.get(i), (int) icons.get(rows.get(i)), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        click(list(), R.id.content_item_lable, "sub");
        assertTrue(host.runUntil(() -> rows().equals(List.of("..")), 10000));
        click(list(), R.id.content_item_lable, "..");
        assertTrue(host.runUntil(() -> rows().contains("a.mp3"), 10000));
        click(list(), R.id.content_item_lable, "..");
        // Two levels up is the server's top level, which shows "[Music]" and has no parent entry.
        assertTrue(host.runUntil(() -> rows().contains("[Music]"), 10000));
        assertFalse(rows().contains(".."));
    }

    @Test
    public void downloadAsksPermissionAndWritesSharedFileIntoPickedFolder() throws Exception {
        // Denied at first so that the download must ask; AppHost then grants the request, because
        // grantPermissions is still true.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openShare();
        download("b.mp4");
        assertEquals(102, shadowOf(host.main.get()).getLastRequestedPermission().requestCode);
        File out = new File(target, "b.mp4");
        // The complete toast comes after the started toast, so once it is seen the started one
        // must already be recorded.
        assertTrue(host.runUntil(() -> toasted("Download complete: b.mp4"), 20000));
        assertTrue(toasted("Download started: b.mp4"));
        assertArrayEquals(Files.readAllBytes(new File(share, "b.mp4").toPath()), Files.readAllBytes(out.toPath()));
        List<Notification> notes = notes();
        // A single notification, left in its final state with the finished title and full
        // progress.
        assertEquals(1, notes.size());
        assertEquals("Download complete", notes.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(100, notes.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void replaceConfirmNoKeepsFileYesReplacesIt() throws Exception {
        File out = new File(target, "a.mp3");
        // An existing file at the destination makes the download ask before replacing it.
        Files.write(out.toPath(), "old".getBytes());
        openShare();
        download("a.mp3");
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The question names the full path of the existing file.
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains(out.toString()));
        confirm.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // After No, one second passes in which a started download would have written the file or
        // shown its toast.
        host.run(1000);
        assertFalse(confirm.isShowing());
        assertEquals("old", new String(Files.readAllBytes(out.toPath())));
        assertFalse(toasted("Download started: a.mp3"));

        download("a.mp3");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> toasted("Download complete: a.mp3"), 20000));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(out.toPath()));
    }

    /** Play to / Send to the local renderer through the renderer list; the Renderer Control tab opens. */
    private void toRenderer(String row, int action) {
        // Play to and Send to both offer a renderer list first; here it holds only the local
        // renderer.
        android.support.v7.app.AlertDialog renderers = (android.support.v7.app.AlertDialog) act(row, action);
        String renderer = host.mediaService().getMediaRenderList().get(0).toString();
        assertEquals(List.of(renderer), rows(renderers.getListView(), R.id.renderer_name));
        click(renderers.getListView(), R.id.renderer_name, renderer);
        // The URI given to the player ends in the item's name, such as ".../a.mp3", which shows
        // the pick reached the local renderer.
        assertTrue(host.runUntil(() -> String.valueOf(player().getCurrentMediaInfo().getCurrentURI()).endsWith("/" + row), 10000));
        // The app moved to the second tab, Renderer Control; switching back puts the browse list
        // in front for the next tap.
        assertEquals(1, MediaDeviceFragment.viewPager.getCurrentItem());
        MediaDeviceFragment.viewPager.setCurrentItem(0);
        host.run(1000);
    }

    private AndroidMediaPlayer player() {
        // Instance 0 is the first id that AndroidMediaPlayers creates.
        return host.mediaService().getLocalMediaRenderer().GetMediaPlayer(new UnsignedIntegerFourBytes(0));
    }

    @Test
    public void playToLocalRendererLeavesItPlayingAndSendToOnlySetsIt() {
        openShare();
        toRenderer("a.mp3", R.id.media_action_send);
        assertEquals(TransportState.STOPPED, player().getCurrentTransportInfo().getCurrentTransportState());
        toRenderer("b.mp4", R.id.media_action_play);
        // AppHost plays every source as 60-second media, so playback can start even though b.mp4
        // is not real video.
        assertTrue(host.runUntil(() -> player().getCurrentTransportInfo().getCurrentTransportState() == TransportState.PLAYING, 10000));
    }

    @Test
    public void downloadRefusedPermissionAndFailedFetch() throws Exception {
        openShare();
        // The user now refuses, so AppHost answers the permission screen with DENIED.
        host.grantPermissions = false;
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No folder picker: the latest dialog stays the closed action dialog.
        assertFalse(act("a.mp3", R.id.media_action_download).isShowing());
        assertTrue(host.runUntil(() -> toasted("Storage permission is needed to download files"), 5000));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permission is granted beforehand so no request appears; deleting the source makes the
        // fetch fail after the folder is picked.
        new File(share, "b.mp4").delete();
        download("b.mp4");
        assertTrue(host.runUntil(() -> toasted("Download failed: b.mp4"), 20000));
        // A failed fetch leaves no file behind.
        assertFalse(new File(target, "b.mp4").exists());
        assertEquals("Download failed", notes().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    private List<Notification> notes() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void qrCodeDialogShowsTitleDecodedAddressAndCodeOfAddress() throws Exception {
        openShare();
        Dialog qr = act("e f.mp3", R.id.media_action_barcode);
        // Gives the dialog time to draw the code image.
        host.run(500);
        TextView url = qr.findViewById(R.id.url_text);
        assertEquals("e f.mp3", ((TextView) qr.findViewById(R.id.name_text)).getText().toString());
        // The address carries the item's name with its space unescaped.
        assertTrue(url.getText().toString().matches("http://10\\.77\\.0\\.1:8080/file/\\d+/e f\\.mp3"));
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.barcode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // Decodes the shown bitmap from its ARGB pixels with ZXing.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The code holds the address with the space written as '+'.
        assertEquals(url.getText().toString().replace(' ', '+'), text);
    }

    @Test
    public void detailInfoRowsOfSharedItemAndOfItemWithoutResource() {
        openShare();
        Dialog info = act("b.mp4", R.id.media_action_item_detail);
        ListView list = info.findViewById(R.id.dialog_list);
        List<String> values = rows(list, R.id.device_info_value);
        assertEquals(List.of("Title", "Creator", "Size", "MIME type", "Class", "Protocol", "URL", "Restricted", "Write status"),
                rows(list, R.id.device_info_item));
        assertEquals("b.mp4", values.get(0));
        assertEquals("2.00KB", values.get(2));
        assertEquals("video/mp4", values.get(3));
        assertEquals("object.item.videoItem", values.get(4));
        assertEquals("http-get", values.get(5));
        assertTrue(values.get(6).endsWith("/b.mp4"));
        assertEquals(List.of("false", "NOT_WRITABLE"), values.subList(7, 9));

        // An item built directly with no resource: the constructor alone opens the dialog, which
        // drops the Size, MIME type, Class and Protocol rows and shows empty text for missing
        // values.
        new ItemInfoDialog(host.main.get(), new ContentDirectoryItem(new MusicTrack("9", "0", "bare", null, null, (String) null)));
        list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        assertEquals(List.of("Title", "Creator", "URL", "Restricted", "Write status"), rows(list, R.id.device_info_item));
        assertEquals(List.of("bare", "", "", "false", ""), rows(list, R.id.device_info_value));
    }
}

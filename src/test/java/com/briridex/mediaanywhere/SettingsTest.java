/*
 * Robolectric tests drive the app's settings screen through its navigation drawer, as a user
 * would, and check what gets kept. Before each test a temporary directory is set as external
 * storage and deleted afterwards, so the folder picker and the shared list see only the files that
 * share and the tests create. Each test launches the app through an AppHost and waits until the
 * media service lists one source and an exact number of renderers. It then opens settings from the
 * drawer and acts on the views found in the activity. The tests cover saving on leave and loading
 * on the next launch, picker add and remove, back handling and the exit item.
 */
package com.briridex.mediaanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briridex.mediaanywhere.activity.MainActivity;
import com.briridex.mediaanywhere.fragment.LocalMediaServiceSettingFragment;
import com.briridex.mediaanywhere.service.mediaserver.ContentDirectoryItem;
import com.briridex.mediaanywhere.service.mediaserver.MediaServer;
import com.briridex.mediaanywhere.service.mediaserver.MediaServerBrowseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Not final because the first test closes this host and starts a second one to relaunch the
     * app.
     */
    private AppHost host = new AppHost();
    private MainActivity activity;

    private Path storage;

    /** The phone's storage, where the picker starts. */
    @Before
    public void storage() throws Exception {
        storage = Files.createTempDirectory("sdcard");
        // Set before any launch so that everything the app reads from external storage points at
        // the temporary directory.
        ShadowEnvironment.setExternalStorageDirectory(storage);
    }

    @After
    public void close() throws Exception {
        host.close();
        try (Stream<Path> files = Files.walk(storage)) {
            // Reverse order deletes each child path before its parent, since File.delete does not
            // remove a directory that still has entries.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** Launches the app and waits for its local server and the given number of renderers. */
    private void launch(int renderers) {
        activity = host.launch();
        // The counts must match exactly, so a relaunch expecting no renderer fails if one still
        // starts.
        assertTrue(host.runUntil(() -> host.mediaService() != null
                && host.mediaService().getMediaSourceList().size() == 1
                && host.mediaService().getMediaRenderList().size() == renderers, 20000));
    }

    /** Picks a drawer item as the user does. */
    private void select(int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the activity's handler directly with the menu item instead of tapping the drawer.
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    /** Opens the settings screen and waits for its views. */
    private LocalMediaServiceSettingFragment openSettings() {
        select(R.id.nav_media_service_setting);
        // The screen is set at once, on the UI thread that picked it.
        assertTrue(activity.getActiveFragment() instanceof LocalMediaServiceSettingFragment);
        // The views below are looked up in the activity, so they exist only after the fragment has
        // resumed.
        assertTrue(host.runUntil(() -> activity.getActiveFragment().isResumed(), 5000));
        return (LocalMediaServiceSettingFragment) activity.getActiveFragment();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Taps the row of the list whose text is the given one. */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The greedy pattern drops everything up to the last slash, so a full path such as
            // "/tmp/sdcard/Music" matches "Music", while "..", which has no slash, is compared as
            // it is.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)).replaceAll(".*/", ""))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Failing with the missing text makes it clear which step of a pick went wrong.
        throw new AssertionError("no row " + text);
    }

    /** Opens the picker with the add button, taps the named rows in turn and, for a folder, takes it. */
    private void pick(boolean folder, String... rows) {
        // Clearing earlier dialogs makes getLatestDialog return the picker opened by the click
        // below.
        ShadowDialog.reset();
        ((View) view(R.id.server_add_folder)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (String row : rows) {
            tapRow(dialog.findViewById(R.id.dialog_list), row);
        }
        // A file row ends the pick by itself, as the isShowing check requires, while a folder is
        // entered by its row and then taken with button1.
        if (folder) {
            dialog.findViewById(R.id.dialog_button1).performClick();
        }
        assertFalse(dialog.isShowing());
        // Gives the host 100 ms so the shared list can update before it is read.
        host.run(100);
    }

    private List<String> shared() {
        ListView list = view(R.id.server_share_folder_list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The cast expects the adapter to hold path strings.
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static File share(String name) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        Files.createDirectories(folder.toPath());
        // Each shared folder gets one small file, which the server can list and the picker can
        // pick.
        Files.write(new File(folder, "song.mp3").toPath(), new byte[]{1, 2, 3});
        return folder;
    }

    @Test
    public void settingsSavedOnLeavingAreLoadedOnNextLaunch() throws Exception {
        File folder = share("Music");
        launch(1);
        LocalMediaServiceSettingFragment settings = openSettings();
        ((EditText) view(R.id.server_name)).setText("Den Server");
        ((CheckBox) view(R.id.server_share_images)).setChecked(false);
        ((CheckBox) view(R.id.server_share_video)).setChecked(false);
        ((EditText) view(R.id.renderer_name)).setText("Den Renderer");
        ((CheckBox) view(R.id.renderer_auto_start)).setChecked(false);
        ((CheckBox) view(R.id.renderer_auto_close_player)).setChecked(false);
        // The row enters Music and button1 takes it, which adds the folder's absolute path.
        pick(true, "Music");
        assertEquals(List.of(folder.getAbsolutePath()), shared());
        // Moving to another screen pauses settings, and that is what stores the values; the wait
        // ensures the pause has happened before the host closes.
        select(R.id.nav_media_device);
        assertTrue(host.runUntil(() -> !settings.isResumed(), 5000));
        host.close();

        host = new AppHost();
        // Renderer auto start was turned off above, so this launch waits for no renderer.
        launch(0);
        openSettings();
        assertEquals("Den Server", ((TextView) view(R.id.server_name)).getText().toString());
        // Auto start and audio were never changed, so they must still hold their checked defaults.
        assertTrue(((CheckBox) view(R.id.server_auto_start)).isChecked());
        assertFalse(((CheckBox) view(R.id.server_share_images)).isChecked());
        assertTrue(((CheckBox) view(R.id.server_share_audio)).isChecked());
        assertFalse(((CheckBox) view(R.id.server_share_video)).isChecked());
        assertEquals("Den Renderer", ((TextView) view(R.id.renderer_name)).getText().toString());
        assertFalse(((CheckBox) view(R.id.renderer_auto_start)).isChecked());
        assertFalse(((CheckBox) view(R.id.renderer_auto_close_player)).isChecked());
        assertEquals(List.of(folder.getAbsolutePath()), shared());

        MediaServerBrowseHelper server = host.mediaService().getMediaSourceList().get(0);
        assertEquals("Den Server", server.GetDeviceName());
        List<String> root = new ArrayList<>();
        // Browsing id "0" lists the top level. The assertion right after expects the handler to
        // have run before Browse returns, and a failure is recorded so it shows in the assertion
        // message.
        server.Browse("0", new MediaServerBrowseHelper.BrowseResponseHandler() {
            public void Successful(ArrayList<ContentDirectoryItem> items) {
                for (ContentDirectoryItem item : items) {
                    root.add(item.getTitle());
                }
            }

            public void Failed(String errorMsg) {
                root.add("failed " + errorMsg);
            }
        });
        assertTrue(root.toString(), root.contains("Music"));
    }

    @Test
    public void pickerAddsFoldersAndFilesOnceAndRemoveTakesTheSelection() throws Exception {
        File music = share("Music");
        File clip = new File(storage.toFile(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{1});
        launch(1);
        openSettings();
        ListView list = view(R.id.server_share_folder_list);
        View remove = view(R.id.server_remove_folder);

        pick(true, "Music");
        // Picking the same folder twice must add it only once, as the expected list shows.
        pick(true, "Music");
        pick(false, "clip.mp4");
        // Goes into Music, back up with "..", in again, and takes the file, so ".." must lead to
        // the parent.
        pick(false, "Music", "..", "Music", "song.mp3");
        String song = new File(music, "song.mp3").getAbsolutePath();
        assertEquals(List.of(music.getAbsolutePath(), clip.getAbsolutePath(), song), shared());

        // Nothing is selected yet, so remove must change nothing.
        remove.performClick();
        assertEquals(3, shared().size());
        tapRow(list, "song.mp3");
        remove.performClick();
        assertEquals(List.of(music.getAbsolutePath(), clip.getAbsolutePath()), shared());
        // the selection moved to the new last row; tapping it again clears it
        remove.performClick();
        assertEquals(List.of(music.getAbsolutePath()), shared());
        // Removing clip.mp4 moved the selection to Music, the new last row, so this tap clears it
        // and remove keeps the row.
        tapRow(list, "Music");
        remove.performClick();
        assertEquals(List.of(music.getAbsolutePath()), shared());
        tapRow(list, "Music");
        remove.performClick();
        assertEquals(List.of(), shared());
    }

    @Test
    public void backClosesDrawerThenTwoBacksWithin2sSaveAndClose() throws Exception {
        launch(1);
        openSettings();
        host.run(2100); // a back within 2 s of the start already closes

        String tap = activity.getString(R.string.msg_tap_exit);
        DrawerLayout drawer = view(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // the screen draws its frames, which move the drawer
        Canvas screen = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        assertTrue(host.runUntil(() -> {
            activity.getWindow().getDecorView().draw(screen);
            return !drawer.isDrawerOpen(GravityCompat.START);
        }, 3000));
        // The first back only closes the drawer and must not show the exit hint.
        assertFalse(host.toasts().contains(tap));

        activity.onBackPressed();
        assertTrue(host.runUntil(() -> host.toasts().contains(tap), 2000));
        // Waiting past 2 s makes the next back show the hint again instead of closing; the hint
        // then appears twice, so its first and last index differ.
        host.run(2100);
        activity.onBackPressed();
        assertTrue(host.runUntil(() -> host.toasts().indexOf(tap) != host.toasts().lastIndexOf(tap), 2000));
        assertFalse(activity.isFinishing());

        ((EditText) view(R.id.server_name)).setText("Saved By Back");
        // A second back within 2 s of the hint finishes the activity and saves the typed name.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The static name is cleared before reloading, so the assertion only passes if the value
        // came from stored configuration.
        MediaServer.FriendlyName = "";
        Application.getInstance().loadConfiguration();
        assertEquals("Saved By Back", MediaServer.FriendlyName);
    }

    @Test
    public void exitItemClosesTheApp() {
        launch(1);
        select(R.id.nav_app_exit);
        // The exit item finishes the activity at once, with no confirmation step.
        assertTrue(activity.isFinishing());
    }
}

/*
 * Drives the Renderer Control tab of MainActivity through its views while the app's own local
 * server and renderer run under Robolectric. openTabAndSend shares a small file, launches the app
 * and switches the ViewPager to the tab. It then sends the browsed file to the local renderer
 * through its helper. The tests click buttons, drag seek bars and wait for the state, time and
 * volume views to follow. A logging handler on the AndroidMediaPlayer logger records which threads
 * ask for transport info, so tests can check that the tab never asks on the UI thread. The last
 * test adds a second renderer without RenderingControl or Pause to see the tab adapt.
 */
package com.briridex.mediaanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.briridex.mediaanywhere.activity.MainActivity;
import com.briridex.mediaanywhere.service.mediarenderer.AndroidAVTransportService;
import com.briridex.mediaanywhere.service.mediarenderer.AndroidMediaPlayer;
import com.briridex.mediaanywhere.service.mediarenderer.RendererControlHelper;
import com.briridex.mediaanywhere.service.mediaserver.ContentDirectoryItem;
import com.briridex.mediaanywhere.service.mediaserver.MediaServer;
import com.briridex.mediaanywhere.service.mediaserver.MediaServerBrowseHelper;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.TransportState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** The Renderer Control tab on the app's own local renderer, through the tab's views. */
@RunWith(RobolectricTestRunner.class)
public class RendererControlTest {
    private final AppHost host = new AppHost();
    /**
     * Set by openTabAndSend and null until then.
     */
    private MainActivity activity;
    /**
     * The local renderer's helper, which the spinner must also have selected.
     */
    private RendererControlHelper renderer;
    /** The threads that asked the local renderer for its transport state, as its log tells. */
    private final List<Thread> askers = new CopyOnWriteArrayList<>();
    /**
     * Logger.getLogger returns one shared logger per name, so the handler added for each test is
     * removed again in close() to keep handlers from piling up across tests.
     */
    private final Logger playerLog = Logger.getLogger(AndroidMediaPlayer.class.getName());
    private final Handler probe = new Handler() {
        public void publish(LogRecord record) {
            // Only records whose message starts with getCurrentTransportInfo count as a
            // transport-state query.
            if (record.getMessage().startsWith("getCurrentTransportInfo")) {
                // The handler runs on the thread that logged the record, which is the thread that
                // made the query.
                askers.add(Thread.currentThread());
            }
        }

        public void flush() {
        }

        public void close() {
        }
    };

    {
        // An instance initializer attaches the probe as each test instance is built, before
        // launch, so queries made during startup are seen too.
        playerLog.addHandler(probe);
    }

    @After
    public void close() {
        host.close();
        playerLog.removeHandler(probe);
    }

    private boolean askedOnUiThread() {
        // True if the main looper's thread, which is the UI thread, made any recorded query.
        return askers.contains(Looper.getMainLooper().getThread());
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id, String text) {
        // Polls for up to 8 s for the exact text.
        return host.runUntil(() -> shown(id).equals(text), 8000);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int icon(int id) {
        // Reads the drawable resource id that the button's image was created from, through its
        // Robolectric shadow. This tells the play and pause icons apart.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    private int elapsedSeconds() {
        // The progress bar counts in seconds, and its max is 60 for the one-minute track.
        return bar(R.id.renderer_progress).getProgress();
    }

    /** The user drags the thumb of a seek bar to the given place and lets go. */
    private void drag(int id, int progress) {
        SeekBar bar = bar(id);
        // Calls the listener the bar registered directly, in the order a real touch does: start,
        // move, release.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        // Only onStopTrackingTouch is timed, and it must return within 0.5 s.
        long start = System.nanoTime();
        listener.onStopTrackingTouch(bar);
        // The UI thread is not held while the renderer seeks.
        assertTrue(System.nanoTime() - start < 500_000_000L);
    }

    private AndroidMediaPlayer player() {
        // The local renderer's player for instance 0, read directly to check what the tab caused.
        return host.mediaService().getLocalMediaRenderer().GetMediaPlayer(new UnsignedIntegerFourBytes(0));
    }

    /**
     * Shares a file, launches, opens the Renderer Control tab (its spinner on the local renderer)
     * and sends the shared file, as browsed on the local server, to the renderer.
     */
    private void openTabAndSend(String name) throws Exception {
        // Writes 4096 zero bytes into the app's files directory. The content does not matter; the
        // file only has to exist to be shared.
        File file = new File(host.app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        // Added before launch so that the local server lists it.
        MediaServer.SharedItems.add(file.getAbsolutePath());
        activity = host.launch();
        // Waits for exactly one media source and one renderer, the app's own server and renderer.
        assertTrue(host.runUntil(() -> host.mediaService() != null
                && host.mediaService().getMediaSourceList().size() == 1
                && host.mediaService().getMediaRenderList().size() == 1, 20000));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 of the pager is the Renderer Control tab. Its panel becomes visible once the tab
        // has a renderer.
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.renderer_panel).getVisibility() == View.VISIBLE, 5000));
        renderer = host.mediaService().getMediaRenderList().get(0);
        assertEquals(renderer, ((Spinner) activity.findViewById(R.id.renderer_spinner)).getSelectedItem());
        // The renderer picked in the spinner is asked off the UI thread.
        assertFalse(askedOnUiThread());

        ArrayList<ContentDirectoryItem> root = new ArrayList<>();
        // Browses the root of the only media source, the local server. The list is read right
        // afterwards, so this relies on the handler having run by then.
        host.mediaService().getMediaSourceList().get(0).Browse("0", new MediaServerBrowseHelper.BrowseResponseHandler() {
            public void Successful(ArrayList<ContentDirectoryItem> items) {
                root.addAll(items);
            }

            public void Failed(String errorMsg) {
            }
        });
        // The shared file is the root's last entry, after the type containers.
        ContentDirectoryItem item = root.get(root.size() - 1);
        assertEquals(name, item.getTitle());
        // Sent through the helper rather than the tab, so the tab has to pick up the STOPPED state
        // on its own.
        renderer.SetURI(item);
        assertTrue(shows(R.id.renderer_state, "STOPPED"));
    }

    private void play() {
        // The pause button doubles as play when the renderer is stopped or paused.
        click(R.id.renderer_pause);
        assertTrue(shows(R.id.renderer_state, "PLAYING"));
    }

    @Test
    public void playShowsPlayingStateAddressAndMovingTimes() throws Exception {
        openTabAndSend("my song.mp3");
        // The data source view shows the URL with the file's space left as it is.
        assertEquals("http://10.77.0.1:8080/file/0/my song.mp3", shown(R.id.renderer_data_source));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.renderer_data_source).getVisibility());
        // While stopped, the toggle shows the play icon.
        assertEquals(R.drawable.ic_player_play, icon(R.id.renderer_pause));

        play();
        assertEquals(R.drawable.ic_player_pause, icon(R.id.renderer_pause));
        // The total time shows the one-minute track length.
        assertTrue(shows(R.id.renderer_time, "00:01:00"));
        // Times are HH:MM:SS strings, so string comparison orders them correctly.
        assertTrue(host.runUntil(() -> shown(R.id.renderer_time_current).compareTo("00:00:02") >= 0, 8000));
        int before = elapsedSeconds();
        assertTrue(host.runUntil(() -> elapsedSeconds() > before, 5000));
        // The bar's max follows the track's 60 s.
        assertEquals(60, bar(R.id.renderer_progress).getMax());
        assertTrue(player().isPlaying());

        // Back from the settings screen the tab is made anew; it too asks off the UI thread.
        askers.clear();
        // Selecting settings and then the media device item goes through the drawer handler, which
        // rebuilds the tab's views.
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_media_service_setting));
        host.run(500);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_media_device));
        // The rebuilt tab's views are looked up again. It must show PLAYING without any new action
        // being sent.
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.renderer_state) != null && shown(R.id.renderer_state).equals("PLAYING"), 8000));
        assertFalse(askedOnUiThread());
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStopAsSeenOnTheTab() throws Exception {
        openTabAndSend("song.mp3");
        play();
        // Waits for at least one second of progress, so the pause has a position to keep.
        assertTrue(host.runUntil(() -> elapsedSeconds() >= 1, 8000));

        // The same button pauses, then plays on from where it was; the times move again.
        click(R.id.renderer_pause);
        assertTrue(shows(R.id.renderer_state, "PAUSED_PLAYBACK"));
        assertEquals(R.drawable.ic_player_play, icon(R.id.renderer_pause));
        assertFalse(player().isPlaying());
        // The position in whole seconds, from the player's milliseconds.
        int paused = player().getCurrentPosition() / 1000;
        // The tab resets the bar once its poller has stopped. Till then the local renderer's
        // event thread waits for the poller holding the AVTransport lock, and a click is lost.
        assertTrue(host.runUntil(() -> elapsedSeconds() == 0, 8000));
        play();
        assertEquals(R.drawable.ic_player_pause, icon(R.id.renderer_pause));
        // Resumed from the paused second, at least two more seconds must pass.
        assertTrue(host.runUntil(() -> elapsedSeconds() >= paused + 2, 8000));

        // Releasing the progress bar at 30 s seeks there; the times go on from it.
        drag(R.id.renderer_progress, 30);
        // Matches any time from 00:00:30 to 00:00:39.
        assertTrue(host.runUntil(() -> shown(R.id.renderer_time_current).startsWith("00:00:3"), 8000));
        // Reaching 32 s shows that playback moves on from the seek target.
        assertTrue(host.runUntil(() -> elapsedSeconds() >= 32, 8000));

        // The local renderer offers no next or previous track: asking leaves it playing.
        click(R.id.renderer_next);
        click(R.id.renderer_prev);
        // Two seconds give those clicks time to have any effect before the state is checked.
        host.run(2000);
        assertEquals("PLAYING", shown(R.id.renderer_state));
        assertTrue(player().isPlaying());

        // Stopped just after a poll, so the renderer's stop event comes first: it resets the times,
        // on the UI thread as views are only touched there.
        List<Thread> writers = new CopyOnWriteArrayList<>();
        ((TextView) activity.findViewById(R.id.renderer_time_current)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Records the thread of every change to the elapsed-time text from here on.
                writers.add(Thread.currentThread());
            }

            public void afterTextChanged(Editable text) {
            }
        });
        // Waits for the next poll to change the text, so Stop is clicked just after a poll.
        String polled = shown(R.id.renderer_time_current);
        assertTrue(host.runUntil(() -> !shown(R.id.renderer_time_current).equals(polled), 3000));
        click(R.id.renderer_stop);
        assertTrue(shows(R.id.renderer_state, "STOPPED"));
        assertEquals(R.drawable.ic_player_play, icon(R.id.renderer_pause));
        assertFalse(player().isPlaying());
        // Both the elapsed-time text and the progress bar return to zero.
        assertTrue(shows(R.id.renderer_time_current, "00:00:00"));
        assertEquals(0, elapsedSeconds());
        // Every change, whether from polls or from the stop event, must have run on the UI thread.
        for (Thread writer : writers) {
            assertSame(Looper.getMainLooper().getThread(), writer);
        }
    }

    @Test
    public void volumeButtonsSliderAndMuteReachTheRendererAndShow() throws Exception {
        openTabAndSend("song.mp3");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_control_panel).getVisibility());
        // The local renderer starts at 100.
        assertTrue(shows(R.id.renderer_volume_indicator, "100"));

        // Up stops at 100; down and up move by one, on the renderer, the indicator and the slider.
        click(R.id.renderer_volume_high);
        click(R.id.renderer_volume_low);
        assertTrue(host.runUntil(() -> bar(R.id.renderer_volume_control).getProgress() == 99, 8000));
        assertEquals("99", shown(R.id.renderer_volume_indicator));
        assertEquals(99, renderer.GetVolume());
        click(R.id.renderer_volume_low);
        assertTrue(host.runUntil(() -> bar(R.id.renderer_volume_control).getProgress() == 98, 8000));
        click(R.id.renderer_volume_high);
        assertTrue(host.runUntil(() -> bar(R.id.renderer_volume_control).getProgress() == 99, 8000));

        // Dragging the slider to 40 must bring the player, the slider and the indicator into
        // agreement.
        drag(R.id.renderer_volume_control, 40);
        assertTrue(host.runUntil(() -> player().getVolume() == 40 && bar(R.id.renderer_volume_control).getProgress() == 40
                && shown(R.id.renderer_volume_indicator).equals("40"), 8000));

        // Mute toggles on the renderer and keeps the volume it had.
        click(R.id.renderer_mute);
        assertTrue(host.runUntil(() -> player().getMute(), 8000));
        assertTrue(renderer.GetMute());
        click(R.id.renderer_mute);
        assertTrue(host.runUntil(() -> !player().getMute(), 8000));
        // Waits past later polls, so an indicator reading of 40 cannot be a leftover value.
        host.run(1500);
        assertEquals("40", shown(R.id.renderer_volume_indicator));
        assertEquals(40, renderer.GetVolume());
    }

    @Test
    public void volumePanelShowsOnlyForRendererWithRenderingControl() throws Exception {
        openTabAndSend("song.mp3");
        // A second renderer on the network that offers AVTransport only, without the optional Pause,
        // over the same player.
        LocalService<AndroidAVTransportService> avTransport = new AnnotationLocalServiceBinder() {
            @Override
            protected Map<Action, ActionExecutor> readActions(Class<?> type, Map<StateVariable, StateVariableAccessor> variables, Set<Class> convertible) {
                // Reads the actions as the binder normally does, then removes Pause before the
                // service is built.
                Map<Action, ActionExecutor> actions = super.readActions(type, variables, convertible);
                actions.keySet().removeIf(action -> action.getName().equals("Pause"));
                return actions;
            }
        }.read(AndroidAVTransportService.class);
        // createServiceInstance is overridden to build the service with an empty LastChange and
        // instance 0 mapped to the local renderer's player, so no service class is passed.
        avTransport.setManager(new DefaultServiceManager<AndroidAVTransportService>(avTransport, null) {
            @Override
            protected AndroidAVTransportService createServiceInstance() {
                return new AndroidAVTransportService(new LastChange(new AVTransportLastChangeParser()),
                        Collections.singletonMap(new UnsignedIntegerFourBytes(0), player())) {
                };
            }
        });
        // Added straight to the control point's registry as a local device that has no
        // RenderingControl service.
        host.mediaService().getControlPoint().getRegistry().addDevice(new LocalDevice(
                new DeviceIdentity(new UDN("av-transport-only")), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails("AVTransport only"), avTransport));
        // The app's renderer list, and then the spinner, must both grow to two entries.
        assertTrue(host.runUntil(() -> host.mediaService().getMediaRenderList().size() == 2, 8000));
        Spinner spinner = activity.findViewById(R.id.renderer_spinner);
        assertTrue(host.runUntil(() -> spinner.getCount() == 2, 5000));

        spinner.setSelection(1);
        // Without RenderingControl the volume panel is hidden, while the transport panel stays
        // visible.
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.audio_control_panel).getVisibility() == View.GONE, 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_controller_panel).getVisibility());
        // Pause, which it does not offer, is not sent.
        RendererControlHelper avOnly = host.mediaService().getMediaRenderList().get(1);
        avOnly.Play();
        avOnly.Pause();
        // The state remains PLAYING after Pause.
        assertEquals(TransportState.PLAYING, avOnly.GetTransportInfo().getCurrentTransportState());

        spinner.setSelection(0);
        // Back on the local renderer, the volume panel returns and shows the volume it reads, 100.
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.audio_control_panel).getVisibility() == View.VISIBLE, 5000));
        assertTrue(shows(R.id.renderer_volume_indicator, "100"));
    }
}

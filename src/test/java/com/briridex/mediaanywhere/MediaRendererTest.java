/*
 * Drives the app's own local media renderer under Robolectric through RendererControlHelper, the
 * helper the app itself uses to control renderers. Each test launches the app with AppHost and
 * waits for the single local renderer to appear in the service's renderer list. It then acts on
 * the renderer and checks transport state, allowed actions, position, volume and mute as the
 * helper reads them back. Change events are counted by an AtomicInteger fed from the helper's
 * listener, and one test subscribes to RenderingControl itself to read the evented LastChange
 * values. The host is closed after every test, so each test starts from a fresh launch.
 */
package com.briridex.mediaanywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.briridex.mediaanywhere.service.mediarenderer.AndroidMediaPlayer;
import com.briridex.mediaanywhere.service.mediarenderer.RendererControlHelper;
import com.briridex.mediaanywhere.service.mediaserver.ContentDirectoryItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MediaRendererTest {
    /**
     * Stream URL handed to the renderer; the tests expect the renderer to report it back unchanged
     * as both the media URI and the track URI.
     */
    static final String SONG = "http://10.77.0.1:8192/file/1/song.mp3";
    /**
     * JUnit builds a new instance for each test, so each test gets its own host, which close()
     * shuts down afterwards.
     */
    private final AppHost host = new AppHost();
    /**
     * Counts calls of the renderer change listener. Tests zero it just before the action whose
     * events they expect, so that events from earlier steps do not count.
     */
    private final AtomicInteger events = new AtomicInteger();

    @After
    public void close() {
        host.close();
    }

    /**
     * The app's own control helper on the local renderer, its listener counting the calls (in
     * place of the Renderer Control tab's, whose screen is not under test here).
     */
    static RendererControlHelper localRenderer(AppHost host, AtomicInteger events) {
        host.launch();
        // The service is checked for null first because it can be absent right after launch. The
        // wait allows 20 s and requires exactly one renderer, the app's own, so get(0) below is
        // the local renderer.
        assertTrue(host.runUntil(() -> host.mediaService() != null && host.mediaService().getMediaRenderList().size() == 1, 20000));
        host.run(500);
        RendererControlHelper helper = host.mediaService().getMediaRenderList().get(0);
        // Routes every change notification from this helper into the shared counter, in place of
        // the tab's screen updates.
        helper.setRendererVariableChangeListener(events::incrementAndGet);
        return helper;
    }

    /**
     * Wraps the URL in a music track with id 1 under parent 0 and a single resource of size 0. Its
     * protocol info accepts any http-get content, so SetURI can take it like a browsed item.
     */
    static ContentDirectoryItem item(String url) {
        return new ContentDirectoryItem(new MusicTrack("1", "0", "item", "", "", "",
                new Res(new ProtocolInfo("http-get:*:*:*"), 0L, url)));
    }

    /**
     * Polls the reported transport state for up to 5 s. It returns false if the state never
     * appears, and the callers assert on that result.
     */
    private boolean waitState(RendererControlHelper helper, TransportState state) {
        return host.runUntil(() -> helper.GetTransportInfo().getCurrentTransportState() == state, 5000);
    }

    /**
     * Reads the elapsed whole seconds of the current track from a fresh GetPositionInfo call.
     */
    private long elapsed(RendererControlHelper helper) {
        return helper.GetPositionInfo().getTrackElapsedSeconds();
    }

    /** Waits for a position update of the player, so an action after it finds its thread asleep. */
    private void afterPositionUpdate(RendererControlHelper helper) {
        // Compares the relative-time string rather than seconds, so any change in the reported
        // position ends the wait. A 5 s timeout fails the test.
        String time = helper.GetPositionInfo().getRelTime();
        assertTrue(host.runUntil(() -> !time.equals(helper.GetPositionInfo().getRelTime()), 5000));
    }

    @Test
    public void playsUriSentByTheAppsControlHelperAndEventsIt() {
        RendererControlHelper helper = localRenderer(host, events);
        // Clears the events from startup, so only events caused by SetURI and Play are counted.
        events.set(0);
        helper.SetURI(item(SONG));
        helper.Play();

        assertTrue(waitState(helper, TransportState.PLAYING));
        assertTrue(host.runUntil(() -> events.get() > 0, 3000));
        assertEquals(SONG, helper.GetMediaInfo().getCurrentURI());
        assertEquals(SONG, helper.GetPositionInfo().getTrackURI());
        // Under the test host this stream reports a one-minute track.
        assertEquals("00:01:00", helper.GetPositionInfo().getTrackDuration());
        // Samples elapsed once and waits until it has grown by at least 2 s, which proves the
        // position moves while the renderer plays.
        long start = elapsed(helper);
        assertTrue(host.runUntil(() -> elapsed(helper) >= start + 2, 5000));
    }

    @Test
    public void transportFollowsPlayPauseSeekStopWithItsActions() {
        RendererControlHelper helper = localRenderer(host, events);
        // Before any URI is set, the renderer has no media and offers an empty action list.
        assertEquals(TransportState.NO_MEDIA_PRESENT, helper.GetTransportInfo().getCurrentTransportState());
        assertArrayEquals(new TransportAction[0], helper.GetCurrentTransportActions());

        helper.SetURI(item(SONG));
        // Setting a URI does not start playback: the state becomes STOPPED and Play is the only
        // action offered.
        assertEquals(TransportState.STOPPED, helper.GetTransportInfo().getCurrentTransportState());
        assertArrayEquals(new TransportAction[]{TransportAction.Play}, helper.GetCurrentTransportActions());

        helper.Play();
        assertTrue(waitState(helper, TransportState.PLAYING));
        assertArrayEquals(new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek},
                helper.GetCurrentTransportActions());
        // Seeks to 30 s relative time. The wait then accepts any elapsed value of 30 or more,
        // since playback keeps going after the seek.
        helper.Seek(SeekMode.REL_TIME, "00:00:30");
        assertTrue(host.runUntil(() -> elapsed(helper) >= 30, 3000));

        afterPositionUpdate(helper);
        helper.Pause();
        assertTrue(waitState(helper, TransportState.PAUSED_PLAYBACK));
        assertArrayEquals(new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek, TransportAction.Play},
                helper.GetCurrentTransportActions());
        // Waits 1.5 s before taking the sample, so the next 2 s form a quiet stretch in which the
        // paused position must not change at all.
        host.run(1500);
        long paused = elapsed(helper);
        host.run(2000);
        assertEquals(paused, elapsed(helper));

        // Resumed, it goes on from where it paused.
        helper.Play();
        assertTrue(waitState(helper, TransportState.PLAYING));
        // Counts from the paused position, so a restart from zero would not reach paused + 2
        // within the 5 s wait.
        assertTrue(host.runUntil(() -> elapsed(helper) >= paused + 2, 5000));

        afterPositionUpdate(helper);
        helper.Stop();
        assertTrue(waitState(helper, TransportState.STOPPED));
        // After Stop, only Play is offered, the same as right after SetURI.
        assertArrayEquals(new TransportAction[]{TransportAction.Play}, helper.GetCurrentTransportActions());

        // The waits of Pause and Stop for the position thread leave the events going.
        host.run(1000);
        // Zeroed after a quiet second, so that events from Stop are not counted toward the new
        // Play.
        events.set(0);
        helper.Play();
        assertTrue(waitState(helper, TransportState.PLAYING));
        assertTrue(host.runUntil(() -> events.get() > 0, 3000));
    }

    @Test
    public void volumeAndMuteRoundTripAndReachSubscribers() {
        RendererControlHelper helper = localRenderer(host, events);
        // Looks up RenderingControl on the renderer's device by its UDA service id.
        Service rendering = helper.GetDevice().findService(new org.jupnp.model.types.UDAServiceId("RenderingControl"));
        AtomicReference<LastChange> seen = new AtomicReference<>();
        // Subscribes for 600 s through the app's own control point. Each event's LastChange text
        // is parsed with the RenderingControl parser and stored in seen, so seen always holds the
        // latest event.
        host.mediaService().getControlPoint().execute(new SubscriptionCallback(rendering, 600) {
            @Override
            protected void eventReceived(GENASubscription sub) {
                try {
                    seen.set(new LastChange(new RenderingControlLastChangeParser(), sub.getCurrentValues().get("LastChange").toString()));
                } catch (Exception e) {
                    // A LastChange that fails to parse is rethrown as IllegalStateException rather
                    // than ignored.
                    throw new IllegalStateException(e);
                }
            }

            // The other callbacks are empty on purpose. A failed subscription shows up as the wait
            // for seen timing out.
            @Override
            protected void failed(GENASubscription sub, UpnpResponse response, Exception e, String msg) {
            }

            @Override
            protected void established(GENASubscription sub) {
            }

            @Override
            protected void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
            }

            @Override
            protected void eventsMissed(GENASubscription sub, int missed) {
            }
        });
        // The initial event; jUPnP drops a LastChange sent within 200 ms of it.
        assertTrue(host.runUntil(() -> seen.get() != null, 3000));
        // 300 ms lies past that 200 ms window, so the next LastChange is delivered.
        host.run(300);
        // The local renderer starts at full volume, 100.
        assertEquals(100, helper.GetVolume());
        // Cleared so that the waits below only see events sent after this point.
        seen.set(null);

        helper.SetVolume(40);
        assertEquals(40, helper.GetVolume());
        // Waits for an event that carries a Volume value for instance 0. Until one arrives, seen
        // may be null or hold an event without Volume.
        assertTrue(host.runUntil(() -> seen.get() != null && seen.get().getEventedValue(0, RenderingControlVariable.Volume.class) != null, 3000));
        assertEquals(40, (int) seen.get().getEventedValue(0, RenderingControlVariable.Volume.class).getValue().getVolume());
        // The volume change is reported on the Master channel.
        assertEquals(Channel.Master, seen.get().getEventedValue(0, RenderingControlVariable.Volume.class).getValue().getChannel());

        helper.SetMute(true);
        // Mute is kept apart from the volume: muting leaves GetVolume at 40, and unmuting below
        // does too.
        assertTrue(helper.GetMute());
        assertEquals(40, helper.GetVolume());
        // seen is not cleared here, so this waits until the latest event carries a Mute value.
        assertTrue(host.runUntil(() -> seen.get().getEventedValue(0, RenderingControlVariable.Mute.class) != null, 3000));
        assertTrue(seen.get().getEventedValue(0, RenderingControlVariable.Mute.class).getValue().getMute());

        helper.SetMute(false);
        assertFalse(helper.GetMute());
        assertEquals(40, helper.GetVolume());
    }

    /** The stream fails while it plays: the renderer stops, and Play plays it again. */
    @Test
    public void playbackErrorStopsTheTransportAndPlayStartsAgain() {
        RendererControlHelper helper = localRenderer(host, events);
        helper.SetURI(item(SONG));
        helper.Play();
        assertTrue(waitState(helper, TransportState.PLAYING));
        // The player behind instance 0 of the local renderer, which is the instance the helper
        // drives.
        AndroidMediaPlayer player = host.mediaService().getLocalMediaRenderer().GetMediaPlayer(new UnsignedIntegerFourBytes(0));
        // Fires the player's error listener through the Robolectric MediaPlayer shadow, as if the
        // stream had failed while playing.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertTrue(waitState(helper, TransportState.STOPPED));
        assertArrayEquals(new TransportAction[]{TransportAction.Play}, helper.GetCurrentTransportActions());
        helper.Play();
        assertTrue(waitState(helper, TransportState.PLAYING));
        // After the error, Play brings this same player object back to playing and keeps the URI
        // that was set earlier.
        assertTrue(player.isPlaying());
        assertEquals(SONG, helper.GetMediaInfo().getCurrentURI());
    }

    /**
     * Invokes one action on the given service through the app's control point. Inputs come in
     * pairs, name then value, after the InstanceID. It returns 0 on success or the UPnP error code
     * of the failure.
     */
    private int errorOf(Service service, String action, long instanceId, String... inputs) {
        ActionInvocation<?> invocation = new ActionInvocation<>(service.getAction(action));
        invocation.setInput("InstanceID", new UnsignedIntegerFourBytes(instanceId));
        for (int i = 0; i < inputs.length; i += 2) {
            invocation.setInput(inputs[i], inputs[i + 1]);
        }
        // run() executes the invocation on this thread, so any failure is already recorded on the
        // invocation when it returns.
        new ActionCallback.Default(invocation, host.mediaService().getControlPoint()).run();
        return invocation.getFailure() == null ? 0 : invocation.getFailure().getErrorCode();
    }

    @Test
    public void unknownInstanceAndUnofferedActionsAnswerTheirUpnpErrors() {
        RendererControlHelper helper = localRenderer(host, events);
        Service transport = helper.getAVTransportService();
        Service rendering = helper.GetDevice().findService(new org.jupnp.model.types.UDAServiceId("RenderingControl"));

        // Instance 7 does not exist. AVTransport answers 718 both to a query and to Play, and
        // RenderingControl answers 702.
        assertEquals(718, errorOf(transport, "GetTransportInfo", 7));
        assertEquals(718, errorOf(transport, "Play", 7, "Speed", "1"));
        assertEquals(702, errorOf(rendering, "GetVolume", 7, "Channel", "Master"));
        // On the real instance 0, Next is refused, a TRACK_NR seek is refused, and a URI
        // containing a space is rejected. GetDeviceCapabilities succeeds and returns 0.
        assertEquals(701, errorOf(transport, "Next", 0));
        assertEquals(710, errorOf(transport, "Seek", 0, "Unit", "TRACK_NR", "Target", "2"));
        assertEquals(402, errorOf(transport, "SetAVTransportURI", 0, "CurrentURI", "http://bad uri", "CurrentURIMetaData", ""));
        assertEquals(0, errorOf(transport, "GetDeviceCapabilities", 0));
    }
}

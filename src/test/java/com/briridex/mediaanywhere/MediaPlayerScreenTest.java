/*
 * Checks the video screen that the local renderer opens when it plays a clip. The tests cover the
 * screen's two-way link to the AndroidMediaPlayer, taps that toggle the media controller and hide
 * the tip, what happens at the end of playback and when a non-video item follows, and how the
 * surface is sized to a reported video size. playClip builds the helper and player once per test
 * through MediaRendererTest.localRenderer, then plays CLIP and returns the activity the host
 * recorded as started. Private fields of the activity and the player are read and set through
 * ReflectionHelpers.
 */
package com.briridex.mediaanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.briridex.mediaanywhere.activity.MediaPlayerActivity;
import com.briridex.mediaanywhere.service.mediarenderer.AndroidMediaPlayer;
import com.briridex.mediaanywhere.service.mediarenderer.MediaRenderer;
import com.briridex.mediaanywhere.service.mediarenderer.RendererControlHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.TransportState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerScreenTest {
    private static final String CLIP = "http://10.77.0.1:8192/file/2/clip.mp4";
    private final AppHost host = new AppHost();
    /**
     * Created on the first playClip and reused after it, so later plays in the same test go
     * through the same renderer and player.
     */
    private RendererControlHelper helper;
    private AndroidMediaPlayer player;

    @After
    public void close() {
        host.close();
    }

    /** Plays the clip on the local renderer through the app's control helper; the screen it opens. */
    private MediaPlayerActivity playClip() {
        if (helper == null) {
            helper = MediaRendererTest.localRenderer(host, new AtomicInteger());
            // The player of transport instance 0, the one the helper drives.
            player = host.mediaService().getLocalMediaRenderer().GetMediaPlayer(new UnsignedIntegerFourBytes(0));
        }
        // Drops the earlier screen's record, so that the wait below can only see the activity this
        // play opens.
        host.started.remove(MediaPlayerActivity.class);
        helper.SetURI(MediaRendererTest.item(CLIP));
        helper.Play();
        assertTrue(host.runUntil(() -> host.started.get(MediaPlayerActivity.class) != null, 5000));
        return (MediaPlayerActivity) host.started.get(MediaPlayerActivity.class).get();
    }

    /**
     * Only a down event is sent, and the tests expect each one to toggle the controller.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private void playToTheEnd() {
        // Seeking to 58 s lets playback run out soon, and the wait requires the transport to
        // report STOPPED.
        helper.Seek(SeekMode.REL_TIME, "00:00:58");
        assertTrue(host.runUntil(() -> helper.GetTransportInfo().getCurrentTransportState() == TransportState.STOPPED, 10000));
        // Gives the end-of-play handling on the main thread time to run.
        host.run(200);
    }

    @Test
    public void playingAVideoOpensThePlayerScreenOnItsPlayer() {
        MediaPlayerActivity activity = playClip();
        // The screen and the player point at each other: the activity's player field is the
        // renderer's player, and the player's playerActivity field is this activity.
        assertSame(player, ReflectionHelpers.getField(activity, "player"));
        assertSame(activity, ReflectionHelpers.getField(player, "playerActivity"));
        MediaController controller = ReflectionHelpers.getField(activity, "mediaController");
        assertTrue(player.isPlaying());
        View tip = activity.findViewById(R.id.player_view_tip);
        // The tip is shown as soon as the screen opens.
        assertEquals(View.VISIBLE, tip.getVisibility());

        View surface = activity.findViewById(R.id.local_renderer_surface_view);
        tap(surface);
        // The first tap shows the controller and hides the tip; the second tap hides the
        // controller.
        assertTrue(controller.isShowing());
        assertEquals(View.GONE, tip.getVisibility());
        tap(surface);
        assertFalse(controller.isShowing());
    }

    @Test
    public void atTheEndTheScreenClosesOrShowsTheTipAsSetAndANonVideoClosesIt() {
        MediaPlayerActivity activity = playClip();
        View tip = activity.findViewById(R.id.player_view_tip);
        // Left alone, the tip hides after a while.
        assertTrue(host.runUntil(() -> tip.getVisibility() == View.GONE, 8000));
        playToTheEnd();
        assertTrue(activity.isFinishing());

        // With auto-close off, the second screen stays open at the end and shows the tip again.
        MediaRenderer.AutoClosePlayerUI = false;
        MediaPlayerActivity second = playClip();
        View secondTip = second.findViewById(R.id.player_view_tip);
        assertTrue(host.runUntil(() -> secondTip.getVisibility() == View.GONE, 8000));
        playToTheEnd();
        assertFalse(second.isFinishing());
        assertEquals(View.VISIBLE, secondTip.getVisibility());

        // A non-video item on the same renderer closes the open video screen.
        helper.SetURI(MediaRendererTest.item(MediaRendererTest.SONG));
        helper.Play();
        assertTrue(host.runUntil(second::isFinishing, 3000));
    }

    /** The device reports the video's size, as the platform does to the registered listener. */
    private void videoSize(int width, int height) {
        ReflectionHelpers.setField(Shadows.shadowOf(player), "videoWidth", width);
        ReflectionHelpers.setField(Shadows.shadowOf(player), "videoHeight", height);
        MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        listener.onVideoSizeChanged(player, width, height);
        // Gives the screen time to apply the new layout parameters.
        host.run(100);
    }

    @Test
    public void aVideoLargerThanTheScreenIsFittedToIt() {
        MediaPlayerActivity activity = playClip();
        View surface = activity.findViewById(R.id.local_renderer_surface_view);
        Display display = activity.getWindowManager().getDefaultDisplay();

        // Half the screen in each direction fits, so the surface keeps MATCH_PARENT.
        videoSize(display.getWidth() / 2, display.getHeight() / 2);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);

        // Twice the screen's width: half its size, ratio kept.
        videoSize(display.getWidth() * 2, display.getWidth());
        // A size of 2w by w, scaled by w / 2w, gives w by w / 2. For example, on a 480-wide
        // display, 960 by 480 becomes 480 by 240.
        assertEquals(display.getWidth(), surface.getLayoutParams().width);
        assertEquals(display.getWidth() / 2, surface.getLayoutParams().height);
        // The surface has been laid out at that width, not merely given the parameter.
        assertEquals(display.getWidth(), surface.getWidth());
        // Resizing also leaves the media controller showing.
        assertTrue(((MediaController) ReflectionHelpers.getField(activity, "mediaController")).isShowing());
    }
}

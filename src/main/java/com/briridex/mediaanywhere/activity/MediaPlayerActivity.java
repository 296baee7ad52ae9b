/*
 * Full-screen video view for one local renderer instance. The instance id comes from the
 * InstanceId extra of the launching intent. It attaches to that AndroidMediaPlayer, gives the
 * player the SurfaceView's holder when the surface is created, and scales the view down when the
 * video is larger than the display. A tip panel shows at start and hides after five seconds or on
 * the first touch. When the activity stops, it stops the player if it is playing and detaches from
 * it on a background thread.
 */
package com.briridex.mediaanywhere.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briridex.mediaanywhere.Application;
import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.service.mediarenderer.AndroidMediaPlayer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class MediaPlayerActivity extends Activity
        implements MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    private MediaController mediaController = null;
    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    /**
     * Video size after any scale-down in MediaContentChanged.
     */
    private int vWidth, vHeight;
    private AndroidMediaPlayer player = null;
    private TextView surfaceViewTip;
    private Display currentDisplay;
    final View.OnTouchListener SurfaceViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // Each touch toggles the controller: a visible one is hidden, a hidden one is enabled
            // and shown.
            if (mediaController.isShown()) {
                mediaController.hide();
            } else {
                mediaController.setEnabled(true);
                mediaController.show();
            }

            HideTipPanel();
            // Returning false leaves the touch unconsumed.
            return false;
        }
    };


    public void HideTipPanel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surfaceViewTip.setVisibility(View.GONE);
            }
        });
    }

    public void MediaContentChanged() {
        vWidth = player.getVideoWidth();
        vHeight = player.getVideoHeight();

        // Only videos larger than the display are resized. Smaller ones keep the current layout.
        if (vWidth > currentDisplay.getWidth() || vHeight > currentDisplay.getHeight()) {
            float wr = (float) vWidth / (float) currentDisplay.getWidth();
            float hr = (float) vHeight / (float) currentDisplay.getHeight();
            // The larger ratio keeps both sides within the display and preserves the aspect.
            // Example: 1920x800 on 1280x720 gives wr 1.5 and hr about 1.11, so ar is 1.5, giving
            // 1280x534 after ceil.
            float ar = Math.max(wr, hr);

            vWidth = (int) Math.ceil((float) vWidth / ar);
            vHeight = (int) Math.ceil((float) vHeight / ar);

            //设置surfaceView的布局参数
            surfaceView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(vWidth, vHeight));
            mediaController.show();
        }
    }

    public void ProcessRendererStopped() {
        Canvas canvas = null;
        try {
            // If the surface cannot be locked, the exception is swallowed and nothing is drawn.
            canvas = holder.lockCanvas(null);
            canvas.drawColor(Color.BLACK);
        } catch (Exception e) {
        } finally {
            // Unlock and post only a canvas that was actually obtained.
            if (canvas != null)
                holder.unlockCanvasAndPost(canvas);
        }
    }

    public void ShowTipPanel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surfaceViewTip.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this activity runs; onStop clears the flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_media_player);

        //得到该Activity的Intent
        Intent intent = getIntent();
        //从Intent中获取播放器实例ID
        UnsignedIntegerFourBytes instanceId = new UnsignedIntegerFourBytes(intent.getStringExtra("InstanceId"));

        // Requires a bound service with a running local renderer that has a player for this id.
        player = Application.getInstance().getMediaService().getLocalMediaRenderer().GetMediaPlayer(instanceId);
        player.AttachPlayerActivity(this);
        player.setOnVideoSizeChangedListener(this);

        surfaceView = (SurfaceView) findViewById(R.id.local_renderer_surface_view);
        surfaceView.setOnTouchListener(SurfaceViewTouchListener);

        mediaController = new MediaController(this);
        surfaceViewTip = (TextView) findViewById(R.id.player_view_tip);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        currentDisplay = getWindowManager().getDefaultDisplay();

        mediaController.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mediaController.setAnchorView(surfaceView);
        // The controller drives the attached player directly.
        mediaController.setMediaPlayer(player);
        mediaController.setEnabled(true);

        ShowTipPanel();

        Thread TipCloseThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Hide the tip panel after 5 seconds
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }

                // The tip is hidden even when the sleep is interrupted early. HideTipPanel posts
                // to the UI thread, so this worker can call it.
                HideTipPanel();
            }
        };
        TipCloseThread.start();
    }

    @Override
    public void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onStop();

        // The player is stopped and detached on a background thread, so onStop does not wait on
        // it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (player.isPlaying())
                    player.stop();
                player.DetachPlayerActivity();
            }
        }).start();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        MediaContentChanged();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Video output starts only once the surface exists.
        player.setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The display is detached before the surface goes away.
        player.setDisplay(null);
    }
}

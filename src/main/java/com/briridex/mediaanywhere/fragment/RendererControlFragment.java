/*
 * Lets the user pick a media renderer from a spinner and control it with play/pause, stop, mute,
 * previous/next, seeking and volume. Calls to the renderer run on new background threads, and view
 * updates are posted to the main activity's UI thread. Renderer change notifications call
 * UpdateRendererInfo, which refreshes the panel and starts a polling thread while the state is
 * PLAYING, or stops it when playing ends. seek_mode is shared by the progress bar listener and the
 * poller so a drag is not overwritten. switchRenderer, setActiveRenderer and Cleanup detach the
 * change listener from the old renderer before replacing or dropping it.
 */
package com.briridex.mediaanywhere.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.briridex.mediaanywhere.Application;
import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.TimeUtils;
import com.briridex.mediaanywhere.service.MediaService;
import com.briridex.mediaanywhere.service.mediarenderer.RendererControlHelper;
import com.briridex.mediaanywhere.service.mediarenderer.RendererVariableChangeListener;

import java.net.URLDecoder;
import java.util.logging.Logger;

import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;

public class RendererControlFragment extends Fragment {

    /**
     * Sleep between polls of the monitor thread, about one refresh per second.
     */
    public static final long RENDERER_MONITOR_INTERVAL_MILLISECONDS = 1000;

    private static final String ARG_SERVICE = "service";
    private static final Logger log = Logger.getLogger(RendererControlFragment.class.getName());

    /**
     * Single shared fragment handed out by getInstance.
     */
    private static RendererControlFragment instance = null;
    private MediaService Service = null;
    private DeviceSpinnerAdapter MediaRenderAdapter = null;
    /**
     * Renderer being controlled; null means no device is selected, and the monitor loop ends when
     * it becomes null.
     */
    private RendererControlHelper ActiveRenderer = null;
    private View NoDevicePanel = null;
    private TextView RefreshDeviceTextView = null;
    private View RendererPanel = null;
    private LinearLayout media_controller_panel = null;
    private LinearLayout audio_control_panel = null;

    private ImageButton renderer_play_btn = null;
    private ImageButton renderer_stop_btn = null;
    private ImageButton renderer_mute_btn = null;
    private ImageButton renderer_previous_btn = null;
    private ImageButton renderer_next_btn = null;
    private TextView elapsed_text = null;
    private TextView duration_text = null;
    private TextView renderer_state = null;
    private TextView data_source = null;
    private SeekBar progress_seek_bar = null;
    /**
     * Also acts as the monitor's run flag: the loop keeps going only while this field is non-null.
     */
    private Thread RendererMonitorThread = null;
    /**
     * True while the user drags the progress bar, and for about one second after a seek is sent,
     * so the poller does not move the thumb.
     */
    private boolean seek_mode = false;

    private ImageButton volume_low_btn = null;
    private ImageButton volume_high_btn = null;
    private SeekBar     volume_control = null;
    private TextView volume_indicator = null;
    private Spinner RendererDeviceSpinner = null;

    final AdapterView.OnItemSelectedListener RendererSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            // switchRenderer ignores negative positions.
            switchRenderer(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
            // With nothing selected, the no-device panel is shown and the listener is detached so
            // the old renderer no longer triggers updates.
            NoDevicePanel.setVisibility(View.VISIBLE);
            RendererPanel.setVisibility(View.INVISIBLE);
            if(ActiveRenderer != null)
            {
                ActiveRenderer.setRendererVariableChangeListener(null);
                ActiveRenderer = null;
            }
        }
    };

    SeekBar.OnSeekBarChangeListener ProgressChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            seek_mode = true;

        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress is in seconds, because the monitor sets the bar's max to the track duration
            // in seconds.
            final int progress = progress_seek_bar.getProgress();
            if( ActiveRenderer != null)
            {
                new Thread() {
                    public void run() {
                        // Seconds are converted to milliseconds for TimeUtils, e.g. progress 90
                        // gives 90000 ms, and the seek is relative to the track start.
                        ActiveRenderer.Seek(SeekMode.REL_TIME, TimeUtils.millisToLongDHMS(progress * 1000));
                        try {
                            // Keeps seek_mode set for one more poll interval, so a poll that still
                            // reports the old position does not snap the thumb back.
                            Thread.sleep(1000);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        seek_mode = false;
                    }
                }.start();
            }
            else
                seek_mode = false;

        }
    };


    private View.OnClickListener RendererVolumeLowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Steps down by one and stops at 0; the bar and label change at once, and the renderer
            // is updated in the background.
            int i = volume_control.getProgress();
            if( i < 1)
                return;
            i--;
            volume_control.setProgress(i);
            volume_indicator.setText(Integer.toString(i));
            final int setupVolume = i;
            new Thread() {
                public void run() {
                    ActiveRenderer.SetVolume(setupVolume);
                }
            }.start();


        }
    };

    private View.OnClickListener RendererVolumeHighClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int i = volume_control.getProgress();
            // Stops at 100, the max that UpdateRendererInfo sets on the volume bar.
            if( i >= 100)
                return;
            i++;
            volume_control.setProgress(i);
            volume_indicator.setText(Integer.toString(i));
            final int setupVolume = i;
            new Thread() {
                public void run() {
                    ActiveRenderer.SetVolume(setupVolume);
                }
            }.start();


        }
    };


    SeekBar.OnSeekBarChangeListener VolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Volume is sent only when the drag ends; intermediate positions are ignored because
            // onProgressChanged is empty.
            if( ActiveRenderer != null)
            {
                final int volume = volume_control.getProgress();
                volume_indicator.setText(Integer.toString(volume));
                new Thread() {
                    public void run() {
                        ActiveRenderer.SetVolume(volume);
                    }
                }.start();
            }
        }
    };

    /**
     * Registered on the active renderer by switchRenderer. UpdateRendererInfo makes blocking
     * renderer queries and posts its own view changes to the UI thread.
     */
    final RendererVariableChangeListener RendererVariableChangeListener = new RendererVariableChangeListener() {
        @Override
        public void RendererVariableChanged() {
            UpdateRendererInfo();
        }
    };

    /**
     * Creates a thread only when none is running, so repeated calls while playing start no second
     * poller.
     */
    private void StartRendererMonitorThread()
    {
        if(RendererMonitorThread == null)
        {
            RendererMonitorThread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        log.info("RendererMonitorThread: Started");
                        // Ends when the field is cleared by StopRendererMonitorThread, the
                        // renderer is deselected, or the renderer reports STOPPED.
                        while(RendererMonitorThread != null && ActiveRenderer != null)
                        {
                            try
                            {

                                // Both queries block on this background thread; only the results
                                // are handed to the UI thread.
                                final TransportInfo TransportInfo = ActiveRenderer.GetTransportInfo();
                                final PositionInfo PositionInfo = ActiveRenderer.GetPositionInfo();
                                Application.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try
                                        {
                                            if(!seek_mode)
                                            {
                                                // The bar's range is the track length in seconds, so
                                                // each unit is one second, which the seek listener
                                                // relies on.
                                                progress_seek_bar.setMax((int)PositionInfo.getTrackDurationSeconds());
                                                progress_seek_bar.setProgress((int)PositionInfo.getTrackElapsedSeconds());
                                            }

                                            elapsed_text.setText(PositionInfo.getRelTime());
                                            duration_text.setText(PositionInfo.getTrackDuration());
                                            renderer_state.setText(TransportInfo.getCurrentTransportState().getValue());
                                        }
                                        catch(Exception e)
                                        {
                                            // When position or state is missing and the updates
                                            // above throw, the time display resets to zero.
                                            if(!seek_mode)
                                            {
                                                progress_seek_bar.setMax(100);
                                                progress_seek_bar.setProgress(0);
                                            }
                                            elapsed_text.setText("00:00:00");
                                            duration_text.setText("00:00:00");
                                            e.printStackTrace();
                                        }

                                    }
                                });

                                // On STOPPED the thread clears its own field, so a later PLAYING
                                // state can start a new monitor.
                                if(TransportInfo.getCurrentTransportState() == TransportState.STOPPED)
                                {
                                    RendererMonitorThread = null;
                                    break;
                                }
                            }
                            catch(Exception e)
                            {
                                // A failed query, such as a null TransportInfo, is logged and
                                // polling continues after the sleep.
                                e.printStackTrace();
                            }

                            // sleep here is Thread.sleep, inherited by the anonymous Thread
                            // subclass.
                            sleep(RENDERER_MONITOR_INTERVAL_MILLISECONDS);
                        }
                        log.info("RendererMonitorThread: Stopped");
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            log.info("RendererMonitorThread Control: Start");
            RendererMonitorThread.start();
        }
    }
    /**
     * Clears the field before joining so the loop condition fails; the caller then blocks until
     * the current poll and sleep finish, about one interval.
     */
    private void StopRendererMonitorThread()
    {
        log.info("RendererMonitorThread Control: Stop");
        if(RendererMonitorThread != null && RendererMonitorThread.isAlive())
        {
            // The thread is kept in a local because the field is cleared before the join.
            Thread Temp = RendererMonitorThread;
            RendererMonitorThread = null;
            try
            {
                Temp.join();
            }
            catch(InterruptedException ie)
            {

            }
        }
    }
    /**
     * Queries state, media, position and volume on the calling thread, posts the display update,
     * and then starts or stops the monitor based on the state.
     */
    private void UpdateRendererInfo()
    {
        if(ActiveRenderer == null)
        {
            return;
        }
        try
        {
            final TransportInfo TransportInfo = ActiveRenderer.GetTransportInfo();
            final MediaInfo MediaInfo = ActiveRenderer.GetMediaInfo();
            final PositionInfo PositionInfo = ActiveRenderer.GetPositionInfo();
            final int volume = ActiveRenderer.GetVolume();
            Application.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    renderer_state.setText(TransportInfo.getCurrentTransportState().getValue());
                    // While PLAYING the button shows the pause icon, because the play listener
                    // pauses in that state.
                    if(TransportInfo.getCurrentTransportState() == TransportState.PLAYING)
                    {
                        renderer_play_btn.setImageResource(R.drawable.ic_player_pause);

                    }
                    else
                    {
                        renderer_play_btn.setImageResource(R.drawable.ic_player_play);
                    }
                    elapsed_text.setText(PositionInfo.getRelTime());
                    duration_text.setText(PositionInfo.getTrackDuration());
                    volume_control.setMax(100);
                    volume_control.setProgress(volume);
                    volume_indicator.setText(Integer.toString(volume));
                    // With no current URI the source line is hidden and its text cleared.
                    if(MediaInfo.getCurrentURI() == null)
                    {
                        data_source.setVisibility(View.GONE);
                        data_source.setText("");
                    }
                    else
                    {
                        // The text is replaced only when the URI differs from what is shown.
                        if(!MediaInfo.getCurrentURI().equalsIgnoreCase(data_source.getText().toString()))
                        {
                            data_source.setVisibility(View.VISIBLE);
                            try
                            {
                                data_source.setText(URLDecoder.decode(MediaInfo.getCurrentURI(),"UTF-8"));
                            }
                            catch(Exception e)
                            {
                                data_source.setText(MediaInfo.getCurrentURI());
                            }
                        }
                    }
                }
            });

            // PLAYING with no monitor starts one; any other state with a monitor stops it and
            // resets progress. For example, PAUSED while monitoring takes the second branch, and
            // NO_MEDIA_PRESENT with no monitor takes the third.
            if(TransportInfo.getCurrentTransportState() == TransportState.PLAYING && RendererMonitorThread == null)
            {
                StartRendererMonitorThread();
            }
            else if(TransportInfo.getCurrentTransportState() != TransportState.PLAYING && RendererMonitorThread != null)
            {
                StopRendererMonitorThread();
                Application.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress_seek_bar.setProgress(0);
                        elapsed_text.setText("00:00:00");
                    }
                });
            }
            else if(TransportInfo.getCurrentTransportState() == TransportState.NO_MEDIA_PRESENT)
            {
                progress_seek_bar.setProgress(0);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Toggles: pauses when the renderer reports PLAYING, and plays otherwise, including when its
     * state could not be read.
     */
    final View.OnClickListener RendererPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(ActiveRenderer != null)
            {
                new Thread() {
                    public void run() {
                        TransportInfo TransportInfo = ActiveRenderer.GetTransportInfo();
                        if(TransportInfo != null && TransportInfo.getCurrentTransportState() == TransportState.PLAYING)
                        {
                            ActiveRenderer.Pause();
                        }
                        else
                        {
                            ActiveRenderer.Play();
                        }
                    }
                }.start();
            }
        }
    };
    final View.OnClickListener RendererStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(ActiveRenderer != null)
            {
                new Thread() {
                    public void run() {
                        ActiveRenderer.Stop();
                    }
                }.start();
            }
        }
    };
    final View.OnClickListener RendererMuteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(ActiveRenderer != null)
            {
                new Thread() {
                    public void run() {
                        // Reads the current mute state and sends the opposite, both on this
                        // background thread.
                        ActiveRenderer.SetMute(!ActiveRenderer.GetMute());
                    }
                }.start();
            }

        }
    };
    final View.OnClickListener RendererPreviousListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(ActiveRenderer != null)
            {
                new Thread() {
                    public void run() {
                        ActiveRenderer.Previous();
                    }
                }.start();
            }

        }
    };
    final View.OnClickListener RendererNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(ActiveRenderer != null)
            {
                new Thread() {
                    public void run() {
                        ActiveRenderer.Next();
                    }
                }.start();
            }

        }
    };


    /**
     * The Service argument is used only on the first call; later calls return the existing
     * fragment unchanged.
     */
    public static RendererControlFragment getInstance(MediaService Service) {
        if(instance == null)
        {
            instance = new RendererControlFragment();
            instance.Service = Service;
        }
        return instance;
    }

    /**
     * Negative positions, such as -1 from an empty list, are ignored. The listener is detached
     * from the old renderer before the new one is taken from the adapter.
     */
    private void switchRenderer(int position)
    {
        if(position < 0)
            return;
        if(ActiveRenderer != null)
            ActiveRenderer.setRendererVariableChangeListener(null);
        ActiveRenderer = (RendererControlHelper)MediaRenderAdapter.getItem(position);

        if(ActiveRenderer != null)
        {
            NoDevicePanel.setVisibility(View.INVISIBLE);
            RendererPanel.setVisibility(View.VISIBLE);
            media_controller_panel.setVisibility(View.VISIBLE);
            // The volume controls are shown only when the renderer supports audio rendering
            // control.
            if(ActiveRenderer.IsAudioRenderingControlSupported())
            {
                audio_control_panel.setVisibility(View.VISIBLE);
            }
            else
            {
                audio_control_panel.setVisibility(View.GONE);
            }
            new Thread(new Runnable(){
                @Override
                public void run() {
                    // Attaching the listener runs on a background thread, so the call to the
                    // helper stays off the UI thread.
                    ActiveRenderer.setRendererVariableChangeListener(RendererVariableChangeListener);
                }
            }).start();
        }
    }
    /**
     * Detaches and drops the renderer first, so the monitor loop's condition fails, then waits for
     * the monitor to end.
     */
    public void Cleanup()
    {
        if(ActiveRenderer != null)
        {
            ActiveRenderer.setRendererVariableChangeListener(null);
            ActiveRenderer = null;
        }
        StopRendererMonitorThread();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_renderer_control, container, false);
        // Every view field is filled here; the listeners and UpdateRendererInfo use them and
        // assume this has run.
        media_controller_panel = (LinearLayout)v.findViewById(R.id.media_controller_panel);
        audio_control_panel = (LinearLayout)v.findViewById(R.id.audio_control_panel);
        NoDevicePanel = v.findViewById(R.id.no_device_pannel);
        RefreshDeviceTextView = (TextView)v.findViewById(R.id.refresh_device_text);
        RendererPanel = v.findViewById(R.id.renderer_panel);
        NoDevicePanel.setVisibility(View.VISIBLE);
        RendererPanel.setVisibility(View.INVISIBLE);
        RefreshDeviceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the service to refresh its device list; refresh() later updates the
                // spinner.
                Service.refresh();
            }
        });
        renderer_play_btn = (ImageButton)v.findViewById(R.id.renderer_pause);
        renderer_stop_btn = (ImageButton)v.findViewById(R.id.renderer_stop);
        renderer_mute_btn = (ImageButton)v.findViewById(R.id.renderer_mute);
        renderer_previous_btn = (ImageButton)v.findViewById(R.id.renderer_prev);
        renderer_next_btn = (ImageButton)v.findViewById(R.id.renderer_next);
        renderer_state = (TextView)v.findViewById(R.id.renderer_state);
        data_source = (TextView)v.findViewById(R.id.renderer_data_source);
        elapsed_text = (TextView)v.findViewById(R.id.renderer_time_current);
        duration_text = (TextView)v.findViewById(R.id.renderer_time);
        elapsed_text.setText("00:00:00");
        duration_text.setText("00:00:00");
        volume_low_btn = (ImageButton)v.findViewById(R.id.renderer_volume_low);
        volume_low_btn.setOnClickListener(RendererVolumeLowClickListener);
        volume_high_btn = (ImageButton)v.findViewById(R.id.renderer_volume_high);
        volume_high_btn.setOnClickListener(RendererVolumeHighClickListener);
        volume_control = (SeekBar)v.findViewById(R.id.renderer_volume_control);
        volume_control.setOnSeekBarChangeListener(VolumeChangeListener);
        volume_indicator = (TextView)v.findViewById(R.id.renderer_volume_indicator);
        progress_seek_bar = (SeekBar)v.findViewById(R.id.renderer_progress);
        progress_seek_bar.setOnSeekBarChangeListener(ProgressChangeListener);
        renderer_play_btn.setOnClickListener(RendererPlayListener);
        renderer_stop_btn.setOnClickListener(RendererStopListener);
        renderer_mute_btn.setOnClickListener(RendererMuteListener);
        renderer_previous_btn.setOnClickListener(RendererPreviousListener);
        renderer_next_btn.setOnClickListener(RendererNextListener);


        RendererDeviceSpinner = (Spinner)v.findViewById(R.id.renderer_spinner);
        // The adapter is created once over the service's renderer list and reused when the view is
        // created again.
        if(MediaRenderAdapter == null)
        {
            MediaRenderAdapter = new DeviceSpinnerAdapter(getContext(),
                    R.layout.fat_spinner_entry,
                    R.id.device_name,
                    Service.getMediaRenderList());

        }
        RendererDeviceSpinner.setAdapter(MediaRenderAdapter);
        // Spinner selections, including the one reported after the adapter is set, go through
        // switchRenderer.
        RendererDeviceSpinner.setOnItemSelectedListener(RendererSelectListener);
        // Fills in the current state when a renderer is already active; otherwise returns at once.
        // The renderer is asked off the UI thread.
        new Thread() {
            public void run() {
                UpdateRendererInfo();
            }
        }.start();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void refresh() {
        if (MediaRenderAdapter != null)
        {
            // When the active renderer is no longer in a non-empty list, the spinner's current
            // position, or the last one left, is switched to on the UI thread.
            if (ActiveRenderer != null &&
                    MediaRenderAdapter.GetAllItems().size() > 0 &&
                    !MediaRenderAdapter.GetAllItems().contains(ActiveRenderer))
            {
                Application.getInstance().getMainActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Clamps the selection to the last remaining item; for example,
                            // position 3 in a list now of two items becomes 1.
                            switchRenderer(Math.min(RendererDeviceSpinner.getSelectedItemPosition(),
                                    MediaRenderAdapter.GetAllItems().size() - 1));
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Runs whether or not a switch was posted, so the spinner reflects additions and
            // removals.
            MediaRenderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The change listener is not attached here; it is attached by switchRenderer when the spinner
     * reports the new selection.
     */
    public void setActiveRenderer(RendererControlHelper Renderer)
    {
        if(ActiveRenderer != null)
            ActiveRenderer.setRendererVariableChangeListener(null);
        ActiveRenderer = Renderer;

        // The spinner only exists once the view has been created
        if(RendererDeviceSpinner != null)
            RendererDeviceSpinner.setSelection(Service.getMediaRenderList().indexOf(ActiveRenderer));
    }
}

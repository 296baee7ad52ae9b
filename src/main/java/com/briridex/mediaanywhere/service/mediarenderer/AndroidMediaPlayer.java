/*
 * Adapts Android's MediaPlayer into a UPnP media renderer instance, so that control calls such as
 * start, pause, stop, seek, volume and mute drive the platform player and publish matching
 * AVTransport and RenderingControl state. Each local player state goes through SetCurrentStates,
 * which maps it to a UPnP transport state and pushes it into the renderer's LastChange through
 * transportStateChanged. While playing, a worker thread rebuilds the position info once per
 * interval and asks the AVTransport service to send its LastChange states. Playback needs
 * setDataSource before start; start prepares the player on demand and may open or close the video
 * activity.
 */
package com.briridex.mediaanywhere.service.mediarenderer;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.briridex.mediaanywhere.Application;
import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.TimeUtils;
import com.briridex.mediaanywhere.Utility;
import com.briridex.mediaanywhere.activity.MediaController;
import com.briridex.mediaanywhere.activity.MediaPlayerActivity;

import java.util.logging.Logger;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * Wrapper for Android MediaPlayer
 * 
 */
public class AndroidMediaPlayer extends android.media.MediaPlayer implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnBufferingUpdateListener, MediaController.MediaPlayerControl {

	/**
	 * Local lifecycle of the platform player, kept apart from the UPnP transport state.
	 * SetCurrentStates maps these values onto transport states, and pause, seekTo, start and stop
	 * decide what to allow from them.
	 */
	private enum MediaPlayer_States {
		MediaPlayer_IDLE, // No media in player
		MediaPlayer_INITIALIZED, // Player initialized
		MediaPlayer_PREPARING, // Preparing player
		MediaPlayer_PREPARED, // Player prepared
		MediaPlayer_STARTED, // Player started (playing)
		MediaPlayer_STOPPED, // Player stoped
		MediaPlayer_PAUSED, // Player paused
		MediaPlayer_PLAYBACK_COMPLETED, // Player playback completed
		MediaPlayer_ERROR, // Media Player error
		MediaPlayer_END // End of player
	}

	private static final Logger log = Logger
			.getLogger(AndroidMediaPlayer.class.getName());

	/**
	 * Sleep between two position updates of the worker thread, so a playing track publishes its
	 * position about once per second.
	 */
	public static final long CURRENT_POSITION_FIRING_INTERVAL_MILLISECONDS = 1000;

	private final MediaRenderer renderer;
	private final UnsignedIntegerFourBytes instanceId;

	/**
	 * Changed only through SetCurrentStates, so every local change also reaches the UPnP transport
	 * state where a mapping exists.
	 */
	private MediaPlayer_States currentState;

	/**
	 * Replaced as a whole by transportStateChanged and read by getCurrentTransportActions to
	 * choose the allowed actions.
	 */
	private volatile TransportInfo currentTransportInfo = new TransportInfo(
			TransportState.NO_MEDIA_PRESENT);

	/**
	 * Empty placeholders until setDataSource or the worker thread replaces them.
	 */
	private PositionInfo currentPositionInfo = new PositionInfo(1, "", "");
	private MediaInfo currentMediaInfo = new MediaInfo("", "");

	private MediaPlayerActivity playerActivity = null;
	/**
	 * Also acts as the stop signal: the worker keeps looping only while this field still refers to
	 * that worker, so clearing or replacing it ends the loop at its next check.
	 */
	private Thread CurrentPositionInfoUpdateThread = null;

	/**
	 * Last percentage reported by onBufferingUpdate; it stays at its last value after the listener
	 * is removed.
	 */
	private int bufferPercent = 0;
	/**
	 * Volume saved when muting; getMute reads a nonzero value as muted, and unmuting sets it back
	 * to 0.
	 */
	private int storedVolume = 0;
	/**
	 * Volume in percent, turned into a gain by dividing by 100, so 100 gives 1.0f.
	 */
	private int currentVolume = 100;

	/**
	 * 
	 * @param renderer
	 *            MediaRenderer
	 * @param instanceId
	 *            instance id for media renderer
	 */
	public AndroidMediaPlayer(MediaRenderer renderer,
			UnsignedIntegerFourBytes instanceId) {
		this.renderer = renderer;
		this.instanceId = instanceId;
		this.bufferPercent = 0;
		// Goes through setVolume(int), which can reach the renderer for UPnP events, so renderer
		// and instanceId must be assigned before this call.
		this.setVolume(currentVolume);
		this.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.setOnPreparedListener(this);
		this.setOnCompletionListener(this);
		this.setOnErrorListener(this);
		this.setOnInfoListener(this);
		this.setOnSeekCompleteListener(this);
		// Buffering updates stay off until start registers this object as the listener.
		this.setOnBufferingUpdateListener(null);
		this.currentState = MediaPlayer_States.MediaPlayer_IDLE;
		this.currentTransportInfo = new TransportInfo(
				TransportState.NO_MEDIA_PRESENT);
	}

	/**
	 * Get current state of the player
	 * 
	 * @return current state of the player
	 */
	private MediaPlayer_States GetCurrentState() {
		return this.currentState;
	}

	/**
	 * Sets current state of the player and the corresponding UpnP transport
	 * states
	 * 
	 * @param newState
	 *            the new state of the player
	 */
	private void SetCurrentStates(MediaPlayer_States newState) {
		// PREPARING, INITIALIZED and END change the local state but publish no UPnP transport
		// change; PREPARED, STOPPED and ERROR all publish STOPPED.
		this.currentState = newState;
		log.info("SetCurrentStates: " + this.currentState.toString());
		// A failure while publishing is only printed, so the new local state is kept even when the
		// UPnP side was not updated.
		try {
			switch (newState) {
			case MediaPlayer_IDLE: // No media in player
				this.transportStateChanged(TransportState.NO_MEDIA_PRESENT);
				break;
			case MediaPlayer_PREPARED: // Player prepared
				this.transportStateChanged(TransportState.STOPPED);
				break;
			case MediaPlayer_STARTED:
				this.transportStateChanged(TransportState.PLAYING);
				break;
			case MediaPlayer_PAUSED:
				this.transportStateChanged(TransportState.PAUSED_PLAYBACK);
				break;
			case MediaPlayer_STOPPED:
			case MediaPlayer_PLAYBACK_COMPLETED:
			case MediaPlayer_ERROR:
				this.transportStateChanged(TransportState.STOPPED);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param activity
	 *            MediaPlayerActivity object
	 */
	public void AttachPlayerActivity(MediaPlayerActivity activity) {
		this.playerActivity = activity;
	}

	/**
	 * Detach from activity
	 */
	public void DetachPlayerActivity() {
		this.playerActivity = null;
	}

	/**
	 * Check if player is paused
	 * 
	 * @return true if paused, otherwise false
	 */
	public boolean IsPaused() {
		return this.currentState == MediaPlayer_States.MediaPlayer_PAUSED;
	}

	/**
	 * Thread to update current position information periodically
	 */
	protected void StartCurrentPositionInfoUpdateThread() {
		// Starts a worker only when none is recorded; the field is cleared by
		// StopCurrentPositionInfoUpdateThread and by pause().
		if (this.CurrentPositionInfoUpdateThread == null) {
			log.info("CurrentPositionInfoUpdateThread Control: Start");
			this.CurrentPositionInfoUpdateThread = new Thread() {
				public void run() {
					try {
						// The worker compares the field with itself on each pass, so it stops when
						// the field is cleared or replaced, or when the player stops playing.
						Thread tr = Thread.currentThread();
						log.info("CurrentPositionInfoUpdateThread: Started");
						while (CurrentPositionInfoUpdateThread == tr
								&& AndroidMediaPlayer.this.isPlaying()) {
							String trackUri = currentMediaInfo.getCurrentURI();
							String trackDuration = TimeUtils
									.millisToLongDHMS(getDuration());
							String relTime = TimeUtils
									.millisToLongDHMS(getCurrentPosition());
							// Holds the total duration in milliseconds, which is passed as both
							// counter values of the position info.
							int remainTime = getDuration();
							currentPositionInfo = new PositionInfo(1,
									trackDuration, "", trackUri, relTime,
									"NOT_IMPLEMENTED", remainTime, remainTime);
							try {
								// Update UPnP states
								AndroidAVTransportService service = renderer
										.GetAVTransportService();
								// With no service the position is still stored, but no event is
								// sent.
								if (service != null)
									service.UpdateLastChangeStates(getInstanceId());
							} catch (Exception e) {
								e.printStackTrace();
							}
							// An interrupt while sleeping throws, and the outer catch ends the
							// worker.
							Thread.sleep(CURRENT_POSITION_FIRING_INTERVAL_MILLISECONDS);
						}
						log.info("CurrentPositionInfoUpdateThread: Stopped");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			this.CurrentPositionInfoUpdateThread.start();
		}
	}

	/**
	 * Stop current position update info thread
	 */
	protected void StopCurrentPositionInfoUpdateThread() {
		if (this.CurrentPositionInfoUpdateThread != null) {
			Thread t = this.CurrentPositionInfoUpdateThread;
			// The field is cleared before joining so that the worker's loop test fails; join then
			// waits for its current pass, which can include a full sleep interval.
			this.CurrentPositionInfoUpdateThread = null;
			try {
				t.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		log.info("CurrentPositionInfoUpdateThread Control: Stop");
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	public LastChange getAvTransportLastChange() {
		return renderer.getAvTransportLastChange();
	}

	@Override
	public int getBufferPercentage() {
		return bufferPercent;
	}

	/**
	 * 
	 * @return current media info
	 */
	public synchronized MediaInfo getCurrentMediaInfo() {
		return currentMediaInfo;
	}

	/**
	 * 
	 * @return current position info
	 */
	public synchronized PositionInfo getCurrentPositionInfo() {
		log.info("getCurrentPositionInfo: "
				+ currentPositionInfo.getRelTime() + " - "
				+ currentPositionInfo.getTrackDuration());
		return currentPositionInfo;
	}

	/**
	 * 
	 * @return current transport actions
	 */
	public synchronized TransportAction[] getCurrentTransportActions() {
		// Stays null for NO_MEDIA_PRESENT and any state not listed below.
		TransportAction[] actions = null;
		TransportState currentState = this.currentTransportInfo
				.getCurrentTransportState();

		switch (currentState) {
		case NO_MEDIA_PRESENT:
			break;
		case STOPPED:
			actions = new TransportAction[] { TransportAction.Play };
			break;
		case PLAYING:
			actions = new TransportAction[] { TransportAction.Stop,
					TransportAction.Pause, TransportAction.Seek };
			break;
		// Paused playback offers Play as well as Stop, Pause and Seek. For example, PLAYING yields
		// Stop, Pause and Seek.
		case PAUSED_PLAYBACK:
			actions = new TransportAction[] { TransportAction.Stop,
					TransportAction.Pause, TransportAction.Seek,
					TransportAction.Play };
			break;
		default:
			break;
		}
		return actions;
	}

	/**
	 * 
	 * @return current transport info
	 */
	public synchronized TransportInfo getCurrentTransportInfo() {
		log.info("getCurrentTransportInfo: "
				+ this.currentTransportInfo.getCurrentTransportState()
						.getValue());
		return this.currentTransportInfo;
	}

	/**
	 * The URI comes from the stored media info, so it is empty until setDataSource has succeeded
	 * once.
	 */
	public String getDataSource() {
		return getCurrentMediaInfo().getCurrentURI();
	}

	/**
	 * 
	 * @return instance id of the AV transport service
	 */
	public UnsignedIntegerFourBytes getInstanceId() {
		return this.instanceId;
	}

	@Override
	public boolean getMute() {
		// Muted means setMute(true) stored a nonzero volume that has not yet been cleared by
		// unmuting.
		return this.storedVolume != 0;
	}

	public LastChange getRenderingControlLastChange() {
		return renderer.getRenderingControlLastChange();
	}

	@Override
	public int getVolume() {
		return currentVolume;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		this.bufferPercent = percent;
		// Once buffering reaches 100 percent the listener is removed, so no further updates arrive
		// until start registers it again.
		if (percent >= 100) {
			this.setOnBufferingUpdateListener(null);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		log.info("onCompletion: " + this.GetCurrentState().toString());
		// A final position snapshot is taken before the state change, so the published STOPPED
		// state goes with the end position.
		String trackUri = currentMediaInfo.getCurrentURI();
		String trackDuration = TimeUtils.millisToLongDHMS(getDuration());
		String relTime = TimeUtils.millisToLongDHMS(getCurrentPosition());
		int remainTime = getDuration();
		currentPositionInfo = new PositionInfo(1, trackDuration, "", trackUri,
				relTime, "NOT_IMPLEMENTED", remainTime, remainTime);

		this.SetCurrentStates(MediaPlayer_States.MediaPlayer_PLAYBACK_COMPLETED);
		// Runs after the state change; the worker would also end on its own, because isPlaying is
		// false after completion.
		this.StopCurrentPositionInfoUpdateThread();
		if (this.playerActivity != null) {
			// The MediaRenderer flag decides whether the video UI closes or shows its tip panel
			// when a track ends.
			if (MediaRenderer.AutoClosePlayerUI) {
				this.playerActivity.finish();
				this.playerActivity = null;
			} else {
				this.playerActivity.ShowTipPanel();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String str = "";
		// Only the named codes get readable text; any other what or extra value is logged as a raw
		// number.
		switch (what) {
		case MEDIA_ERROR_SERVER_DIED:
			str = "MEDIA_ERROR_SERVER_DIED";
			break;
		case MEDIA_ERROR_UNKNOWN:
			str = "MEDIA_ERROR_UNKNOWN";
			break;
		default:
			str = "WHAT:" + Integer.toString(what);
			break;
		}
		str += " ";
		switch (extra) {
		case MEDIA_ERROR_IO:
			str += "MEDIA_ERROR_IO";
			break;
		case MEDIA_ERROR_MALFORMED:
			str += "MEDIA_ERROR_MALFORMED";
			break;
		case MEDIA_ERROR_UNSUPPORTED:
			str += "MEDIA_ERROR_UNSUPPORTED";
			break;
		case MEDIA_ERROR_TIMED_OUT:
			str += "MEDIA_ERROR_TIMED_OUT";
			break;
		default:
			str += "EXTRA:" + Integer.toString(extra);
			break;
		}
		log.warning(str);
		// The player can no longer play: playback ends here, and the next start sets the source
		// again.
		this.SetCurrentStates(MediaPlayer_States.MediaPlayer_ERROR);
		this.StopCurrentPositionInfoUpdateThread();
		// Returning true marks the error as handled, so the platform does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		String str = "";
		switch (what) {
		case MEDIA_INFO_BAD_INTERLEAVING:
			str = "MEDIA_INFO_BAD_INTERLEAVING";
			break;
		case MEDIA_INFO_BUFFERING_END:
			str = "MEDIA_INFO_BUFFERING_END";
			break;
		case MEDIA_INFO_BUFFERING_START:
			str = "MEDIA_INFO_BUFFERING_START";
			break;
		case MEDIA_INFO_METADATA_UPDATE:
			str = "MEDIA_INFO_METADATA_UPDATE";
			break;
		case MEDIA_INFO_NOT_SEEKABLE:
			str = "MEDIA_INFO_NOT_SEEKABLE";
			break;
		case MEDIA_INFO_UNKNOWN:
			str = "MEDIA_INFO_UNKNOWN";
			break;
		case MEDIA_INFO_VIDEO_TRACK_LAGGING:
			str = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
			break;
		default:
			str = "WHAT:" + Integer.toString(what);
			break;
		}
		str += "EXTRA:" + Integer.toString(extra);
		log.warning(str);
		// Info events are only logged; true reports them as handled.
		return true;
	}

	/**
	 * start uses the blocking prepare() and sets the states itself, so nothing happens here.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public void pause() {
		// Only a playing player pauses; calls in any other state are ignored without error.
		if (this.GetCurrentState() == MediaPlayer_States.MediaPlayer_STARTED) {
			super.pause();
			this.SetCurrentStates(MediaPlayer_States.MediaPlayer_PAUSED);
			// Clearing the field without joining lets the worker finish its current pass on its
			// own; the next start creates a new worker.
			this.CurrentPositionInfoUpdateThread = null;
		}
	}

	@Override
	public void reset() {
		// Leaves currentState unchanged; setDataSource sets STOPPED right after calling this.
		super.reset();
	}

	@Override
	public void seekTo(int ms) {
		// Seeking is allowed only where the player has a prepared or played source; in IDLE,
		// PREPARING or ERROR the call does nothing.
		if (this.GetCurrentState() == MediaPlayer_States.MediaPlayer_STARTED
				|| this.GetCurrentState() == MediaPlayer_States.MediaPlayer_PAUSED
				|| this.GetCurrentState() == MediaPlayer_States.MediaPlayer_STOPPED
				|| this.GetCurrentState() == MediaPlayer_States.MediaPlayer_PLAYBACK_COMPLETED) {
			super.seekTo(ms);
		}
	}

	@Override
	public void setDataSource(String trackUri) {
		// A playing track is stopped first, which also ends the position worker before the reset.
		if (this.isPlaying())
			this.stop();
		reset();
		try {
			super.setDataSource(trackUri);
			// Media info is replaced only when the platform accepts the URI; on failure the old
			// media info stays, but position info and STOPPED are still set below.
			currentMediaInfo = new MediaInfo(trackUri, "", "", "",
					new UnsignedIntegerFourBytes(1), "00:00:00",
					StorageMedium.NETWORK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Position info goes back to zero times with -1 counters until the worker fills it during
		// playback.
		currentPositionInfo = new PositionInfo(1, "00:00:00", "", trackUri,
				"00:00:00", "NOT_IMPLEMENTED", -1, -1);
		// STOPPED makes the next start call prepare, which reports a failure with a toast.
		this.SetCurrentStates(MediaPlayer_States.MediaPlayer_STOPPED);
	}

	@Override
	public void setMute(boolean mute) {

		if (mute) {
			// Mute: Backup volume, set to 0
			log.fine("Switching mute ON");
			// currentVolume is left unchanged, so getVolume still reports the volume from before
			// muting.
			this.storedVolume = this.currentVolume;
			// Calls the platform's float setVolume directly, so neither currentVolume nor the
			// volume event changes.
			this.setVolume(0.0f, 0.0f);
		} else {
			// UnMute: Restore Volume
			log.fine("Switching mute OFF, restoring: " + this.storedVolume);
			// Restores the volume, which muting left as it was, as a gain, e.g. 80 becomes 0.8f.
			float vol = (float) (this.currentVolume / 100.0);
			this.setVolume(vol, vol);
			this.storedVolume = 0;
		}
		// Update UPnP states
		getRenderingControlLastChange().setEventedValue(
				getInstanceId(),
				new RenderingControlVariable.Mute(new ChannelMute(Channel.Master,
						mute)));
	}

	@Override
	public void setVolume(int percent) {
		// No range check is done; for example 50 gives a gain of 0.5f on both channels.
		this.currentVolume = percent;
		float vol = (float) (this.currentVolume / 100.0);
		super.setVolume(vol, vol);
		try {
			AndroidAVTransportService service = renderer.GetAVTransportService();
			// Update UPnP states
			if(service != null){
				getRenderingControlLastChange().setEventedValue(
						getInstanceId(),
						new RenderingControlVariable.Volume(new ChannelVolume(
								Channel.Master, this.currentVolume)));
				// After the volume value is stored in LastChange, the service is asked to send the
				// collected states.
				service.UpdateLastChangeStates(getInstanceId());
			}
		} catch (Exception e) {
			log.warning("Exception: " + e.getMessage());
		}
	}

	@Override
	public void start() {
		// IDLE has no source to play, and STARTED is already playing, so both return without any
		// change.
		if (this.GetCurrentState().equals(MediaPlayer_States.MediaPlayer_IDLE)
			 || this.GetCurrentState().equals(MediaPlayer_States.MediaPlayer_STARTED))
			return;
		// After an error the player is reset and its source set again, which leaves it STOPPED.
		if (this.GetCurrentState().equals(MediaPlayer_States.MediaPlayer_ERROR))
			this.setDataSource(this.getDataSource());
		// Check if player is stopped
		if (this.GetCurrentState().equals(MediaPlayer_States.MediaPlayer_STOPPED)) {
			// Prepare playback
			this.SetCurrentStates(MediaPlayer_States.MediaPlayer_PREPARING);
			try {
				// prepare blocks until the source is ready; on failure the user sees the URI in a
				// toast and the player returns to STOPPED.
				this.prepare();
			} catch (Exception e) {
				Application.getInstance().getMainActivity().showToastMessage(
						Application.getInstance().getMainActivity()
								.getString(R.string.msg_play_failure)
								+ getDataSource(), Toast.LENGTH_LONG);
				this.SetCurrentStates(MediaPlayer_States.MediaPlayer_STOPPED);				
				return;
			}
		}
		// Every state except PAUSED restarts from position 0, so a prepared or completed track
		// plays from the start and a paused one resumes where it was.
		if (!this.GetCurrentState().equals(
				MediaPlayer_States.MediaPlayer_PAUSED)) {
			// Seek to start
			this.seekTo(0);
		}
		// Check if player activity is attached

		if (this.playerActivity == null) {
			// Check if video media
			if (Utility.getMimeType(this.getDataSource()).toLowerCase()
					.startsWith("video")) {
				// Activity not attached, video media, start activity with
				// player
				Intent i = new Intent(
						Application.getInstance().getMainActivity(),
						MediaPlayerActivity.class);
				// The activity receives the instance id as a string, so that it can find this
				// player instance.
				i.putExtra("InstanceId", getInstanceId().toString());
				Application.getInstance().getMainActivity().startActivity(i);
			}
		} else {
			if (!Utility.getMimeType(this.getDataSource()).toLowerCase()
					.startsWith("video")) {
				// Activity attached, no video file type, finish
				this.playerActivity.finish();
			}
		}

		// Track buffering progress
		this.setOnBufferingUpdateListener(this);
		// Start playback
		super.start();
		// STARTED is set only after the platform player runs, so PLAYING is published for actual
		// playback, and the worker that follows checks isPlaying on its first pass.
		this.SetCurrentStates(MediaPlayer_States.MediaPlayer_STARTED);
		// Start current position update thread
		this.StartCurrentPositionInfoUpdateThread();
	}

	@Override
	public void stop() {
		// Only a playing or paused player is stopped; in other states the call does nothing.
		if (this.GetCurrentState() == MediaPlayer_States.MediaPlayer_STARTED
				|| this.GetCurrentState() == MediaPlayer_States.MediaPlayer_PAUSED) {
			super.stop();
			this.SetCurrentStates(MediaPlayer_States.MediaPlayer_STOPPED);
			this.StopCurrentPositionInfoUpdateThread();
		}
	}

	/**
	 * Event handler for saving states when the transport states changed
	 * 
	 * @param newTransportState
	 *            the new transport state
	 * 
	 */
	protected synchronized void transportStateChanged(
			TransportState newTransportState) {

		TransportState currentTransportState = this.currentTransportInfo
				.getCurrentTransportState();
		log.info("Current state is: " + currentTransportState
				+ ", changing to new state: " + newTransportState);
		// The new info must be stored before getCurrentTransportActions runs below, because that
		// method reads it to choose the actions it publishes.
		this.currentTransportInfo = new TransportInfo(newTransportState);

		// Update UPnP states
		this.getAvTransportLastChange().setEventedValue(
				getInstanceId(),
				new AVTransportVariable.TransportState(newTransportState),
				new AVTransportVariable.CurrentTransportActions(
						getCurrentTransportActions()));
		try {
			AndroidAVTransportService service = renderer
					.GetAVTransportService();
			// Update UPnP states
			if (service != null) {
				// Without a service the values stay in LastChange but are not sent; any exception
				// here is only logged.
				service.UpdateLastChangeStates(getInstanceId());
			}
		} catch (Exception e) {
			log.warning("Exception: " + e.getMessage());
		}
	}
}

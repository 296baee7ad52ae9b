/*
 * Answers AVTransport actions by looking up the InstanceID in a player map shared with the caller
 * and handing the action to that AndroidMediaPlayer. State queries return whatever the player
 * reports. Every action does the lookup first, so an unknown id gets INVALID_INSTANCE_ID before
 * any argument check or unsupported-action error. Unsupported actions still do the lookup and then
 * throw. setPlayMode accepts NORMAL and otherwise does nothing.
 */
package com.briridex.mediaanywhere.service.mediarenderer;

import java.net.URI;
import java.util.Map;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;

/**
 * AVTransport over the renderer's players: each action acts on the player of its InstanceID.
 * Next, Previous, Record, the next URI and other play modes are not offered.
 */
public class AndroidAVTransportService extends AbstractAVTransportService {

    /**
     * Stored by reference, not copied, so players later put into or removed from this map are seen
     * by every lookup and by getCurrentInstanceIds.
     */
    private final Map<UnsignedIntegerFourBytes, AndroidMediaPlayer> players;

    protected AndroidAVTransportService(LastChange lastChange, Map<UnsignedIntegerFourBytes, AndroidMediaPlayer> players) {
        super(lastChange);
        this.players = players;
    }

    /**
     * Every action goes through here. A missing key throws INVALID_INSTANCE_ID, for example
     * InstanceID 3 when the map holds ids 0 and 1, so callers never get null.
     */
    protected AndroidMediaPlayer getInstance(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        AndroidMediaPlayer player = players.get(instanceId);
        if (player == null) {
            throw new AVTransportException(AVTransportErrorCode.INVALID_INSTANCE_ID);
        }
        return player;
    }

    /**
     * Puts the player's current transport values into the LastChange, so the next fireLastChange
     * sends them to subscribers.
     */
    public void UpdateLastChangeStates(UnsignedIntegerFourBytes instanceId) throws Exception {
        appendCurrentState(getLastChange(), instanceId);
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        // The map's keys at the moment of the call; an empty map gives an empty array, not null.
        return players.keySet().toArray(new UnsignedIntegerFourBytes[0]);
    }

    @Override
    public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) throws AVTransportException {
        // Looked up before the URI check, so an unknown instance is reported ahead of a bad URI.
        AndroidMediaPlayer player = getInstance(instanceId);
        try {
            // Parsed only to validate it. A null string throws NullPointerException and a
            // malformed one throws URISyntaxException; both are caught and reported as
            // INVALID_ARGS. The metadata argument is not used.
            new URI(currentURI);
        } catch (Exception ex) {
            throw new AVTransportException(ErrorCode.INVALID_ARGS, "CurrentURI can not be null or malformed");
        }
        // The player gets the original string, not the parsed URI.
        player.setDataSource(currentURI);
    }

    @Override
    public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) throws AVTransportException {
        // Throws without any lookup, so even an unknown id gets OPTIONAL_ACTION.
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return getInstance(instanceId).getCurrentMediaInfo();
    }

    @Override
    public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return getInstance(instanceId).getCurrentTransportInfo();
    }

    @Override
    public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return getInstance(instanceId).getCurrentPositionInfo();
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        // The lookup only validates the id; every instance answers with the same NETWORK medium.
        getInstance(instanceId);
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        getInstance(instanceId);
        return new TransportSettings(PlayMode.NORMAL);
    }

    @Override
    public void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        getInstance(instanceId).stop();
    }

    @Override
    public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
        // The speed argument is not passed on.
        getInstance(instanceId).start();
    }

    @Override
    public void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        getInstance(instanceId).pause();
    }

    @Override
    public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        // The lookup comes first so that an unknown id reports INVALID_INSTANCE_ID rather than
        // TRANSITION_NOT_AVAILABLE; next and previous keep the same order.
        getInstance(instanceId);
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
    }

    /**
     * Only REL_TIME and ABS_TIME targets ("H:MM:SS") are understood.
     */
    @Override
    public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
        AndroidMediaPlayer player = getInstance(instanceId);
        // An unknown unit string fails inside valueOrExceptionOf. Known modes other than the two
        // time modes, such as TRACK_NR, get SEEKMODE_NOT_SUPPORTED with the unit echoed back.
        SeekMode seekMode = SeekMode.valueOrExceptionOf(unit);
        if (seekMode != SeekMode.REL_TIME && seekMode != SeekMode.ABS_TIME) {
            throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
        }
        long seconds;
        try {
            // Both time modes treat the target as a position from the start. For example,
            // "00:01:15" gives 75 seconds and then seekTo(75000). A target that does not parse
            // becomes ILLEGAL_SEEK_TARGET.
            seconds = ModelUtil.fromTimeString(target);
        } catch (Exception ex) {
            throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
        }
        player.seekTo((int) (seconds * 1000));
    }

    @Override
    public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        getInstance(instanceId);
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
    }

    @Override
    public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        getInstance(instanceId);
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
        getInstance(instanceId);
        // Compared with the enum's string form, so only the exact text "NORMAL" passes; a null
        // mode also gets PLAYMODE_NOT_SUPPORTED.
        if (!PlayMode.NORMAL.toString().equals(newPlayMode)) {
            throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, newPlayMode);
        }
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) throws AVTransportException {
        getInstance(instanceId);
        throw new AVTransportException(AVTransportErrorCode.RECORDQUALITYMODE_NOT_SUPPORTED, newRecordQualityMode);
    }

    @Override
    protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) throws Exception {
        // The allowed actions come from the player's current state, not from this class.
        return getInstance(instanceId).getCurrentTransportActions();
    }
}

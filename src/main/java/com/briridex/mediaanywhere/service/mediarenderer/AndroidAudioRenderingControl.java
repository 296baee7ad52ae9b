/*
 * Maps RenderingControl mute and volume actions onto the AndroidMediaPlayer of the InstanceID,
 * using a player map shared with the caller by reference. Only the Master channel exists:
 * getCurrentChannels lists just that one, and every lookup rejects any other channel before
 * checking the instance.
 */
package com.briridex.mediaanywhere.service.mediarenderer;

import java.util.Map;

import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlErrorCode;
import org.jupnp.support.renderingcontrol.RenderingControlException;

/**
 * RenderingControl over the renderer's players: volume and mute of the Master channel are read
 * from and set on the player of the InstanceID.
 */
public class AndroidAudioRenderingControl extends AbstractAudioRenderingControl {

    private final Map<UnsignedIntegerFourBytes, AndroidMediaPlayer> players;

    protected AndroidAudioRenderingControl(LastChange lastChange, Map<UnsignedIntegerFourBytes, AndroidMediaPlayer> players) {
        super(lastChange);
        this.players = players;
    }

    protected AndroidMediaPlayer getInstance(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
        // The channel is checked first, so a wrong channel on an unknown instance reports
        // ARGUMENT_VALUE_INVALID, not INVALID_INSTANCE_ID.
        if (getChannel(channelName) != Channel.Master) {
            throw new RenderingControlException(ErrorCode.ARGUMENT_VALUE_INVALID, "Unsupported audio channel: " + channelName);
        }
        AndroidMediaPlayer player = players.get(instanceId);
        if (player == null) {
            throw new RenderingControlException(RenderingControlErrorCode.INVALID_INSTANCE_ID);
        }
        return player;
    }

    @Override
    public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
        return getInstance(instanceId, channelName).getMute();
    }

    @Override
    public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) throws RenderingControlException {
        getInstance(instanceId, channelName).setMute(desiredMute);
    }

    @Override
    public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
        // The player's int volume is wrapped unchanged as the UPnP two-byte unsigned value, with
        // no scaling.
        return new UnsignedIntegerTwoBytes(getInstance(instanceId, channelName).getVolume());
    }

    @Override
    public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
        // The value is read as a long and narrowed to int, which always fits a two-byte value; for
        // example, 50 arrives as 50.
        getInstance(instanceId, channelName).setVolume(desiredVolume.getValue().intValue());
    }

    @Override
    protected Channel[] getCurrentChannels() {
        return new Channel[]{Channel.Master};
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        // The keys present at call time, so the ids follow whatever the shared map holds.
        return players.keySet().toArray(new UnsignedIntegerFourBytes[0]);
    }
}

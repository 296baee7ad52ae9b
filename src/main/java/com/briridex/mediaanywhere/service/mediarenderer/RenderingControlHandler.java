/*
 * Audio rendering control for the jUPnP RenderingControl service, built on
 * AbstractAudioRenderingControl. It keeps no state and answers every request with fixed values:
 * null channel and instance lists, mute always off and volume null. The two setters accept any
 * input and change nothing, so a later get never reflects a set.
 */
package com.briridex.mediaanywhere.service.mediarenderer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;

public class RenderingControlHandler extends AbstractAudioRenderingControl {
	
	@Override
	protected Channel[] getCurrentChannels() {
		return null;
	}

	@Override
	public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
		return null;
	}

	@Override
	public boolean getMute(UnsignedIntegerFourBytes instanceId,
			String channelName) throws RenderingControlException {
		return false;
	}

	@Override
	public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId,
			String channelName) throws RenderingControlException {
		return null;
	}

	@Override
	public void setMute(UnsignedIntegerFourBytes instanceId, String channelName,
			boolean desiredMute) throws RenderingControlException {
	}

	@Override
	public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName,
			UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
	}
}

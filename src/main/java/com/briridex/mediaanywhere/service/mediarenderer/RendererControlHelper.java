package com.briridex.mediaanywhere.service.mediarenderer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.briridex.mediaanywhere.Utility;
import com.briridex.mediaanywhere.service.DeviceInfoInterface;
import com.briridex.mediaanywhere.service.mediaserver.ContentDirectoryItem;

import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

/**
 * Client-side wrapper around a renderer device. AVTransport is required and RenderingControl is
 * optional. Every action runs synchronously through ActionCallback.Default.run(), so each call
 * blocks the calling thread until the exchange ends. A getter whose action fails throws the
 * renderer's failure.
 */
@SuppressWarnings("rawtypes")
public class RendererControlHelper implements DeviceInfoInterface
{
    public static final String AVTransportServiceServiceId="AVTransport";
    public static final String AVTransportServiceServiceUrn="upnp-org";

    public static final String RenderingControlServiceId="RenderingControl";
    public static final String RenderingControlServiceUrn="upnp-org";
    
    private static final Logger log = Logger.getLogger(RendererControlHelper.class.getName());
	
	private ControlPoint controlPoint=null;
	private Device device=null;
	private Service AudioRenderingControlService=null;
	private RendererVariableChangeListener rendererVariableChangeListener=null;
	/**
	 * Every action addresses instance 0; SetURI builds its own 0 with the same value.
	 */
	private UnsignedIntegerFourBytes InstanceID=new UnsignedIntegerFourBytes(0);
	
	/**
	 * A null device throws IllegalArgumentException, and a device without AVTransport throws
	 * NullPointerException. Both event subscriptions start here, before any listener can be set.
	 */
	public RendererControlHelper(ControlPoint controlPoint,Device device)
	{
		if (device == null) {
            throw new IllegalArgumentException("Parameter device cannot be null.");
        }

		this.controlPoint=controlPoint;
		this.device=device;
        Service AVTransportService=getAVTransportService();
        if(AVTransportService==null) throw new NullPointerException("AVTransport Service not available.");
        SetupAVTransportEvent();

        // When RenderingControl is missing, mute and volume getters return defaults and setters do
        // nothing.
        AudioRenderingControlService=device.findService(new ServiceId(RenderingControlServiceUrn,RenderingControlServiceId));
        if(AudioRenderingControlService!=null)
        {
        	SetupRendererControlEvent();
        }
	}
	
	
	/**
	 * Called from the subscription callbacks with no arguments, so the listener must query the
	 * state it needs.
	 */
	private void RaiseRendererVariableChanged()
	{
        if(rendererVariableChangeListener!=null)
        {
        	rendererVariableChangeListener.RendererVariableChanged();
        }		
	}
	
	private void SetupAVTransportEvent()
	{
		Service AVTransportService=getAVTransportService();

        // 600 is the requested subscription duration in seconds.
        SubscriptionCallback callback = new SubscriptionCallback(
        		AVTransportService,600) 
        {

            @Override
            public void established(GENASubscription sub) {
            }

            @Override
            protected void failed(GENASubscription subscription,
                                  UpnpResponse responseStatus,
                                  Exception exception,
                                  String defaultMsg) {
            }

            @Override
            public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
            }

            @Override
            public void eventReceived(GENASubscription sub) {
            	Map<String, StateVariableValue> varStateValues = sub.getCurrentValues();
            	// Events without a LastChange value are ignored entirely.
            	StateVariableValue lastChange=varStateValues.get("LastChange");
            	if(lastChange!=null)
            	{
                	try
                	{
	            		// Parsing is used only as a check: a payload that fails to parse goes to
	            		// the catch and no listener call is made. The parsed instance ids are not
	            		// used.
	            		LastChange ch=new LastChange(new AVTransportLastChangeParser(),lastChange.toString());
	            		ch.getInstanceIDs();
	            		
	                	RaiseRendererVariableChanged();
                	}
                	catch(Exception ex)
                	{
                		ex.printStackTrace();
                	}
            	}
            }

            @Override
            public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
            }

            @Override
            protected void invalidMessage(RemoteGENASubscription sub, UnsupportedDataException ex) {
            }
        };
        controlPoint.execute(callback);
	}
	
	private void SetupRendererControlEvent()
	{
		SubscriptionCallback callback = new SubscriptionCallback(
        		AudioRenderingControlService,600) 
        {

            @Override
            public void established(GENASubscription sub) {
            }

            @Override
            protected void failed(GENASubscription subscription,
                                  UpnpResponse responseStatus,
                                  Exception exception,
                                  String defaultMsg) {
            }

            @Override
            public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
            }

            @Override
            public void eventReceived(GENASubscription sub) {
            	Map<String, StateVariableValue> varStateValues = sub.getCurrentValues();
            	StateVariableValue lastChange=varStateValues.get("LastChange");
            	if(lastChange!=null)
            	{
                	try
                	{
	            		// Same rule as the AVTransport callback: only a parsable LastChange value
	            		// triggers the listener.
	            		LastChange ch=new LastChange(new RenderingControlLastChangeParser(),lastChange.toString());
	            		ch.getInstanceIDs();
	            		
	                	RaiseRendererVariableChanged();
                	}
                	catch(Exception ex)
                	{
                		ex.printStackTrace();
                	}
            	}
            }

            @Override
            public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
            }

            @Override
            protected void invalidMessage(RemoteGENASubscription sub, UnsupportedDataException ex) {
            }
        };
        controlPoint.execute(callback);
	}

	
	public TransportAction[] GetCurrentTransportActions()
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return null;
		
        if(AVTransportService.getAction("GetCurrentTransportActions")==null) return null;
        ActionInvocation getCurrentTransportActions = new ActionInvocation(AVTransportService.getAction("GetCurrentTransportActions"));
        
        //make sure to set the necessary inputs
        getCurrentTransportActions.setInput("InstanceID", InstanceID);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        //  run() and doing this sequentially
        new ActionCallback.Default(getCurrentTransportActions, controlPoint).run();
        if(getCurrentTransportActions.getFailure()!=null) throw new IllegalStateException(getCurrentTransportActions.getFailure());

        // A comma-separated list such as "Play,Stop,Seek" becomes the matching TransportAction
        // array.
        String Actions=(String)getCurrentTransportActions.getOutput("Actions").getValue();
        return TransportAction.valueOfCommaSeparatedList(Actions); 
	}
	
	public Device GetDevice()
	{
		return device;
	}
	
	public DeviceCapabilities GetDeviceCapabilities()
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return null;
		
		if(AVTransportService.getAction("GetDeviceCapabilities")==null) return null;
		ActionInvocation getDeviceCapabilitiesInvocation = new ActionInvocation(AVTransportService.getAction("GetDeviceCapabilities"));
		
        //make sure to set the necessary inputs
		getDeviceCapabilitiesInvocation.setInput("InstanceID", InstanceID);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        // run() and doing this sequentially
        new ActionCallback.Default(getDeviceCapabilitiesInvocation, controlPoint).run();
        if(getDeviceCapabilitiesInvocation.getFailure()!=null) throw new IllegalStateException(getDeviceCapabilitiesInvocation.getFailure());
		
        Map<String, ActionArgumentValue<?>> output=getDeviceCapabilitiesInvocation.getOutputMap();
        // Capabilities are built from the whole output map of the action.
        DeviceCapabilities deviceCapabilities=new DeviceCapabilities(output);		
        return deviceCapabilities;
	}
	
	@Override
	public Drawable GetDeviceIcon(Context c)
	{
		return Utility.GetDeviceIcon(c, device);
	}
	
	@Override
	public String GetDeviceName()
	{
		return device.getDetails().getFriendlyName();
	}
	
	public MediaInfo GetMediaInfo()
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return null;
		
		if(AVTransportService.getAction("GetMediaInfo")==null) return null;
		ActionInvocation getMediaInfoInvocation = new ActionInvocation(AVTransportService.getAction("GetMediaInfo"));
		
        //make sure to set the necessary inputs
		getMediaInfoInvocation.setInput("InstanceID", InstanceID);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        // run() and doing this sequentially
        new ActionCallback.Default(getMediaInfoInvocation, controlPoint).run();
        if(getMediaInfoInvocation.getFailure()!=null) throw new IllegalStateException(getMediaInfoInvocation.getFailure());
		
        MediaInfo mediaInfo=new MediaInfo(getMediaInfoInvocation.getOutputMap());
		return mediaInfo;
	}
	
	public boolean GetMute()
	{
		// false is returned when RenderingControl is absent.
		if(AudioRenderingControlService==null) return false;
		
		if(AudioRenderingControlService.getAction("GetMute")==null) return false;
		ActionInvocation getMuteInvocation = new ActionInvocation(AudioRenderingControlService.getAction("GetMute"));
		
        //make sure to set the necessary inputs
		getMuteInvocation.setInput("InstanceID", InstanceID);
		getMuteInvocation.setInput("Channel", Channel.Master);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        //  run() and doing this sequentially
        new ActionCallback.Default(getMuteInvocation, controlPoint).run();
        if(getMuteInvocation.getFailure()!=null) throw new IllegalStateException(getMuteInvocation.getFailure());

        Boolean Mute=(Boolean)getMuteInvocation.getOutput("CurrentMute").getValue();
        return Mute;
	}
	
	public PositionInfo GetPositionInfo()
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return null;
		
		if(AVTransportService.getAction("GetPositionInfo")==null) return null;
		ActionInvocation getPositionInfoInvocation = new ActionInvocation(AVTransportService.getAction("GetPositionInfo"));
		
        //make sure to set the necessary inputs
		getPositionInfoInvocation.setInput("InstanceID", InstanceID);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        // run() and doing this sequentially
        new ActionCallback.Default(getPositionInfoInvocation, controlPoint).run();
        if(getPositionInfoInvocation.getFailure()!=null) throw new IllegalStateException(getPositionInfoInvocation.getFailure());
		
        Map<String, ActionArgumentValue> output=getPositionInfoInvocation.getOutputMap();

		// The casts follow the argument types returned here: Track as UnsignedIntegerFourBytes,
		// RelCount and AbsCount as Integer, and the rest as String.
		long Track=((UnsignedIntegerFourBytes)output.get("Track").getValue()).getValue();
		String TrackDuration=(String)output.get("TrackDuration").getValue();
		String TrackMetaData=(String)output.get("TrackMetaData").getValue();
		String TrackURI=(String)output.get("TrackURI").getValue();
		String RelTime=(String)output.get("RelTime").getValue();
		String AbsTime=(String)output.get("AbsTime").getValue();
		int RelCount=(Integer)output.get("RelCount").getValue();
		int AbsCount=(Integer)output.get("AbsCount").getValue();
	
		//the duration and time passed have the format 10:00:00.000 but we want to truncate this to seconds
        String Duration=(TrackDuration.lastIndexOf(".")==-1 ? TrackDuration : TrackDuration.substring(0,TrackDuration.lastIndexOf(".")));
		RelTime=(RelTime.lastIndexOf(".")==-1 ? RelTime : RelTime.substring(0,RelTime.lastIndexOf(".")));
		AbsTime=(AbsTime.lastIndexOf(".")==-1 ? AbsTime : AbsTime.substring(0,AbsTime.lastIndexOf(".")));
	
		PositionInfo positionInfo=new PositionInfo(Track,Duration,TrackMetaData,TrackURI,RelTime,AbsTime,RelCount,AbsCount);
		return positionInfo;
	}
	

	public TransportInfo GetTransportInfo()
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return null;
		// Only this getter catches exceptions and returns null; the other actions let them
		// propagate to the caller.
		try
		{
			if(AVTransportService.getAction("GetTransportInfo")==null) return null;
			ActionInvocation getTransportInfoInvocation = new ActionInvocation(AVTransportService.getAction("GetTransportInfo"));
	        //make sure to set the necessary inputs
			getTransportInfoInvocation.setInput("InstanceID", InstanceID);
	
	        // Synchronicity - we can do this in different ways. The easiest way is calling
	        // run() and doing this sequentially
	        new ActionCallback.Default(getTransportInfoInvocation, controlPoint).run();
			
	        TransportInfo transportInfo=new TransportInfo(getTransportInfoInvocation.getOutputMap());
			return transportInfo;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	public int GetVolume()
	{
		// 100 is returned when RenderingControl is absent.
		if(AudioRenderingControlService==null) return 100;
		
		if(AudioRenderingControlService.getAction("GetVolume")==null) return 100;
		ActionInvocation getVolumeInvocation = new ActionInvocation(AudioRenderingControlService.getAction("GetVolume"));
		
        //make sure to set the necessary inputs
		getVolumeInvocation.setInput("InstanceID", InstanceID);
		getVolumeInvocation.setInput("Channel", Channel.Master);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        //  run() and doing this sequentially
        new ActionCallback.Default(getVolumeInvocation, controlPoint).run();
        if(getVolumeInvocation.getFailure()!=null) throw new IllegalStateException(getVolumeInvocation.getFailure());

        UnsignedIntegerTwoBytes Volume=(UnsignedIntegerTwoBytes)getVolumeInvocation.getOutput("CurrentVolume").getValue();
        // The unsigned two-byte value is widened to int; it always fits.
        return Volume.getValue().intValue();
	}
	
	public boolean IsAudioRenderingControlSupported()
	{
		return AudioRenderingControlService!=null;
	}
	
	public void Next()
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return;
		
        if(AVTransportService.getAction("Next")==null) return;
        ActionInvocation nextInvocation = new ActionInvocation(AVTransportService.getAction("Next"));
        
        //make sure to set the necessary inputs
        nextInvocation.setInput("InstanceID", InstanceID);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        //  run() and doing this sequentially
        new ActionCallback.Default(nextInvocation, controlPoint).run();
	}
	
	public void Pause()
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return;
		
        if(AVTransportService.getAction("Pause")==null) return;
        ActionInvocation pauseInvocation = new ActionInvocation(AVTransportService.getAction("Pause"));
        
        //make sure to set the necessary inputs
        pauseInvocation.setInput("InstanceID", InstanceID);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        //  run() and doing this sequentially
        new ActionCallback.Default(pauseInvocation, controlPoint).run();
	}
	
	public void Play()
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return;
		
        if(AVTransportService.getAction("Play")==null) return;
        ActionInvocation playInvocation = new ActionInvocation(AVTransportService.getAction("Play"));
        
        //make sure to set the necessary inputs
        playInvocation.setInput("InstanceID", InstanceID);
        // Speed is sent as the string "1", normal playback rate.
        playInvocation.setInput("Speed","1");

        // Synchronicity - we can do this in different ways. The easiest way is calling
        // run() and doing this sequentially
        new ActionCallback.Default(playInvocation, controlPoint).run();
	}
	
	public void Previous()
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return;
		
        if(AVTransportService.getAction("Previous")==null) return;
        ActionInvocation previousInvocation = new ActionInvocation(AVTransportService.getAction("Previous"));
        
        //make sure to set the necessary inputs
        previousInvocation.setInput("InstanceID", InstanceID);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        // run() and doing this sequentially
        new ActionCallback.Default(previousInvocation, controlPoint).run();
	}
	
	public void Seek(SeekMode SeekMode,String Target)
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return;
		
        if(AVTransportService.getAction("Seek")==null) return;
        ActionInvocation seekInvocation = new ActionInvocation(AVTransportService.getAction("Seek"));
        
        //make sure to set the necessary inputs
        seekInvocation.setInput("InstanceID", InstanceID);
        // Unit is the enum constant's name, e.g. REL_TIME. Target must use that unit's format,
        // e.g. "00:01:30".
        seekInvocation.setInput("Unit", SeekMode.name());
        seekInvocation.setInput("Target", Target);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        //  run() and doing this sequentially
        new ActionCallback.Default(seekInvocation, controlPoint).run();
	}
	
	public void SetMute(boolean Mute)
	{
		if(AudioRenderingControlService==null) return;
		
		if(AudioRenderingControlService.getAction("SetMute")==null) return;
		ActionInvocation setMuteInvocation = new ActionInvocation(AudioRenderingControlService.getAction("SetMute"));
		
        //make sure to set the necessary inputs
		setMuteInvocation.setInput("InstanceID", InstanceID);
		setMuteInvocation.setInput("Channel", Channel.Master);
		setMuteInvocation.setInput("DesiredMute", Mute);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        //  run() and doing this sequentially
        new ActionCallback.Default(setMuteInvocation, controlPoint).run();
	}
	
	public void SetURI(ContentDirectoryItem item)
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return;
		
        if(AVTransportService.getAction("SetAVTransportURI")==null) return;
        ActionInvocation setAVTransportURIInvocation = new ActionInvocation(AVTransportService.getAction("SetAVTransportURI"));
        
        //make sure to set the necessary inputs
        setAVTransportURIInvocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        setAVTransportURIInvocation.setInput("CurrentURI", item.GetURI());
        // The renderer receives this literal text as metadata, not a DIDL description of the item.
        setAVTransportURIInvocation.setInput("CurrentURIMetaData", "NO METADATA");

        // Synchronicity - we can do this in different ways. The easiest way is calling
        // run() and doing this sequentially
        new ActionCallback.Default(setAVTransportURIInvocation, controlPoint).run();
	}
	
	public void SetVolume(int Volume)
	{
		if(AudioRenderingControlService==null) return;
		
		if(AudioRenderingControlService.getAction("SetVolume")==null) return;
		ActionInvocation setVolumeInvocation = new ActionInvocation(AudioRenderingControlService.getAction("SetVolume"));
		
        //make sure to set the necessary inputs
		setVolumeInvocation.setInput("InstanceID", InstanceID);
		setVolumeInvocation.setInput("Channel", Channel.Master);
		// Volume must fit UnsignedIntegerTwoBytes, 0 to 65535; values outside that range cannot be
		// represented.
		setVolumeInvocation.setInput("DesiredVolume", new UnsignedIntegerTwoBytes(Volume));

        // Synchronicity - we can do this in different ways. The easiest way is calling
        //  run() and doing this sequentially
        new ActionCallback.Default(setVolumeInvocation, controlPoint).run();
	}
	
	public void Stop()
	{
		Service AVTransportService=getAVTransportService();
		if(AVTransportService==null) return;
		
        if(AVTransportService.getAction("Stop")==null) return;
        ActionInvocation stopInvocation = new ActionInvocation(AVTransportService.getAction("Stop"));
        
        //make sure to set the necessary inputs
        stopInvocation.setInput("InstanceID", InstanceID);

        // Synchronicity - we can do this in different ways. The easiest way is calling
        //  run() and doing this sequentially
        new ActionCallback.Default(stopInvocation, controlPoint).run();
	}
	
	/**
	 * Looked up on every call rather than cached.
	 */
	public Service getAVTransportService()
	{
        return device.findService(new ServiceId(AVTransportServiceServiceUrn,AVTransportServiceServiceId));
	}
	
	public void setRendererVariableChangeListener(RendererVariableChangeListener rendererVariableChangeListener)
	{
		this.rendererVariableChangeListener = rendererVariableChangeListener;
		// Fires once right away so a new listener can load the current state without waiting for
		// an event. Passing null just clears the listener.
		if(this.rendererVariableChangeListener!=null)
		{
			RaiseRendererVariableChanged();
		}
	}
	
	@Override
	public String toString()
	{
		return device.getDetails().getFriendlyName();
	}
	
}

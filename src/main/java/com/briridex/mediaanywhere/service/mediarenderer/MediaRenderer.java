/*
 * Builds a UPnP MediaRenderer local device with three services: AVTransport, RenderingControl and
 * ConnectionManager. Each service is read from its annotated class by the binder, then tied to a
 * manager whose createServiceInstance supplies the implementation. The AVTransport and
 * RenderingControl implementations share one player map, and each writes into its own LastChange
 * object. A background thread, started as the constructor's last step, calls fireLastChange on
 * both of those managers in a loop so subscribers get the collected changes. Release stops that
 * loop by clearing the field the thread checks.
 */
package com.briridex.mediaanywhere.service.mediarenderer;

import android.os.Build;

import com.briridex.mediaanywhere.Application;
import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.service.mediaserver.DeviceUuidFactory;

import java.io.IOException;
import java.util.Map;

import org.jupnp.binding.LocalServiceBinder;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

public class MediaRenderer
{
	public static boolean AutoStart=true;
	public static boolean AutoStartRendererActivity=true;
	public static boolean AutoClosePlayerUI=true;
	/**
	 * Built once, at class load, from the upper-cased manufacturer and the model. CreateDevice
	 * reads it only during construction, so a change made later does not reach a device that
	 * already exists.
	 */
	public static String FriendlyName="Media Renderer("+Build.MANUFACTURER.toUpperCase()+" "+Build.MODEL+")";
	
	public static final long LAST_CHANGE_FIRING_INTERVAL_MILLISECONDS = 500;
	/**
	 * Passed to AndroidMediaPlayers as the number of players to create; the players are looked up
	 * by UPnP instance ID.
	 */
	public static final int numberOfPlayers = 1;
	
	
	/**
	 * Turns the annotated service classes into LocalService metadata (actions and state variables)
	 * for the device description.
	 */
	private LocalServiceBinder binder = new AnnotationLocalServiceBinder();

	/**
	 * The AVTransport and RenderingControl implementations each receive one of these, so the state
	 * changes they record are gathered here until their manager fires them.
	 */
	private final LastChange avTransportLastChange = new LastChange(new AVTransportLastChangeParser());
	private final LastChange renderingControlLastChange = new LastChange(new RenderingControlLastChangeParser());

	private final LastChangeAwareServiceManager<AndroidAVTransportService> avTransport;
	private final LastChangeAwareServiceManager<AndroidAudioRenderingControl> renderingControl;
	private final ServiceManager<ConnectionManagerService> connectionManager;
	private final LocalDevice device;
	private final LocalService<AndroidAVTransportService> avTransportService;
	/**
	 * Volatile so that a write from Release or a restart is seen by the running loop, which
	 * continues only while this field still refers to its own thread.
	 */
	private volatile Thread LastChangeUpdateThread=null;
	
	/**
	 * Reported by ConnectionManager as sink formats: HTTP GET and RTSP/RTP/UDP for each audio and
	 * video MIME type, and HTTP GET only for the images.
	 */
	protected final ProtocolInfos sinkProtocolInfo = new ProtocolInfos(
				new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/mpeg", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/wav", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/mid", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/3gpp", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/3gpp2", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "video/mpeg", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "video/mp4", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "video/3gpp", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "video/x-matroska", "*"),
				new ProtocolInfo(Protocol.RTSP_RTP_UDP, "*", "audio/mpeg", "*"),
				new ProtocolInfo(Protocol.RTSP_RTP_UDP, "*", "audio/wav", "*"),
				new ProtocolInfo(Protocol.RTSP_RTP_UDP, "*", "audio/mid", "*"),
				new ProtocolInfo(Protocol.RTSP_RTP_UDP, "*", "audio/3gpp", "*"),
				new ProtocolInfo(Protocol.RTSP_RTP_UDP, "*", "audio/3gpp2", "*"),
				new ProtocolInfo(Protocol.RTSP_RTP_UDP, "*", "video/mpeg", "*"),
				new ProtocolInfo(Protocol.RTSP_RTP_UDP, "*", "video/mp4", "*"),
				new ProtocolInfo(Protocol.RTSP_RTP_UDP, "*", "video/3gpp", "*"),
				new ProtocolInfo(Protocol.RTSP_RTP_UDP, "*", "video/x-matroska", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "image/png", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "image/jpeg", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "image/bmp", "*"),
				new ProtocolInfo(Protocol.HTTP_GET, "*", "image/gif", "*")
				);	

	/**
	 * One map is shared by both service implementations, so transport actions and volume changes
	 * act on the same players; the onPlay and onStop hooks do nothing here.
	 */
	private final Map<UnsignedIntegerFourBytes, AndroidMediaPlayer> mediaPlayers = new AndroidMediaPlayers(this,numberOfPlayers)
	{
	    @Override
	    protected void onPlay(AndroidMediaPlayer mediaPlayer) {}
	    @Override
	    protected void onStop(AndroidMediaPlayer mediaPlayer) {}
	};
	
	public MediaRenderer()
	{
        LocalService<ConnectionManagerService> csLocalService = binder.read(ConnectionManagerService.class);
        connectionManager=new DefaultServiceManager<ConnectionManagerService>(csLocalService) {
          @Override
          protected ConnectionManagerService createServiceInstance() throws Exception {
              // Source protocol info is null because this device only receives media; the sink
              // list above is what it advertises.
              return new ConnectionManagerService(null, sinkProtocolInfo);
          }
        };
        // Each manager must be set on its LocalService so that incoming actions reach the
        // implementation the manager creates.
        csLocalService.setManager(connectionManager);

        avTransportService = binder.read(AndroidAVTransportService.class);
        avTransport = new LastChangeAwareServiceManager<AndroidAVTransportService>(avTransportService, new AVTransportLastChangeParser()) {

            @Override
            protected AndroidAVTransportService createServiceInstance() throws Exception {
                return new AndroidAVTransportService(
                		avTransportLastChange, mediaPlayers);
            }

            // Stop holds this lock while it waits up to one position interval for the
            // player's position thread; fireLastChange must outwait it, or its thread ends.
            @Override
            protected int getLockTimeoutMillis() {
                return (int) (2 * AndroidMediaPlayer.CURRENT_POSITION_FIRING_INTERVAL_MILLISECONDS);
            }
        };
        avTransportService.setManager(avTransport);

        LocalService<AndroidAudioRenderingControl> renderingControlService = binder.read(AndroidAudioRenderingControl.class);
        renderingControl = new LastChangeAwareServiceManager<AndroidAudioRenderingControl>(renderingControlService, new RenderingControlLastChangeParser()) {

            @Override
            protected AndroidAudioRenderingControl createServiceInstance() throws Exception {
                return new AndroidAudioRenderingControl(renderingControlLastChange, mediaPlayers);
            }
        };
        renderingControlService.setManager(renderingControl);
        
        try
        {
        	// If the device metadata fails validation, the exception is printed and rethrown
        	// unchecked, so no half-built renderer is returned.
        	device=CreateDevice(new LocalService[]{ avTransportService, renderingControlService, csLocalService });	       	            
        }
        catch(ValidationException ex)
        {
        	ex.printStackTrace();
        	throw new RuntimeException(ex);
        }
        // Started only after every manager field is assigned, because the loop calls
        // fireLastChange on avTransport and renderingControl right away.
        StartLastChangeUpdateThread();
	}
	
	
	/**
	 * The UDN is the device UUID with "_media_renderer" appended, which keeps it apart from an
	 * identifier built from the bare UUID. The device type is MediaRenderer version 1. The icon
	 * passed in may be null when the resource cannot be read.
	 */
	private LocalDevice CreateDevice(LocalService[] services) throws ValidationException
	{
        // Device Identity
        DeviceIdentity identity =
            new DeviceIdentity(
                    new UDN(new DeviceUuidFactory().getDeviceUuid().toString()+"_media_renderer")
            );

        // Device Type
        UDADeviceType type = new UDADeviceType("MediaRenderer", 1);

        // Device Details
        DeviceDetails details = new DeviceDetails(
                FriendlyName,
                new ManufacturerDetails("Example Vendor"), //set the manufacturer info
                new ModelDetails(
                        "Media Renderer",
                        "Local Media Renderer",
                        "v1"
                )
        );
    
        Icon icon = createDefaultDeviceIcon();

        return new LocalDevice(identity, type, details, icon, services);
	}
	
	
	public AndroidAVTransportService GetAVTransportService()
	{
		// getImplementation goes through the manager, which builds the instance with the
		// createServiceInstance override from the constructor.
		return avTransport!=null ? avTransport.getImplementation() : null;
	}
	
	public ConnectionManagerService GetConnectionManagerService()
	{
		return connectionManager!=null ? connectionManager.getImplementation() : null;
	}
	
	public LocalDevice GetDevice()
	{
		return device;
	}
	
	public AndroidMediaPlayer GetMediaPlayer(UnsignedIntegerFourBytes instance)
	{
		// Returns null for an instance ID that has no player in the map.
		return mediaPlayers.get(instance);
	}
	
	public AbstractAudioRenderingControl GetRenderingControlService()
	{
		return renderingControl!=null ? renderingControl.getImplementation() : null;
	}
	
	public void Release()
	{
		 // Only ends the firing loop: the thread sees the change after its current sleep, up to
		 // 500 ms later, and the device and players are left as they are.
		 LastChangeUpdateThread=null;
	}
	
	protected void StartLastChangeUpdateThread()
	{
		 LastChangeUpdateThread = new Thread()
         {
             @Override
             public void run() {

                 try
                 {
                    Thread ct=Thread.currentThread();

                    // Compares against its own thread, so either Release or a later call to
                    // StartLastChangeUpdateThread makes an older loop exit.
                    while(LastChangeUpdateThread==ct)
                    {
                        // This loop runs every 500 milliseconds
                        // and notifies any subscribers about state changes
                        // that were evented somewhere else
                        avTransport.fireLastChange();
                        renderingControl.fireLastChange();
                        // Any exception in this loop, including an InterruptedException from this
                        // sleep or a failure in fireLastChange, is caught by the empty handler,
                        // and the thread then ends without firing again.
                        Thread.sleep(LAST_CHANGE_FIRING_INTERVAL_MILLISECONDS);
                    }

                 } catch(Exception ex) {}
             }
         };
         LastChangeUpdateThread.start();
	}
	
    /**
     * Declares a 48x48 PNG with depth 8, read from a raw app resource; returns null if reading the
     * stream throws IOException.
     */
    protected Icon createDefaultDeviceIcon()
    {
        try {
            return new Icon(
                    "image/png",
                    48,
                    48,
                    8,
                    "icon.png",
                    Application.getInstance().getResources().openRawResource(R.drawable.icon_renderer_n4)
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Lets other code record AVTransport changes into the same object the manager fires.
     */
    public LastChange getAvTransportLastChange() {
        return avTransportLastChange;
    }
    public LastChange getRenderingControlLastChange() {
        return renderingControlLastChange;
    }
	
}

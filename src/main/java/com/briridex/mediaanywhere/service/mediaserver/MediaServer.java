/*
 * Assembles the local UPnP MediaServer device from a ContentDirectory service backed by one
 * ContentDirectoryServiceHandler, a ConnectionManager service, and an HttpServer on the device's
 * IPv4 address and a fixed port. The constructor keeps an order: a field initializer has already
 * set the address, the handler is made with that address and port, both services are bound, the
 * HTTP server opens with the same handler, and the device is built last. Static fields hold
 * settings shared across classes, such as the path list LocalFSContentProvider reads.
 */
package com.briridex.mediaanywhere.service.mediaserver;

import android.content.res.Resources;
import android.os.Build;

import com.briridex.mediaanywhere.Application;
import com.briridex.mediaanywhere.R;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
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
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;

public class MediaServer {

    private HttpServer httpServer = null;
    private LocalDevice MediaServerDevice = null;
    /**
     * Created once in the constructor; the same object is returned by the ContentDirectory service
     * manager and passed to every HttpServer that StartHttpServer opens.
     */
    private ContentDirectoryServiceHandler ContentDirectoryServiceHandler = null;
    /**
     * Fixed port, given to the handler and to each HttpServer when they are created.
     */
    private int port = 8080;

    private LocalService<AbstractContentDirectoryService> ContentDirectoryService = null;
    private LocalService<ConnectionManagerService> ConnectionManagerService = null;

    /**
     * Formats the ConnectionManager declares as sources: each listed audio and video type over
     * both HTTP GET and RTSP/RTP/UDP, and images over HTTP GET only, all with wildcard network and
     * extra fields. Types that ExtensionToMimeType returns are not added here on their own; for
     * example, video/x-ms-wmv is absent.
     */
    protected final ProtocolInfos sourceProtocolInfo = new ProtocolInfos(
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

			/* image */
            new ProtocolInfo(Protocol.HTTP_GET, "*", "image/png", "*"),
            new ProtocolInfo(Protocol.HTTP_GET, "*", "image/jpeg", "*"),
            new ProtocolInfo(Protocol.HTTP_GET, "*", "image/bmp", "*"),
            new ProtocolInfo(Protocol.HTTP_GET, "*", "image/gif", "*")

    );

    /**
     * Static settings shared by all instances; this class reads none of these four flags.
     */
    public static boolean 	ShareAllImages = true;
    public static boolean	ShareAllVideo = true;
    public static boolean	ShareAllMusic = true;

    public static boolean	AutoStart = true;

    /**
     * Initialized before the constructor body runs, so the handler made there already gets it;
     * null when no non-loopback IPv4 address is found.
     */
    private String ipAddress = getDeviceIpAddress();

    /**
     * Built once at class load from the upper-cased maker and the model; maker acme with model X1
     * gives Media Server(ACME X1).
     */
    public static String 	FriendlyName = "Media Server"
            + "(" + Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL + ")";

    /**
     * Static and mutable; LocalFSContentProvider reads it on each GetContents call, so changes
     * show up on the next call.
     */
    public static List<String> 	SharedItems = new ArrayList<String>();


    public MediaServer() {
        ContentDirectoryServiceHandler = new ContentDirectoryServiceHandler(GetIpAddress(), GetPort());

        ContentDirectoryService = new AnnotationLocalServiceBinder().read(AbstractContentDirectoryService.class);

        // AbstractContentDirectoryService is abstract and cannot be instantiated, so
        // createServiceInstance is overridden to hand the manager the handler built above.
        ContentDirectoryService.setManager(new DefaultServiceManager<AbstractContentDirectoryService>(ContentDirectoryService, null) {
            @Override
            protected AbstractContentDirectoryService createServiceInstance() throws Exception {
                return ContentDirectoryServiceHandler;
            }
        });



        ConnectionManagerService = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);


        ConnectionManagerService.setManager(new DefaultServiceManager<ConnectionManagerService>(ConnectionManagerService, null) {
            @Override
            protected ConnectionManagerService createServiceInstance() throws Exception {
                // Source protocols come from sourceProtocolInfo; null is passed for the sink
                // protocols.
                return new ConnectionManagerService(sourceProtocolInfo, null);
            }
        });


        // The HTTP server starts before the device is built; if it cannot be opened, no server is
        // made. If device creation throws ValidationException, the server keeps running and
        // GetDevice returns null.
        StartHttpServer();


        try {
            MediaServerDevice = CreateDevice(new LocalService[]{ConnectionManagerService, ContentDirectoryService});
        } catch (ValidationException e) {
            e.printStackTrace();
        }
    }

    private LocalDevice CreateDevice(LocalService[] services) throws ValidationException {

        // The UDN is the factory's UUID text with the suffix _media_server appended.
        DeviceUuidFactory uuidFactory = new DeviceUuidFactory();
        UUID	deviceUuid = uuidFactory.getDeviceUuid();

        DeviceIdentity identity =
                new DeviceIdentity(
                        new UDN(deviceUuid.toString() + "_media_server")
                );


        // Standard UPnP type, advertised as urn:schemas-upnp-org:device:MediaServer:1.
        UDADeviceType type = new UDADeviceType("MediaServer", 1);


        DeviceDetails details =
                new DeviceDetails(
                        FriendlyName,
                        new ManufacturerDetails("Sample Vendor"),
                        new ModelDetails("Media Server", "Local Media Server", "v1")
                );


        // Null when the icon resource cannot be read; it is then passed to LocalDevice as null.
        Icon icon = createDefaultDeviceIcon();

        return
                new LocalDevice(identity, type, details, icon, services);
    }

    public LocalService  GetConnectionManagerService()
    {
        return  ConnectionManagerService;
    }

    public LocalService  GetContentDirectoryService()
    {
        return ContentDirectoryService;
    }

    public LocalDevice GetDevice()
    {
        return MediaServerDevice;
    }

    /**
     * Null if getDeviceIpAddress found no address.
     */
    public String 	GetIpAddress()
    {
        return ipAddress;
    }

    public int 		GetPort()
    {
        return port;
    }
    /**
     * Stops only the HTTP server; the services and the device object are left untouched.
     */
    public void Release()
    {
        StopHttpServer();
    }

    public void StartHttpServer() {
        try {
            // Serves from the fixed root /storage/sdcard0/ on the address and port found above,
            // with the shared handler.
            httpServer = new HttpServer(ipAddress, port, new File("/storage/sdcard0/"), ContentDirectoryServiceHandler);
        } catch (IOException e) {
            // A server whose files cannot be served is not made: its items would point nowhere.
            throw new IllegalStateException(e);
        }
    }

    public void StopHttpServer() {
        if (httpServer != null) {
            httpServer.stop();
            // Clearing the field makes a repeated call, or a call with no server open, do nothing.
            httpServer = null;
        }
    }

    protected Icon createDefaultDeviceIcon() {
        try {

            // A 48 by 48 PNG with colour depth 8, read from the bundled icon_server drawable and
            // published under the relative URI icon.png.
            return new Icon(
                    "image/png", 48, 48, 8,
                    "icon.png",
                    Application.getInstance()
                            .getResources()
                            .openRawResource(R.drawable.icon_server)
            );
        }
        catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    public String getDeviceIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()
                            && (inetAddress instanceof Inet4Address) ) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

}

package com.briridex.mediaanywhere.service;

import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;

public class MediaUpnpService extends AndroidUpnpServiceImpl {

    /**
     * This is the port the jUPnP stream server listens on for HTTP control and content requests.
     */
    public static final int SERVICE_PORT = 8081;

    @Override
    protected AndroidUpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration(SERVICE_PORT, 0) {
            @Override
            public ServiceType[] getExclusiveServiceTypes() {
                // Remote services of only these types are retrieved and described. Other services
                // on discovered devices are ignored.
                return new ServiceType[]{
                        new UDAServiceType("ContentDirectory"),
                        new UDAServiceType("AVTransport"),
                        new UDAServiceType("RenderingControl")
                };
            }

            @Override
            public int getRegistryMaintenanceIntervalMillis() {
                // The registry maintenance runs every 5000 ms (5 s) to check for expired devices.
                return 5000;
            }

        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The base class builds the stack but does not start it; registry and control point
        // are null until it starts.
        upnpService.startup();
    }

    @Override
    public void onDestroy() {
        // The UPnP stack is shut down before the base class tears down the service.
        upnpService.shutdown();
        super.onDestroy();
    }

}

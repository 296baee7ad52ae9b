package com.briridex.mediaanywhere.service;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDAServiceType;

public class MediaUpnpService extends AndroidUpnpServiceImpl {

    /**
     * This is the port the cling stream server listens on for HTTP control and content requests.
     */
    public static final int SERVICE_PORT = 8081;

    @Override
    protected AndroidUpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration(SERVICE_PORT) {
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
    public void onDestroy() {
        // The UPnP stack is shut down before the base class tears down the service.
        upnpService.shutdown();
        super.onDestroy();
    }

}

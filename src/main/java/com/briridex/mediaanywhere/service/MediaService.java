/*
 * Runs an Android service that starts and binds the UPnP stack service (MediaUpnpService). Once
 * that bind completes, it publishes a local media server and renderer into the stack's registry
 * and tracks discovered devices. A registry listener files devices by service type: AVTransport
 * devices go into the renderer list and ContentDirectory devices into the source list, each
 * wrapped in a helper built on the control point. The Activity passed to Start is kept statically
 * and used to post list refreshes and toasts. upnpService stays null until the bind callback
 * arrives, so the device start/stop methods, getControlPoint and refresh depend on that
 * connection.
 */
package com.briridex.mediaanywhere.service;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.briridex.mediaanywhere.Application;
import com.briridex.mediaanywhere.PermissionHandler;
import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.activity.MainActivity;
import com.briridex.mediaanywhere.fragment.MediaBrowseFragment;
import com.briridex.mediaanywhere.fragment.RendererControlFragment;
import com.briridex.mediaanywhere.service.mediarenderer.MediaRenderer;
import com.briridex.mediaanywhere.service.mediarenderer.RendererControlHelper;
import com.briridex.mediaanywhere.service.mediaserver.MediaServer;
import com.briridex.mediaanywhere.service.mediaserver.MediaServerBrowseHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.ServiceId;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * UPnP DMR DMS UPnP service
 */
public class MediaService extends Service {

    private static final String TAG = MediaService.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and stays null until Start gets a non-null
     * context. In this class, the name MainActivity used in an expression resolves to this field,
     * not to the class.
     */
    private static MainActivity MainActivity;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every registry access goes
     * through it.
     */
    private AndroidUpnpService upnpService;
    private ServiceConnection upnpServiceConnection;
    private DeviceRegistryListener registryListener;
    /**
     * The same binder is returned from every onBind; clients call getService on it to reach this
     * instance.
     */
    private final IBinder localBinder = new ServiceBinder();

    private MediaServer mediaServer = null;
    private MediaRenderer mediaRenderer = null;
    /**
     * Created in onCreate and changed only by the listener's synchronized add/remove methods; the
     * getter hands out this list itself.
     */
    private ArrayList<RendererControlHelper> MediaRenderList;
    private ArrayList<MediaServerBrowseHelper> MediaSourceList;

    /**
     * UPnP Server Start
     */
    public static void Start(Context context, ServiceConnection serviceConnection) {

        // Turns off all jUPnP logging, not just lower levels, so library errors are not logged
        // either.
        Logger.getLogger("org.jupnp").setLevel(Level.OFF);

        Log.d(TAG, "startService");
        if (context != null) {
            // Throws ClassCastException unless the context is a MainActivity.
            MainActivity = (MainActivity) context;
            Intent intent = new Intent(context, MediaService.class);
            // startService is called as well as bindService, so the service stays running after
            // clients unbind, until it is stopped.
            context.startService(intent);
            if (serviceConnection != null)
                context.bindService(intent, serviceConnection, Context.BIND_IMPORTANT);
        }
    }

    /**
     * UPnP Server Stop
     **/
    public static void Stop(Context context, ServiceConnection serviceConnection) {
        // Only unbinds; the started service keeps running.
        if (context != null && serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);

            } catch (Exception ex) {
                // Unbind failures, such as unbinding a connection that is not bound, are only
                // logged.
                Log.d(TAG, ex.getMessage());
            }
        }
    }

    /**
     * upnpService start and bind
     */
    private void startUpnpService() {
        Log.d(TAG, "startUpnpService");
        // Binding delivers onServiceConnected to upnpServiceConnection, so that field must be
        // assigned before this runs, as onCreate does.
        Intent intent = new Intent(this.getBaseContext(), MediaUpnpService.class);
        this.getBaseContext().startService(intent);
        this.getBaseContext().bindService(intent, upnpServiceConnection, BIND_IMPORTANT);
    }

    /**
     * upnpService stop and unbind
     */
    private void stopUpnpService() {
        Log.d(TAG, "stopUpnpService");
        try {
            // Unbind and stop share one try block, so if unbinding throws, stopService is skipped.
            this.getBaseContext().unbindService(upnpServiceConnection);
            this.getBaseContext().stopService(new Intent(this.getBaseContext(), MediaUpnpService.class));
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * 启动媒体渲染器
     */
    public void StartMediaRenderer() {
        // Reuses an existing renderer; a new one is built only after StopMediaRenderer has cleared
        // the field.
        if (mediaRenderer == null)
            mediaRenderer = new MediaRenderer();

        // Throws NullPointerException if called before the UPnP service has connected.
        upnpService.getRegistry().addDevice(mediaRenderer.GetDevice());
    }

    /**
     * 启动媒体服务器
     */
    public void StartMediaServer() {

        // storage permission
        if (!Application.getInstance().getPermissionHandler().requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PermissionHandler.PERMISSION_REQUEST_START_MEDIA_SERVER))
            return;

        if (mediaServer == null) {
            try {
                // If construction throws IllegalStateException, the method returns with
                // mediaServer still null, so a later call tries again.
                mediaServer = new MediaServer();
            } catch (IllegalStateException ex) {
                // Its HTTP server could not be opened, for instance as its port is in use.
                if (MainActivity != null)
                    MainActivity.showToastMessage(R.string.msg_server_start_failure);
                return;
            }
        }

        // Adds the server device to the registry, which also fires localDeviceAdded on the
        // listener.
        upnpService.getRegistry().addDevice(mediaServer.GetDevice());
    }

    /**
     * 停止媒体渲染器
     */
    public void StopMediaRenderer() {
        // Both stop methods do nothing when their device was never started.
        if (mediaRenderer != null) {
            // The device is removed from the registry before Release, so the listener drops it
            // from the lists while the device is still intact.
            upnpService.getRegistry().removeDevice(mediaRenderer.GetDevice());
            mediaRenderer.Release();
            // Clearing the field makes the next StartMediaRenderer build a fresh renderer.
            mediaRenderer = null;
        }
    }

    /**
     * 停止媒体服务器
     */
    public void StopMediaServer() {
        if (mediaServer != null) {
            upnpService.getRegistry().removeDevice(mediaServer.GetDevice());
            mediaServer.Release();
            mediaServer = null;
            // Asks the VM to collect the released server.
            System.gc();
        }
    }

    /**
     * 获取ControlPoint
     */
    public ControlPoint getControlPoint() {
        // Throws NullPointerException until the UPnP service has connected.
        return this.upnpService.getControlPoint();
    }

    /**
     * 获取本地媒体渲染器
     */
    public MediaRenderer getLocalMediaRenderer() {
        return this.mediaRenderer;
    }

    /**
     * 获取本地媒体服务器
     */
    public MediaServer getLocalMediaServer() {
        return this.mediaServer;
    }

    /**
     * 获取媒体渲染器列表
     */
    public ArrayList<RendererControlHelper> getMediaRenderList() {
        // Returns the live list, not a copy, so callers see the listener's later changes.
        return this.MediaRenderList;
    }

    /**
     * 获取媒体服务器列表
     */
    public ArrayList<MediaServerBrowseHelper> getMediaSourceList() {
        return this.MediaSourceList;
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // The local devices are stopped while upnpService is still bound, so removeDevice can
        // reach the registry. Only then is the stack service stopped and the application's
        // reference cleared.
        this.StopMediaServer();
        this.StopMediaRenderer();
        this.stopUpnpService();
        Application.getInstance().setMediaService(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Keeps the base Service restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Return the communication channel to the service.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return this.localBinder;
    }

    /**
     * Called when the device configuration changes while running the service.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        // The lists and listener must exist before startUpnpService, because the connection
        // callback uses them.
        this.MediaSourceList = new ArrayList<>();
        this.MediaRenderList = new ArrayList<>();
        this.registryListener = new DeviceRegistryListener();

        // upnp server connection callback
        this.upnpServiceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder service) {
                // Holding this reference is what makes the registry-dependent methods usable.
                upnpService = (AndroidUpnpService) service;
                upnpService.getRegistry().addListener(registryListener);

                // The AutoStart flags decide whether the local server and renderer are published
                // as soon as the stack connects.
                if (MediaServer.AutoStart) {
                    StartMediaServer();
                }

                if (MediaRenderer.AutoStart) {
                    StartMediaRenderer();
                }

                // Now add all devices to the list we already know about
                for (Device device : upnpService.getRegistry().getDevices())
                    registryListener.deviceAdded(device);

                // Starts an active network search; results arrive through the listener.
                refresh();
            }

            // Local devices are stopped before upnpService is cleared, because the stop methods
            // use its registry.
            public void onServiceDisconnected(ComponentName className) {
                StopMediaServer();
                StopMediaRenderer();
                upnpService = null;
            }
        };

        // start upnp service
        startUpnpService();

        super.onCreate();
    }

    /**
     * refresh devices
     */
    public void refresh() {
        // Does nothing until the UPnP service is connected.
        if (upnpService != null) {
            if (MainActivity != null)
                MainActivity.showToastMessage(R.string.msg_refresh_device_list);
            upnpService.getControlPoint().search();
        }
    }

    /**
     * ServiceBinder
     */
    public class ServiceBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    /**
     * DeviceRegistryListener - for get upnp local and remote device changed callback
     */
    public class DeviceRegistryListener extends DefaultRegistryListener {

        // An upnp device has been added to the network.
        @Override
        public void deviceAdded(Registry registry, Device device) {
            // The overrides that call super add no behaviour; only the local and remote add/remove
            // callbacks update the lists.
            super.deviceAdded(registry, device);
        }

        // An upnp device has been removed from the network.
        @Override
        public void deviceRemoved(Registry registry, Device device) {
            super.deviceRemoved(registry, device);
        }

        // Discovery of a remote device has started.
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            super.remoteDeviceDiscoveryStarted(registry, device);
        }

        // Discovery of a remote device failed.
        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
            super.remoteDeviceDiscoveryFailed(registry, device, ex);
        }

        // A local device has been added to the network.
        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            // Local devices go through the same filter, so this app's own renderer and server show
            // up in the lists.
            deviceAdded(device);
        }

        // A local device has been removed from the network.
        @Override
        public void localDeviceRemoved(Registry registry, final LocalDevice device) {
            // Exceptions from removal are printed instead of propagating into the registry's
            // callback.
            try {
                deviceRemoved(device);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A remote device has been discovered completely.
        @Override
        public void remoteDeviceAdded(final Registry registry, final RemoteDevice device) {
            deviceAdded(device);
        }

        // A remote device has been removed from the network.
        @Override
        public void remoteDeviceRemoved(final Registry registry, final RemoteDevice device) {
            try {
                deviceRemoved(device);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Called after the registry has been shut down.
        @Override
        public void afterShutdown() {
            super.afterShutdown();
        }

        // A shutdown is executed, directly prior to shutdown of background threads.
        @Override
        public void beforeShutdown(Registry registry) {
            super.beforeShutdown(registry);
        }

        // 将带有渲染器或媒体源服务的设备加入对应列表
        public synchronized void deviceAdded(final Device device) {
            // A device with both AVTransport and ContentDirectory is added to both lists.
            if (device != null) {
                if (ContainMediaRendererService(device)) {
                    // Duplicates are detected by UDN, so the same device reported twice yields one
                    // entry.
                    if (!InMediaRendererList(device)) {
                        // The helper is built with the control point current at discovery time.
                        MediaRenderList.add(new RendererControlHelper(getControlPoint(), device));
                        if (MainActivity != null) {
                            // The fragment refresh is posted to the UI thread, because registry
                            // callbacks arrive on other threads.
                            MainActivity.runOnUiThread(() -> RendererControlFragment.getInstance(MediaService.this).refresh());
                            // The toast text is the discovery string followed by the device's
                            // friendly name.
                            MainActivity.showToastMessage(MainActivity.getString(R.string.msg_renderer_discovered) + device.getDetails().getFriendlyName());
                        }
                    }
                }

                if (ContainMediaSourceService(device)) {
                    if (!InMediaSourceList(device)) {
                        MediaSourceList.add(new MediaServerBrowseHelper(getControlPoint(), device));
                        if (MainActivity != null) {
                            MainActivity.runOnUiThread(() -> MediaBrowseFragment.getInstance(MediaService.this).refresh());
                            MainActivity.showToastMessage(MainActivity.getString(R.string.msg_server_discovered) + device.getDetails().getFriendlyName());
                        }
                    }
                }
            }
        }

        public synchronized void deviceRemoved(final Device device) {
            // Lookup here matches with Device.equals, whereas adding compares UDNs.
            MediaServerBrowseHelper browseHelper = GetMediaSourceFromDevice(device);
            if (browseHelper != null) {
                // Removing from both lists lets one device carrying both services leave both
                // lists.
                MediaSourceList.remove(browseHelper);
                if (MainActivity != null) {
                    MainActivity.runOnUiThread(() -> MediaBrowseFragment.getInstance(MediaService.this).refresh());
                    MainActivity.showToastMessage(MainActivity.getString(R.string.msg_server_removed) + device.getDetails().getFriendlyName());
                }
            }

            RendererControlHelper controlHelper = GetControllerFromDevice(device);
            if (controlHelper != null) {
                MediaRenderList.remove(controlHelper);
                if (MainActivity != null) {
                    MainActivity.runOnUiThread(() -> RendererControlFragment.getInstance(MediaService.this).refresh());
                    MainActivity.showToastMessage(MainActivity.getString(R.string.msg_renderer_removed) + device.getDetails().getFriendlyName());
                }
            }
        }

        public boolean ContainMediaRendererService(Device device) {
            if (device != null) {
                // Returns true when the device offers a service with id upnp-org:AVTransport, and
                // false for a null device.
                org.jupnp.model.meta.Service av = device.findService(new ServiceId("upnp-org", "AVTransport"));
                return (av != null);
            }
            return false;
        }

        public boolean ContainMediaSourceService(Device device) {
            if (device != null) {
                // Same test, for the upnp-org:ContentDirectory service id.
                org.jupnp.model.meta.Service av = device.findService(new ServiceId("upnp-org", "ContentDirectory"));
                return (av != null);
            }

            return false;
        }

        /**
         * Linear scan that returns the first renderer helper whose device equals the argument, or
         * null if none does.
         */
        public RendererControlHelper GetControllerFromDevice(Device device) {
            for (int i = 0; i < MediaRenderList.size(); i++) {
                if (MediaRenderList.get(i).GetDevice().equals(device))
                    return MediaRenderList.get(i);
            }
            return null;
        }

        /**
         * Same scan over the source list.
         */
        public MediaServerBrowseHelper GetMediaSourceFromDevice(Device device) {
            for (int i = 0; i < MediaSourceList.size(); i++) {
                if (MediaSourceList.get(i).GetDevice().equals(device))
                    return MediaSourceList.get(i);
            }
            return null;
        }

        /**
         * Compares UDNs, so a new Device object for an already listed UDN counts as present; a
         * null device gives false.
         */
        public boolean InMediaSourceList(Device device) {
            if (device != null) {
                Iterator<MediaServerBrowseHelper> iterator = MediaSourceList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().GetDevice().getIdentity().getUdn().equals(device.getIdentity().getUdn()))
                        return true;
                }
            }
            return false;
        }

        /**
         * Same UDN check over the renderer list.
         */
        public boolean InMediaRendererList(Device device) {
            if (device != null) {
                Iterator<RendererControlHelper> iterator = MediaRenderList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().GetDevice().getIdentity().getUdn().equals(device.getIdentity().getUdn()))
                        return true;
                }
            }
            return false;
        }
    }

}

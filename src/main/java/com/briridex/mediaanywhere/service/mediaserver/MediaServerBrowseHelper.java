/*
 * Wraps one remote UPnP device so its ContentDirectory can be browsed through a jupnp control
 * point, and supplies the device's name and icon through DeviceInfoInterface. Browse finds the
 * service by id, runs a one-level Browse action on the control point, and converts the returned
 * containers and items into ContentDirectoryItem entries for the caller's BrowseResponseHandler.
 * The device is fixed at construction and every method reads it.
 */
package com.briridex.mediaanywhere.service.mediaserver;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.briridex.mediaanywhere.service.DeviceInfoInterface;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceId;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class MediaServerBrowseHelper implements DeviceInfoInterface {

    /**
     * Media Server - Specific Service Definitions.
     */
    public static final String ServiceId = "ContentDirectory";
    /**
     * Together with ServiceId this forms the service id urn:upnp-org:serviceId:ContentDirectory,
     * which Browse looks up on the device.
     */
    public static final String ServiceUrn = "upnp-org";

    /**
     * Id of the top container of a ContentDirectory; listings of it get no back entry.
     */
    public static final String RootContainerId = "0";


    private static final Logger log = Logger.getLogger(MediaServerBrowseHelper.class.getName());

    private ControlPoint				controlPoint = null;
    private Device						device = null;

    /**
     * Only device is checked; controlPoint is stored as given and used by every Browse call.
     */
    public MediaServerBrowseHelper(ControlPoint controlPoint, Device device)
    {



        if(device == null)
            throw new IllegalArgumentException("Parameter device cannot be null.");
        this.controlPoint = controlPoint;
        this.device = device;
    }
    /**
     * Results reach the caller through ResponseHandler, and are returned as well: the browse runs
     * to its end first, and the list is empty when none came. If the device has no ContentDirectory
     * service, neither handler method is called. ContainerId is captured by the callback below, so
     * it must not be reassigned in this method.
     */
    public ArrayList<ContentDirectoryItem>  Browse(String ContainerId, final BrowseResponseHandler ResponseHandler)
    {

        log.warning("Browse: " + ContainerId);
        Service service = device.findService(new ServiceId(ServiceUrn, ServiceId));


        final ArrayList<ContentDirectoryItem> ret = new ArrayList<ContentDirectoryItem>();



        if(service != null)
        {
            // DIRECT_CHILDREN returns one level only, so each deeper folder needs its own Browse
            // call with that container's id.
            new Browse(service, ContainerId,
                    BrowseFlag.DIRECT_CHILDREN) {
                @Override
                public void updateStatus(Status status) {
                    log.info("Browse updateStatus " + status + " " + ContainerId);

                }

                // The handler receives only the default message; ret stays empty and is still
                // returned.
                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse operation,
                                    String defaultMsg) {
                    log.warning("Browse failure " + ContainerId + ": " + operation + " - " + defaultMsg);
                    if(ResponseHandler != null)
                    {
                        ResponseHandler.Failed(defaultMsg);
                    }
                }

                @Override
                public void received(ActionInvocation actionInvocation, DIDLContent didl) {

                    log.info("Browse received " + ContainerId);

                    // Non-root listings start with an entry leading back to the parent
                    if(!ContainerId.equals(RootContainerId))
                    {
                        ret.add( new ContentDirectoryItem() );
                    }
                    // Containers are added before items, whatever their order in the response.
                    // Example: browsing container 7, which holds 2 folders and 3 files, gives 6
                    // entries: the back entry, the 2 folders, then the 3 files.
                    for (final Container c : didl.getContainers()) {
                        ret.add( new ContentDirectoryItem(c ) );
                    }
                    for (final Item i : didl.getItems()) {
                        ret.add( new ContentDirectoryItem(i ));
                    }

                    // The handler receives the same list object that Browse returns, not a copy.
                    if(ResponseHandler != null)
                    {
                        ResponseHandler.Successful(ret);
                    }
		        }

            }.setControlPoint(controlPoint).run();

        }

        return  ret;

    }



    public interface BrowseResponseHandler {
        public void	Successful(ArrayList<ContentDirectoryItem> items);
        public void Failed(String errorMsg);
    }

    public Device GetDevice()
    {
        return device;
    }

    @Override
    public Drawable GetDeviceIcon(Context context) {
        return com.briridex.mediaanywhere.Utility.GetDeviceIcon(context, device);
    }


    @Override
    public String GetDeviceName(){
        return device.getDetails().getFriendlyName();
    }

    /**
     * Gives the same text as GetDeviceName.
     */
    @Override
    public String toString()
    {
        return device.getDetails().getFriendlyName();
    }

}

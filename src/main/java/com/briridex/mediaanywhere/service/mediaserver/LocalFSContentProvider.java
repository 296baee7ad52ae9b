/*
 * Builds the browse tree from the local paths in MediaServer.SharedItems. GetContents turns each
 * existing folder into a container filled recursively by RefreshShareFolder and each existing file
 * into one item, all parented to the content service's root container; missing paths are skipped.
 */
package com.briridex.mediaanywhere.service.mediaserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

public class LocalFSContentProvider extends AbstractContentProvider
{


    public LocalFSContentProvider(ContentManagementService service)
    {
        super(service);
    }


    @Override
    public List<DIDLObject> GetContents()
    {
        List<DIDLObject> objects = new ArrayList<DIDLObject>();

        for(String path : MediaServer.SharedItems )
        {
            File folder = new File(path);

            if (folder.exists()) {
                if (folder.isDirectory()) {
                    Container c = RefreshShareFolder(path, contentService.GetRootContainer().getId());
                    if(c != null)
                        objects.add(c);
                } else {
                    objects.add(contentService.CreateItem(folder.getName(), contentService.GetRootContainer().getId(), "", "", "", folder));
                }
            }
        }


        return objects;
    }

    @Override
    public boolean IsEnabled()
    {
        // Enabled only while at least one path is shared.
        return ( MediaServer.SharedItems != null && MediaServer.SharedItems.size() > 0 );
    }



    /**
     * Returns null for a missing path. Example: folder a holding folder b and file c.mp3 gives
     * container a with child container b, item c.mp3 and child count 2.
     */
    public Container RefreshShareFolder(String folder, String parentId)
    {
        File item = new File(folder);

        if (item.exists())
        {
            String name = item.getName();

            Container container = contentService.CreateContainer(name, parentId, true, false, ContentManagementService.ContainerClass);

            // listFiles gives null when the path cannot be listed; then, as for an empty folder,
            // no children are added and no child count is set here.
            File[] items = item.listFiles();

            if(items != null && items.length > 0)
            {
                for(File file : items)
                {
                    if (file.isDirectory()) {
                        // An exception inside one subfolder drops only that subfolder; its
                        // siblings are still added.
                        try {
                            Container c = RefreshShareFolder(file.getAbsolutePath(), container.getId());
                            if(c != null)
                                container.addContainer(c);

                        } catch (Exception e2) {
                        }
                    } else if (file.isFile()) {

                        container.addItem( contentService.CreateItem(file.getName(), container.getId(), "", "", "", file) );

                    }
                }


                container.setChildCount(container.getContainers().size() + container.getItems().size());
            }

            return container;
        }

        return null;
    }

}

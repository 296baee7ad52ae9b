/*
 * Builds browsable trees of the device's images, music and videos from Android's MediaStore for
 * the content manager. GetContents runs one query for each media kind that a MediaServer share
 * flag enables, and returns one base container per kind; RefreshContents then adds these under the
 * root. Within each query, rows are grouped into one sub-container per parent directory, and each
 * row becomes an item created through the shared ContentManagementService. Object ids therefore
 * follow the order in which objects are created.
 */
package com.briridex.mediaanywhere.service.mediaserver;

import android.database.Cursor;

import com.briridex.mediaanywhere.Application;
import com.briridex.mediaanywhere.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

public class AndroidMediaContentProvider extends AbstractContentProvider {
	
	public AndroidMediaContentProvider(ContentManagementService service) {
		super(service);
	}

	/**
	 * The order of these checks sets both the order of the returned containers and their ids: with
	 * all three flags on, pictures are created first, so after the root (id 0) the pictures base
	 * takes id 1. The root id is read from the content manager, so this must run only after
	 * RefreshContents has created the root.
	 */
	@Override
	public List<DIDLObject> GetContents() {
		List<DIDLObject> result = new ArrayList<DIDLObject>();
		
		if (MediaServer.ShareAllImages){
			result.add(RefreshImageContent(contentService.GetRootContainer().getId()));
		}
		
		if (MediaServer.ShareAllMusic){
			result.add(RefreshAudioContent(contentService.GetRootContainer().getId()));
		}

		if (MediaServer.ShareAllVideo){
			result.add(RefreshVideoContent(contentService.GetRootContainer().getId()));
		}
			
		return result;
	}
	
    /**
     * Enabled when any of the three share flags is on; the ProviderEnabled field from the base
     * class is not consulted.
     */
    @Override
	public boolean IsEnabled() {
		return (MediaServer.ShareAllImages || MediaServer.ShareAllMusic || MediaServer.ShareAllVideo);
	}

	/**
	 * Music is queried sorted by title key, so tracks are added to each folder in that order; a
	 * folder container is created the first time one of its tracks is seen.
	 */
	public Container RefreshAudioContent(String parentId) {
		// Maps a parent directory path to its container, so each folder is created once per
		// refresh.
		LinkedHashMap<String,Container> containers = new LinkedHashMap<String, Container>();
		  
		// The base container is created before any row, so it gets the lowest id in this subtree;
		// it is not added to the parent here, because the caller does that.
		Container baseContainer=this.contentService.CreateContainer("[Music]", parentId, true, false, ContentManagementService.ContainerClass);
		
		final String[] columns = { android.provider.MediaStore.Audio.Media.TITLE,
                android.provider.MediaStore.Audio.Media.DISPLAY_NAME,
                android.provider.MediaStore.Audio.Media.DATA,
                android.provider.MediaStore.Audio.Media.ALBUM,
                android.provider.MediaStore.Audio.Media.ARTIST,
                android.provider.MediaStore.Audio.Media.DURATION};
		Cursor cursor=Application.getInstance().getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,columns,null,null,android.provider.MediaStore.Audio.Media.TITLE_KEY);
		
		// A null cursor or an empty result skips the loop and leaves the base container with no
		// children.
		if (cursor!=null && cursor.moveToFirst()){
			do {
				String title=cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
				String filename = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
				String album=cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));
				String artist=cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
				long duration = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION));
				  
				// The duration in milliseconds is turned into text by TimeUtils, and that text
				// becomes the duration on the item's resource.
				String dur = TimeUtils.millisToLongDHMS(duration);
				
				File file=new File(filename);
				// The full parent path is both the key and the title. For example,
				// /storage/music/a.mp3 and /storage/music/b.mp3 both land in a container titled
				// /storage/music; the first row creates it and the second reuses it.
				String containerName=file.getParent();
				
				Container c=containers.get(containerName);
				if (c==null){
					c=this.contentService.CreateContainer(containerName, baseContainer.getId(), true, false, ContentManagementService.ContainerClass);
					containers.put(containerName,c);
					baseContainer.addContainer(c);
				} 
				// CreateItem picks the item kind from the file name's extension, not from which
				// query found the row, and it registers the file so it can be served by index.
				c.addItem(this.contentService.CreateItem(title, c.getId(), album, artist, dur, file));
				 
			} while (cursor.moveToNext());
		}
		// Closed once all rows have been read.
		if (cursor !=null){
			cursor.close();
		}
		
		return baseContainer;
	}
	
	/**
	 * Uses the same per-folder grouping as music, but no sort order is passed to the query and no
	 * duration is read.
	 */
	public Container RefreshImageContent(String parentId){
		Container baseContainer=this.contentService.CreateContainer("[Pictures]", parentId, true, false, ContentManagementService.ContainerClass);
		
		LinkedHashMap<String,Container> containers = new LinkedHashMap<String, Container>();

		final String[] columns = { android.provider.MediaStore.Images.Media.TITLE,
                android.provider.MediaStore.Images.Media.DISPLAY_NAME,
                android.provider.MediaStore.Images.Media.DATA, 
                android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		Cursor cursor=android.provider.MediaStore.Images.Media.query(Application.getInstance().getContentResolver(), android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns);
		
		if (cursor!=null && cursor.moveToFirst()){
			do {
				String title=cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Images.Media.TITLE));
				String filename=cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Images.Media.DATA));
				String album=cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				  
				File imageFile=new File(filename);
				  
				String containerName=imageFile.getParent();
				
				Container c=containers.get(containerName);
				if (c==null){
					c=this.contentService.CreateContainer(containerName, baseContainer.getId(), true, false, ContentManagementService.ContainerClass);
					containers.put(containerName,c);
					baseContainer.addContainer(c);
				} 

				// The bucket name is passed as the album, with empty artist and duration; when
				// CreateItem classes the file as an image, the resulting Photo uses the folder
				// path rather than these values.
				c.addItem(this.contentService.CreateItem(title, c.getId(), album, "", "", imageFile));
			} while (cursor.moveToNext());
		}
		if (cursor !=null){
			cursor.close();
		}

		return baseContainer;
	}
	
	/**
	 * Videos follow the music pattern: grouped by parent directory, with title, album, artist and
	 * formatted duration for each item.
	 */
	public Container RefreshVideoContent(String parentId){
		  
		  
		Container baseContainer=this.contentService.CreateContainer("[Videos]", parentId, true, false,ContentManagementService.ContainerClass);

		LinkedHashMap<String,Container> containers = new LinkedHashMap<String, Container>();		  

		final String[] columns = { android.provider.MediaStore.Video.Media.TITLE,
		        android.provider.MediaStore.Video.Media.DISPLAY_NAME,
		        android.provider.MediaStore.Video.Media.DATA,
		        android.provider.MediaStore.Video.Media.ALBUM,
		        android.provider.MediaStore.Video.Media.ARTIST,
		        android.provider.MediaStore.Video.Media.DURATION};
		
		Cursor cursor=android.provider.MediaStore.Video.query(Application.getInstance().getContentResolver(), android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns);

		if (cursor!=null && cursor.moveToFirst()){
			do {
				String title=cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.TITLE));
				String filename=cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DATA));
				String album=cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.ALBUM));
				String artist=cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.ARTIST));
				long duration = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DURATION));

				String dur = TimeUtils.millisToLongDHMS(duration);

				File file=new File(filename);
				String containerName=file.getParent();

				Container c=containers.get(containerName);
				if (c==null){
					c=this.contentService.CreateContainer(containerName, baseContainer.getId(), true, false,ContentManagementService.ContainerClass);
					containers.put(containerName,c);
					baseContainer.addContainer(c);
				}
				c.addItem(this.contentService.CreateItem(title, c.getId(), album, artist, dur, file));
				
			} while (cursor.moveToNext());
		}
		if (cursor !=null){
			cursor.close();
		}

		return baseContainer;
	}
}

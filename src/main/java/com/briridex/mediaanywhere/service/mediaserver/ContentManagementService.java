/*
 * Owns the flat list of every DIDL object and the list of served files, and builds the container
 * tree from its content providers. Ids are positions: each Create method takes the current list
 * size as the new object's id before appending, so GetContent(Integer.parseInt(id)) finds it
 * again. File items embed their FileRepository index in a URL that GetMediaFile resolves.
 * RefreshContents clears both lists, creates the root first so it gets id 0, then lets each
 * enabled provider append its objects.
 */
package com.briridex.mediaanywhere.service.mediaserver;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;

public class ContentManagementService {
	
	/**
	 * Providers are asked in list order during a refresh, so the Android media trees come before
	 * local file system content.
	 */
	private List<ContentProvider> Providers = null; 
	private String HttpServerIp;
	private int	HttpServerPort;
	
	private List<DIDLObject> ContentObjects = null;
	/**
	 * The file at index n is the one served for URLs of the form /file/n/name.
	 */
	private List<File> FileRepository = null;
	private Container RootContainer = null;

	public static final String RootContainerId = "0";
	public static final String ContainerClass = "object.container";
	
	public ContentManagementService(String httpServerIp, int httpServerPort){
		HttpServerIp = httpServerIp;
		HttpServerPort= httpServerPort;

		ContentObjects = new ArrayList<DIDLObject>();
		FileRepository = new ArrayList<File>();
		
		// Add Content Providers
		Providers = new ArrayList<ContentProvider>();
		Providers.add(new AndroidMediaContentProvider(this));
		Providers.add(new LocalFSContentProvider(this));
	}
	
	public Container CreateContainer(String Title, String ParentID, 
			Boolean restricted, Boolean searchable, String contentClass){

		Container container = null;
		
		// The id equals the list size before the add; for example, the third object created gets
		// id 2.
		String ContainerId = Integer.toString(ContentObjects.size());
		container = new Container();
		container.setId(ContainerId);
		container.setTitle(Title);
		container.setParentID(ParentID);
		container.setRestricted(restricted);
		container.setSearchable(searchable);
		container.setClazz(new DIDLObject.Class(contentClass));
		container.setWriteStatus(WriteStatus.NOT_WRITABLE);
		
		ContentObjects.add(container);
		
		return container;
	}
	
	public Item CreateItem(String Title, String ParentID, String extension, String uri){
		
		Item item = null;

		MimeTypeInfo mti = Utility.ExtensionToMimeType(extension);
		MimeType mt = new MimeType(mti.GetMimeType(), mti.GetSubType()); 

		if (!uri.toLowerCase().startsWith("http://") && !uri.toLowerCase().startsWith("rtsp://")){
			StringBuffer localPath = new StringBuffer();
			localPath.append("http://").append(HttpServerIp).append(":").append(HttpServerPort).append("/").append(uri);
			uri=localPath.toString();
		}
		Res res = new Res(mt, (long)0, uri);

		String ItemId = Integer.toString(ContentObjects.size());
		item=new VideoItem(ItemId, ParentID, Title, "Example Creator", res);
		item.setRestricted(false);
		item.setWriteStatus(WriteStatus.NOT_WRITABLE);

		ContentObjects.add(item);

		return item;
	}
	
	public Item CreateItem(String Title, String ParentID, String Album, 
			String Artist, String Duration, File File){
		
		Item item = null;

		String 	path = File.getParent();		
		String fileName = File.getName();
		
		String extension="";
		// The extension is the text after the last dot, but only if that dot is not the first
		// character: song.mp3 gives mp3, while .nomedia gives an empty extension.
		int i = fileName.lastIndexOf('.');
		
		if (i > 0) {
			extension = fileName.substring(i + 1);
		}
		
		MimeTypeInfo mti = Utility.ExtensionToMimeType(extension);
		MimeType mt = new MimeType(mti.GetMimeType(), mti.GetSubType()); 

		// The index is taken before the add, so it matches the file's position for GetMediaFile.
		int fileId = this.FileRepository.size();
		this.FileRepository.add(File);
		
		StringBuffer localPath = new StringBuffer();
		
		localPath.append("http://").append(HttpServerIp).append(":")
				.append(HttpServerPort).append("/file/").append(Integer.toString(fileId)).append("/");
		  
		try{
			// The name is form-encoded, so a space becomes +: my song.mp3 gives my+song.mp3.
			localPath.append(URLEncoder.encode(fileName, "UTF-8"));
		}catch (Exception ex){
			ex.printStackTrace();
		}
				
		String ItemId = Integer.toString(ContentObjects.size());
		// The MIME main type picks the item kind; audio and video resources also carry the
		// duration text, while images and others do not.
		if (mti.GetMimeType().equalsIgnoreCase("audio")){
			Res res = new Res(mt, File.length(), Duration , (long) 0, localPath.toString());		
			item = new MusicTrack(ItemId, ParentID, Title,
					"Example Creator", Album, Artist, res);
		} else if (mti.GetMimeType().equalsIgnoreCase("video")){
			Res res = new Res(mt, File.length(), Duration , (long) 0, localPath.toString());
			item=new VideoItem(ItemId, ParentID, Title, "Example Creator", res);
		} else if (mti.GetMimeType().equalsIgnoreCase("image")){
			Res res = new Res(mt, File.length(), localPath.toString());
			item = new Photo(ItemId, ParentID, Title, "Example Creator", path, res);
		} else {
			Res res = new Res(mt, File.length(), localPath.toString());
			item = new Item();
			item.setId(ItemId)
				.setParentID(ParentID)
				.setTitle(Title)
				.setClazz(new DIDLObject.Class(mti.GetMediaClass()))
				.setRestricted(true);
			
			item.addResource(res);
		}
		
		// Applies to every branch, so the generic item's restricted value of true is overwritten
		// with false.
		item.setRestricted(false);
		item.setWriteStatus(WriteStatus.NOT_WRITABLE);

		this.ContentObjects.add(item);
		return item;
	}
	
	/**
	 * Ids are only meaningful since the last refresh; an index past the end throws
	 * IndexOutOfBoundsException.
	 */
	public DIDLObject GetContent(int ObjectId){
		return this.ContentObjects.get(ObjectId);
	}
	
	public File GetMediaFile(int FileIndex){
		return this.FileRepository.get(FileIndex);
	}
	
	public Container GetRootContainer(){
		return this.RootContainer;
	}
	
	public void RefreshContents(){
		// Clearing both lists restarts id and file numbering, so ids handed out before a refresh
		// may point to different objects afterwards.
		this.ContentObjects.clear();
		this.FileRepository.clear();

		// Create new root container
		this.RootContainer = this.CreateContainer("Root", "-1", true, true, ContentManagementService.ContainerClass);
		
		// Aggregate contents from all available providers
		for (ContentProvider c : Providers){
			if (c.IsEnabled()){
				Iterable<DIDLObject> didlObjects = c.GetContents();
				// Null results, such as the AbstractContentProvider default, are skipped.
				if (didlObjects != null ){
					for (DIDLObject o : didlObjects){
						if (o instanceof Container){
							this.RootContainer.addContainer((Container)o);						
						} else if (o instanceof Item){
							this.RootContainer.addItem((Item)o);
						}
					}					
				}
			}
		}
		
		// The child count is set here only for the root.
		this.RootContainer.setChildCount(this.RootContainer.getContainers().size() + this.RootContainer.getItems().size());
	}
}

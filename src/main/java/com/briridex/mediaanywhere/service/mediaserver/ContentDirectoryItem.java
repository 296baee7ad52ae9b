/*
 * Wraps one DIDL object for display, or, through the no-argument constructor, stands for a
 * navigate-back entry that carries no object.
 */
package com.briridex.mediaanywhere.service.mediaserver;

import java.util.List;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;

public class ContentDirectoryItem {
	private DIDLObject MediaItem = null;
	private Boolean DummyNavigateBackItem = false;
	
	/**
	 * The wrapped object stays null here, so only IsDummyNavigateBackItem is usable; the other
	 * accessors would throw NullPointerException.
	 */
	public ContentDirectoryItem(){
		DummyNavigateBackItem = true;
	}
	
	public ContentDirectoryItem(DIDLObject item) {
		MediaItem = item;
	}
	
	/**
	 * The cast throws ClassCastException when the wrapped object is a container; check IsContainer
	 * first.
	 */
	public Item GetItem(){
		return (Item)MediaItem;
	}
	
	/**
	 * Returns the value of the first resource, or null when the object has none.
	 */
	public String GetURI() {
		List<Res> res = MediaItem.getResources();
		if (res.size() > 0) {
			return res.get(0).getValue();
		} else {
			return null;
		}
	}
	
	/**
	 * Decides by class prefix, so object.container.album also counts as a container.
	 */
	public Boolean IsContainer(){
		return this.getClazz().startsWith("object.container");
	}
	
	public Boolean IsDummyNavigateBackItem(){
		return DummyNavigateBackItem;
	}
	
	public String getClazz() {
		return MediaItem.getClazz().getValue();
	}
	public String getId() {
		return MediaItem.getId();
	}
	public String getParentID() {
		return MediaItem.getParentID();
	}
	public String getTitle() {
		return MediaItem.getTitle();
	}
	
}

/*
 * Source of DIDL objects for the content manager: an enabled check, then the contents to add.
 */
package com.briridex.mediaanywhere.service.mediaserver;

import java.util.List;

import org.jupnp.support.model.DIDLObject;

public interface ContentProvider {
	public void Init();
	public boolean IsEnabled();
	public List<DIDLObject> GetContents();
}

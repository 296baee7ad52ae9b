/*
 * Base content provider that keeps the owning ContentManagementService. By default it is disabled,
 * Init does nothing, and GetContents returns null, which RefreshContents skips.
 */
package com.briridex.mediaanywhere.service.mediaserver;

import java.util.List;

import org.jupnp.support.model.DIDLObject;

public abstract class AbstractContentProvider implements ContentProvider {
	protected ContentManagementService contentService = null;
	
	protected boolean ProviderEnabled = false;
	
	public AbstractContentProvider(ContentManagementService service) {
		contentService = service;
	}

	@Override
	public void Init() {}
	
	@Override
	public boolean IsEnabled() {
		return ProviderEnabled;
	}

	@Override
	public List<DIDLObject> GetContents() {
		return null;
	}
}

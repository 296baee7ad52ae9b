/*
 * Answers UPnP ContentDirectory Browse and Search requests from the tree held by a
 * ContentManagementService, which it creates and fills at construction. Object ids are decimal
 * indexes into the manager's object list, so each request parses the id and fetches the object by
 * position. Any failure, such as a non-numeric id, an id out of range, or asking for the children
 * of an item, surfaces as a CANNOT_PROCESS ContentDirectoryException.
 */
package com.briridex.mediaanywhere.service.mediaserver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class ContentDirectoryServiceHandler extends AbstractContentDirectoryService {

	private static final Logger log = Logger.getLogger(ContentDirectoryServiceHandler.class.getName());
	
	public static final String RootContainerId = "0";
	public static final String ContainerClass = "object.container";

	/**
	 * Only upnp:class is advertised for searching and sorting, which matches the single
	 * derivedfrom form that search understands.
	 */
	private static final List<String> searchCapabilities = new ArrayList<String>();
	private static final List<String> sortCapabilities = new ArrayList<String>();

	static {
		searchCapabilities.add("upnp:class");

		sortCapabilities.add("upnp:class");
	}

	private ContentManagementService contentManager = null;

	public ContentDirectoryServiceHandler(String httpServerIp, int HttpServerPort) {
		super(searchCapabilities, sortCapabilities);
		contentManager = new ContentManagementService(httpServerIp, HttpServerPort);
		// Contents are built here, so the tree exists before the first request is served.
		contentManager.RefreshContents();
	}

	/**
	 * Walks containers depth first, sub-containers before items, and adds only items whose class
	 * starts with the wanted prefix, ignoring case; containers themselves are never added.
	 */
	private void SearchContent(DIDLContent didl, DIDLObject item, String classNameToFind) {
		if (item instanceof Container) {
			Container container = (Container) item;
			
			for (Container c : container.getContainers()) {
				SearchContent(didl, c, classNameToFind);
			}
			
			for (Item i : container.getItems()) {
				SearchContent(didl, i, classNameToFind);
			}
		} else {
			String clazz= item.getClazz().getValue().toLowerCase();
			if (clazz.startsWith(classNameToFind.toLowerCase())) {
				didl.addItem((Item) item);
			}
		}
	}
	
	public ContentManagementService GetContentManager(){
		return this.contentManager;
	}
	
	@Override
	public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter,
			long firstResult, long maxResults, SortCriterion[] orderBy)
			throws ContentDirectoryException {

		try {
			log.info("Browse Server: "+objectID);

			DIDLContent didl = new DIDLContent();

			int objId=Integer.parseInt(objectID);
			// -1 is the root's parent id, so it yields an empty result instead of an index lookup.
			if (objId!=-1){
				if (browseFlag == BrowseFlag.DIRECT_CHILDREN) {
					// The cast throws for an item id, and that turns into CANNOT_PROCESS below.
					Container container = (Container) this.contentManager.GetContent(objId);
					
					didl.setContainers(container.getContainers());
					didl.setItems(container.getItems());
					
				} else if (browseFlag == BrowseFlag.METADATA) {
					DIDLObject item = this.contentManager.GetContent(objId);
			
					if (item instanceof Container) {
						Container c = (Container) item;
						didl.addContainer(c);
					} else {
						Item i = (Item) item;
						didl.addItem(i);
					}
				}
			}
			// Every child is returned, so this count serves as both the number returned and the
			// total matches; the paging, filter and sort arguments are not applied.
			int count=didl.getContainers().size()+didl.getItems().size();
			
			log.info("Browse Server: "+objectID+" - " + Integer.toString(count));

			return new BrowseResult(new DIDLParser().generate(didl), count, count);
		} catch (Exception ex) {
			log.warning("Browse Server: exception - " + ex.toString());
			throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
		}
	}

	@Override
	public BrowseResult search(String objectID, String searchCriteria,
			String filter, long firstResult, long maxResults,
			SortCriterion[] orderBy) throws ContentDirectoryException {

		log.info("SearchContent: "+searchCriteria);

		try {
			DIDLContent didl = new DIDLContent();

			int objId=Integer.parseInt(objectID);
			if (objId!=-1){
				// The search starts at the requested object, so an item id checks only that item.
				DIDLObject item = contentManager.GetContent(objId);
	
				// Only the first derivedfrom clause counts; for example, upnp:class derivedfrom
				// "object.item.audioItem" captures object.item.audioItem. Criteria without such a
				// clause give an empty result.
				Pattern p = Pattern.compile("upnp:class derivedfrom \"(.*?)\"");
				Matcher m = p.matcher(searchCriteria);
	
				if (m.find()) {
					SearchContent(didl, item, m.group(1));
				}
			}
			
			int count=didl.getContainers().size()+didl.getItems().size();

			return new BrowseResult(new DIDLParser().generate(didl), count, count);
		} catch (Exception ex) {
			throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
		}
	}
}

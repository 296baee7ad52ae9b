/*
 * Holds one MIME type as separate type and subtype strings, such as audio and mpeg, together with
 * its UPnP class; the values cannot change after construction.
 */
package com.briridex.mediaanywhere.service.mediaserver;

public class MimeTypeInfo {

	private String MimeType = "application";
	
	private String SubType = "octet-stream";
	
	private String MediaClass = "object.item";
	
	/**
	 * The field defaults are always replaced here.
	 */
	public MimeTypeInfo(String type, String subtype, String mediaClass)
	{
		MimeType = type;
		SubType = subtype;
		MediaClass = mediaClass;
	}
	
	public String	GetMediaClass()
	{
		return MediaClass;
	}
	
	public String 	GetMimeType()
	{
		return MimeType;
	}
	
	public String	GetSubType()
	{
		return SubType;
	}
}

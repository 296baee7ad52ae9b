package com.briridex.mediaanywhere.service.mediaserver;

public class MimeTypeInfo {

	private String MimeType = "application";
	
	private String SubType = "octet-stream";
	
	private String MediaClass = "object.item";
	
	/**
	 * The third argument is stored as the UPnP media class, not a MIME type. The field defaults
	 * are always replaced here.
	 */
	public MimeTypeInfo(String type, String subtype, String mimetype)
	{
		MimeType = type;
		SubType = subtype;
		MediaClass = mimetype;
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

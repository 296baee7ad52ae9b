/*
 * Maps a file extension to a MIME type and a UPnP class. ExtensionToMimeType compares the
 * extension, ignoring case, against a fixed chain of names and returns a new MimeTypeInfo for the
 * first match. When nothing matches, it returns application/octet-stream with the plain
 * object.item class.
 */
package com.briridex.mediaanywhere.service.mediaserver;

/**
 * Holds only the static lookup and keeps no state between calls.
 */
public class Utility
{

    /**
     * The extension is given without the dot, e.g. mp3 or JPG, and must not be null, since the
     * first comparison calls a method on it. An empty string matches nothing and falls to the
     * default. Several extensions share one result: jpeg, pjpeg, jpg and jpe all give image/jpeg
     * with object.item.imageItem, and m1v, m2v and mpeg all give video/mpeg.
     */
    public static MimeTypeInfo ExtensionToMimeType(String extension) {


        // Each test is an exact match, so order matters only if a name were listed twice, where
        // just the first would be reached. Example: MP3 gives audio/mpeg with
        // object.item.audioItem.musicTrack, while flac matches nothing and gives
        // application/octet-stream with object.item. m3u is the only extension given a container
        // class, object.container.playlistContainer.
        if (extension.equalsIgnoreCase("mp3"))
            return new MimeTypeInfo("audio", "mpeg", "object.item.audioItem.musicTrack");
        else if (extension.equalsIgnoreCase("wma"))
            return new MimeTypeInfo("audio", "x-ms-wma", "object.item.audioItem.musicTrack");
        else if (extension.equalsIgnoreCase("wav"))
            return new MimeTypeInfo("audio", "wav", "object.item.audioItem");
        else if (extension.equalsIgnoreCase("lpcm"))
            return new MimeTypeInfo("audio", "lpcm", "object.item.audioItem");

        else if (extension.equalsIgnoreCase("mpg"))
            return new MimeTypeInfo("video", "MP1S", "object.item.videoItem");
        else if (extension.equalsIgnoreCase("mpeg2"))
            return new MimeTypeInfo("video", "mpeg2", "object.item.videoItem");
        else if (extension.equalsIgnoreCase("mpeg"))
            return new MimeTypeInfo("video", "mpeg", "object.item.videoItem");
        else if (extension.equalsIgnoreCase("m1v"))
            return new MimeTypeInfo("video", "mpeg", "object.item.videoItem");
        else if (extension.equalsIgnoreCase("m2v"))
            return new MimeTypeInfo("video", "mpeg", "object.item.videoItem");
        else if (extension.equalsIgnoreCase("mp4"))
            return new MimeTypeInfo("video", "mp4", "object.item.videoItem");
        else if (extension.equalsIgnoreCase("wmv"))
            return new MimeTypeInfo("video", "x-ms-wmv", "object.item.videoItem");
        else if (extension.equalsIgnoreCase("asf"))
            return new MimeTypeInfo("video", "x-ms-asf", "object.item.videoItem");
        else if (extension.equalsIgnoreCase("avi"))
            return new MimeTypeInfo("video", "x-ms-avi", "object.item.videoItem");

        else if (extension.equalsIgnoreCase("jpeg"))
            return new MimeTypeInfo("image", "jpeg", "object.item.imageItem");
        else if (extension.equalsIgnoreCase("pjpeg"))
            return new MimeTypeInfo("image", "jpeg", "object.item.imageItem");
        else if (extension.equalsIgnoreCase("jpg"))
            return new MimeTypeInfo("image", "jpeg", "object.item.imageItem");
        else if (extension.equalsIgnoreCase("jpe"))
            return new MimeTypeInfo("image", "jpeg", "object.item.imageItem");
        else if (extension.equalsIgnoreCase("bmp"))
            return new MimeTypeInfo("image", "bmp", "object.item.imageItem");
        else if (extension.equalsIgnoreCase("tif"))
            return new MimeTypeInfo("image", "tif", "object.item.imageItem");
        else if (extension.equalsIgnoreCase("gif"))
            return new MimeTypeInfo("image", "gif", "object.item.imageItem");
        else if (extension.equalsIgnoreCase("txt"))
            return new MimeTypeInfo("text", "plain", "object.item.textItem");
        else if (extension.equalsIgnoreCase("text"))
            return new MimeTypeInfo("text", "plain", "object.item.textItem");
        else if (extension.equalsIgnoreCase("png"))
            return new MimeTypeInfo("image", "png", "object.item.imageItem");
        else if (extension.equalsIgnoreCase("ps"))
            return new MimeTypeInfo("application", "postscript", "object.item");
        else if (extension.equalsIgnoreCase("rtf"))
            return new MimeTypeInfo("text", "richtext", "object.item.textItem");
        else if (extension.equalsIgnoreCase("m3u"))
            return new MimeTypeInfo("audio", "x-mpegurl", "object.container.playlistContainer");
        else if (extension.equalsIgnoreCase("vod"))
            return new MimeTypeInfo("video", "vod", "object.item");
        else if (extension.equalsIgnoreCase("3gp"))
            return new MimeTypeInfo("video", "3gp", "object.item.videoItem");
        else if (extension.equalsIgnoreCase("amr"))
            return new MimeTypeInfo("audio", "amr", "object.item.audioItem");
        else
            return new MimeTypeInfo("application", "octet-stream", "object.item");

    }

}

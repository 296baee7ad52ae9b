/*
 * Answers each request with a file as a fixed-length body typed by its extension, or with a plain
 * 404. Paths under "/file/" pick a file by index from the content manager; other paths resolve
 * under the root folder. Any exception while choosing or opening the file ends in the same 404.
 */
package com.briridex.mediaanywhere.service.mediaserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves /file/N/name from the content manager's file list, other paths from the root folder, and
 * 404 otherwise. It listens from the constructor on.
 */
public class HttpServer extends NanoHTTPD {
    private final File rootFolder;
    private final ContentDirectoryServiceHandler handler;

    public HttpServer(String ip, int port, File rootFolder, ContentDirectoryServiceHandler handler) throws IOException {
        super(ip, port);
        this.rootFolder = rootFolder;
        this.handler = handler;
        // Listening once the constructor returns; a port already in use makes start throw
        // IOException.
        start();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            File file;
            if (uri.startsWith("/file/")) {
                // "/file/7/a.mp3" splits into "", "file", "7", "a.mp3", so index 2 holds the
                // number; the name after it is not checked.
                file = handler.GetContentManager().GetMediaFile(Integer.parseInt(uri.split("/")[2]));
            } else {
                file = uri.contains("..") ? null : new File(rootFolder, uri);
            }
            if (file != null && file.isFile()) {
                String name = file.getName();
                // The extension is the text after the last dot, such as "mp4" for "b.mp4"; a name
                // without a dot is passed whole, since lastIndexOf gives -1.
                MimeTypeInfo mti = Utility.ExtensionToMimeType(name.substring(name.lastIndexOf('.') + 1));
                return newFixedLengthResponse(Response.Status.OK, mti.GetMimeType() + "/" + mti.GetSubType(),
                        new FileInputStream(file), file.length());
            }
        } catch (Exception e) {
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}

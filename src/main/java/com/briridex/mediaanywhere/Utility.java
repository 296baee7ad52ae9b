/*
 * Helper functions that guess a MIME type from a URL, extract a file name from a URL path, format
 * a byte count as KB or MB text, and build a Drawable from a UPnP device's first icon. getMimeType
 * falls back to getFileName when MimeTypeMap finds no extension in the URL. The icon loader either
 * decodes icon bytes the device already holds or, for a remote device, downloads them over HTTP.
 */
package com.briridex.mediaanywhere;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDevice;

public class Utility {

    public static String getMimeType(String url)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            // An empty extension means MimeTypeMap found none, so the extension is taken from
            // after the last dot of getFileName's result. If that name has no dot, lastIndexOf
            // gives -1 and the whole name is used.
            if (extension.equalsIgnoreCase("")) {
                try {
                    URL newUrl = new URL(url);

                    String newFileName = Utility.getFileName(newUrl);

                    int index =  newFileName.lastIndexOf('.');

                    extension = newFileName.substring(index + 1, newFileName.length());
                } catch (MalformedURLException e) {
                }
            }
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String getFileName(URL url)
    {
        String result="";

        // Splits on both forward and back slashes; for example, /music/a.b.mp3 gives "", "music"
        // and "a.b.mp3".
        String[] pathContents = url.getPath().split("[\\\\/]");
        if(pathContents!=null && pathContents.length>0){
            int pathContentsLength=pathContents.length;
            System.out.println("Path Contents Length: "+pathContentsLength);
            for (int i =0; i<pathContents.length;i++){
                System.out.println("Path "+i+": "+pathContents[i]);
            }
            String lastPart = pathContents[pathContentsLength-1];
            // A last segment without a dot yields one part, and the result then stays empty. For
            // a.b.mp3 the parts are a, b and mp3; all but the last are rejoined with dots to give
            // the name a.b, and the result is a.b.mp3.
            String [] lastPartContents = lastPart.split("\\.");
            if(lastPartContents!=null && lastPartContents.length>1){
                int lastPartContentLength = lastPartContents.length;
                System.out.println("Last Part Length: "+lastPartContentLength);
                String name = "";
                String extension;
                for (int i =0; i<lastPartContentLength;i++){
                    System.out.println("Last Part "+i+": "+lastPartContents[i]);
                    if(i<lastPartContents.length-1){
                        name += lastPartContents[i];
                        if(i<(lastPartContentLength-2)){
                            name+=".";
                        }
                    }
                }
                extension = lastPartContents[lastPartContentLength-1];
                System.out.println("Name: "+name);
                System.out.println("Extension: "+extension);

                result = name+"."+extension;

                System.out.println("Filename: "+result);
            }
        }

        return result;
    }

    public static String getFileSizeFromLong(long length){
        String fileSize = "";

        // Integer division floors to whole KB first, and MB is derived from that. For example,
        // 1572864 bytes gives 1536 KB and "1.50MB", while exactly 1048576 bytes is not above 1.0
        // MB and prints as "1024.00KB".
        long sizeKB = length/1024;
        float sizeMB = sizeKB/1024.0f;
        if(sizeMB>1.0){
            fileSize = String.format("%.02fMB", sizeMB);
        }
        else if(sizeKB>1.0){
            fileSize = String.format("%.02fKB",(float)sizeKB);
        }
        else{
            // Reached only below 2048 bytes: 0 bytes gives "0KB", and any length from 1 to 2047
            // shows as "1KB".
            if(length==0){
                fileSize = "0KB";
            }
            else {
                fileSize = "1KB";
            }
        }

        return fileSize;
    }

    public static Drawable GetDeviceIcon(Context context, Device device) {

        Drawable thumb = null;
        Icon icon = null;

        if (device != null) {
            // Only the first icon of the device is used.
            if (device.getIcons().length > 0) {
                icon = device.getIcons()[0];
                byte[] data = icon.getData();
                // Icon bytes the device already holds are decoded directly, and any exception
                // during decoding is swallowed.
                if (data != null) {
                    try {
                        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                        thumb= new BitmapDrawable(context.getResources(), bm);
                    } catch (Exception ignore) {
                    }
                } else if (device instanceof RemoteDevice) {
                    try {
                        // The icon URI is resolved against the remote device before the HTTP
                        // connection is opened.
                        URL url = ((RemoteDevice) device).normalizeURI(icon.getUri());
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.connect();
                        InputStream is = urlConnection.getInputStream();

                        // When the server sends no length this is -1, so the loop body never runs
                        // and an empty array is decoded.
                        int len = urlConnection.getContentLength();

                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        int read = 0;

                        long ct = System.currentTimeMillis();
                        // A 20000 ms overall limit, checked only between reads, so a single
                        // blocked read can run past it.
                        long timeout = 20000;

                        // read until the whole icon arrived or the timeout passed
                        while (read < len && (timeout > (System.currentTimeMillis() - ct))) {
                            // Each read asks for no more than the bytes still missing, so reading
                            // stops at exactly len bytes.
                            int n = is.read(chunk, 0, Math.min(chunk.length, len - read));
                            if (n < 0) {
                                break;
                            }
                            buffer.write(chunk, 0, n);
                            read += n;
                        }

                        urlConnection.disconnect();
                        byte[] bytes = buffer.toByteArray();
                        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        thumb = new BitmapDrawable(context.getResources(), bm);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return thumb;
    }
}

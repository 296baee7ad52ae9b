/*
 * Downloads one media item's URL to a file in a chosen folder as an AsyncTask and mirrors its
 * progress in a system notification. The constructor works out the source URL, the output path and
 * a notification id. onPreExecute posts an indeterminate notification, doInBackground streams the
 * bytes and publishes progress strings, and onProgressUpdate turns each string into either a
 * percentage bar or a megabyte count in the title. Notification ids come from a static list shared
 * by all downloads under a class lock, and each task hands its id back to the list once it
 * finishes or fails.
 */
package com.briridex.mediaanywhere.fragment;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.Utility;
import com.briridex.mediaanywhere.activity.MainActivity;
import com.briridex.mediaanywhere.service.mediaserver.ContentDirectoryItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class DownloadFile extends AsyncTask<URL, String, String> {

    Context context;
    URL SourceUrl;
    ContentDirectoryItem MediaItem;
    String OutputFile;
    NotificationCompat.Builder builder;

    /**
     * Ids held by running downloads. GetNotifyId and ReleaseNotifyId are static synchronized, so
     * two tasks cannot take the same free id from this list at once.
     */
    private static final List<Integer> DownloadNotificationList = new ArrayList<Integer>();

    NotificationManager notificationManager;
    int notifyID = 1;
    /**
     * Content length reported by the server, or -1 when it is unknown; it decides whether progress
     * strings are percentages or megabytes.
     */
    int fileLength = -1;

    /**
     * Scans upward from 0 for the smallest id not in the list and reserves it. If ids 0 and 1 are
     * held by earlier downloads, the next download gets 2. Returns -1 only when all 65536 ids are
     * taken.
     */
    private static synchronized int GetNotifyId() {
        for (int i=0; i<65536; i++)
        {
            int j = 0;
            for(j=0; j<DownloadNotificationList.size(); j++)
                if (DownloadNotificationList.get(j).equals(i))
                    break;

            if (j == DownloadNotificationList.size())
            {
                DownloadNotificationList.add(i);
                return i;
            }
        }
        return -1;
    }

    private void PrepareNotification() {
        builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.notification_title_downloading))
                .setContentText(SourceUrl.toString())
                .setSmallIcon(R.mipmap.ic_launcher);
        builder.setProgress(100, 0, true);

        Intent notifyIntent = new Intent(context, MainActivity.class);
        // Passes the id to MainActivity when the notification is tapped. SINGLE_TOP lets an
        // instance already on top receive the intent instead of a new one starting.
        notifyIntent.putExtra("com.tomtomapps.mediaanywhere.notifyId", notifyID);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notify = PendingIntent.getActivity(context, 1, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(notify);
        notificationManager.notify(notifyID, builder.build());
    }

    private static synchronized void ReleaseNotifyId(int id) {
        for(int i=0; i<DownloadNotificationList.size(); i++)
            if (DownloadNotificationList.get(i).equals(id)) {
                DownloadNotificationList.remove(i);
                break;
            }
    }

    public DownloadFile(Context _context, ContentDirectoryItem _item, String _destfolder) {
        context = _context;
        MediaItem = _item;
        try {
            SourceUrl = new URL(_item.GetURI());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        notificationManager = (NotificationManager)(_context.getSystemService(Context.NOTIFICATION_SERVICE));
        notifyID = GetNotifyId();
        String strfilename = Utility.getFileName(SourceUrl);
        try {
            strfilename = URLDecoder.decode(strfilename, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the last path part of the decoded name is kept. For example, a%2Fb.mp3 decodes to
        // a/b.mp3 and is saved as b.mp3 directly in the destination folder.
        OutputFile = (new File(_destfolder, new File(strfilename).getName())).toString();
    }

    public File GetOutputFile() {
        return new File(OutputFile);
    }

    @Override
    protected String doInBackground(URL... params) {
        try {
            ((MainActivity)context).showToastMessage(context.getString(R.string.msg_download_start) + MediaItem.getTitle());
            URLConnection conn = SourceUrl.openConnection();
            conn.connect();
            fileLength = conn.getContentLength();

            InputStream input = new BufferedInputStream(conn.getInputStream());
            OutputStream output = new FileOutputStream(OutputFile);

            byte data[] = new byte[1024];
            long total = 0;
            float downloaded = 0;
            int count;
            int currentpercent = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                if (fileLength != -1) {
                    // total is a long, so total*100 cannot overflow; 512000 of 1024000 bytes gives
                    // 50. A new value is published only when the whole percentage rises.
                    int curpercent = (int)(total * 100 / fileLength);
                    if (curpercent > currentpercent) {
                        currentpercent = curpercent;
                        publishProgress(Integer.toString(currentpercent));
                    }
                }
                else {
                    // Unknown length: report downloaded megabytes in steps of more than 0.1 MB
                    float downloadedcur = total / 1048576.0f;
                    if (downloadedcur - downloaded > 0.1) {
                        publishProgress(String.format("%.1f", downloadedcur));
                        downloaded = downloadedcur;
                    }
                }
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            builder.setContentTitle(context.getString(R.string.notification_title_download_complete))
                    .setContentText(SourceUrl.toString())
                    .setSmallIcon(R.mipmap.ic_launcher);
            builder.setProgress(100, 100, false);
            notificationManager.notify(notifyID, builder.build());
            // The id goes back to the pool on success and on failure alike, so a later download
            // may reuse it and replace this finished notification.
            ReleaseNotifyId(notifyID);
            ((MainActivity)context).showToastMessage(context.getString(R.string.msg_download_complete) + MediaItem.getTitle());
        } catch (Exception e) {
            builder.setContentTitle(context.getString(R.string.notification_title_download_failed))
                    .setContentText(SourceUrl.toString())
                    .setSmallIcon(R.mipmap.ic_launcher);
            // A zero maximum and zero progress with indeterminate off removes the bar from the
            // failed notification.
            builder.setProgress(0, 0, false);
            notificationManager.notify(notifyID, builder.build());
            ReleaseNotifyId(notifyID);
            ((MainActivity)context).showToastMessage(context.getString(R.string.msg_download_failed) + MediaItem.getTitle());
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the builder exists by the time progress
        // or the final state is set on it.
        PrepareNotification();
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(String... progress) {
        // The string is a whole percent when the length is known. Otherwise it is megabytes with
        // one decimal, such as 3.2, shown in the title while the bar stays indeterminate.
        if (fileLength != -1) {
            builder.setProgress(100, Integer.parseInt(progress[0]), false);
        }
        else {
            builder.setContentTitle(context.getString(R.string.notification_title_downloading) + progress[0] + context.getString(R.string.msg_download_mb));
            builder.setProgress(100, 0, true);
        }
        notificationManager.notify(notifyID, builder.build());
        super.onProgressUpdate(progress);
    }
}

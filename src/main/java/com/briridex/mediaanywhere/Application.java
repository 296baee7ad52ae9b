/*
 * Holds one process-wide Application instance, published in onCreate, through which other code
 * finds the current MainActivity, MediaService and PermissionHandler. It also copies the media
 * server and renderer settings between the static fields of MediaServer and MediaRenderer and the
 * main activity's private SharedPreferences, under keys named "Class.Field". Loading and saving
 * both get their preferences from mainActivity, so setMainActivity must be called before either
 * one, or they throw NullPointerException.
 */
package com.briridex.mediaanywhere;

import android.content.Context;
import android.content.SharedPreferences;

import com.briridex.mediaanywhere.activity.MainActivity;
import com.briridex.mediaanywhere.service.MediaService;
import com.briridex.mediaanywhere.service.mediarenderer.MediaRenderer;
import com.briridex.mediaanywhere.service.mediaserver.MediaServer;

import java.util.ArrayList;
import java.util.HashSet;

public class Application extends android.app.Application {
    /**
     * Assigned in onCreate, so getInstance returns null until the platform has created the
     * application.
     */
    private static Application instance = null;

    private MainActivity mainActivity=null;
    private MediaService mediaService=null;
    private PermissionHandler permissionHandler=null;

    public static Application getInstance()
    {
        return instance;
    }

    public Application() {

    }

    public MainActivity getMainActivity()
    {
        return mainActivity;
    }

    public MediaService getMediaService()
    {
        return mediaService;
    }

    public PermissionHandler getPermissionHandler() { return permissionHandler; }

    public void loadConfiguration()
    {
        SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);

        // Each read passes the field's current value as the default, so a key that is missing
        // leaves that field unchanged.
        MediaServer.AutoStart = sharedPreferences.getBoolean("MediaServer.AutoStart",MediaServer.AutoStart);
        MediaServer.FriendlyName = sharedPreferences.getString("MediaServer.FriendlyName", MediaServer.FriendlyName);
        MediaServer.ShareAllImages = sharedPreferences.getBoolean("MediaServer.ShareAllImages",MediaServer.ShareAllImages);
        MediaServer.ShareAllMusic = sharedPreferences.getBoolean("MediaServer.ShareAllMusic",MediaServer.ShareAllMusic);
        MediaServer.ShareAllVideo = sharedPreferences.getBoolean("MediaServer.ShareAllVideo",MediaServer.ShareAllVideo);
        // Preferences hold the shared items as a string set, so duplicates collapse and the loaded
        // list takes whatever order the returned set iterates in.
        MediaServer.SharedItems = new ArrayList<String>(sharedPreferences.getStringSet("MediaServer.SharedItems", new HashSet<String>(MediaServer.SharedItems)));

        MediaRenderer.AutoStart = sharedPreferences.getBoolean("MediaRenderer.AutoStart", MediaRenderer.AutoStart);
        MediaRenderer.FriendlyName = sharedPreferences.getString("MediaRenderer.FriendlyName", MediaRenderer.FriendlyName);
        MediaRenderer.AutoClosePlayerUI = sharedPreferences.getBoolean("MediaRenderer.AutoClosePlayerUI", MediaRenderer.AutoClosePlayerUI);
    }

    public void onCreate() {
        super.onCreate();
        // Published here so that getInstance works for every caller from this point on.
        instance = this;

        permissionHandler=new PermissionHandler();
    }

    public void saveConfiguration()
    {
        SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        preferencesEditor.putBoolean("MediaServer.AutoStart",MediaServer.AutoStart);
        preferencesEditor.putString("MediaServer.FriendlyName",MediaServer.FriendlyName);
        preferencesEditor.putBoolean("MediaServer.ShareAllImages",MediaServer.ShareAllImages);
        preferencesEditor.putBoolean("MediaServer.ShareAllMusic",MediaServer.ShareAllMusic);
        preferencesEditor.putBoolean("MediaServer.ShareAllVideo",MediaServer.ShareAllVideo);
        // Stored as a HashSet, which drops duplicate entries and the list's order.
        preferencesEditor.putStringSet("MediaServer.SharedItems",new HashSet<>(MediaServer.SharedItems));

        preferencesEditor.putBoolean("MediaRenderer.AutoStart",MediaRenderer.AutoStart);
        preferencesEditor.putString("MediaRenderer.FriendlyName",MediaRenderer.FriendlyName);
        preferencesEditor.putBoolean("MediaRenderer.AutoClosePlayerUI",MediaRenderer.AutoClosePlayerUI);

        // commit writes synchronously and returns whether it succeeded; that result is not checked
        // here.
        preferencesEditor.commit();
    }

    public void setMainActivity(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    public void setMediaService(MediaService mediaService)
    {
        this.mediaService = mediaService;
    }
}

package com.briridex.mediaanywhere.activity;

import android.content.Context;

/**
 * The player screen's controller. Its MediaPlayerControl adds mute and volume to the platform's.
 */
public class MediaController extends android.widget.MediaController {

    public MediaController(Context context) {
        super(context);
    }

    public interface MediaPlayerControl extends android.widget.MediaController.MediaPlayerControl {
        boolean getMute();
        void setMute(boolean mute);
        int getVolume();
        void setVolume(int percent);
    }
}

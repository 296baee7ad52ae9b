/*
 * Fills itself during construction with count players keyed 0 to count-1. Each player wraps
 * transportStateChanged so that a change to PLAYING calls onPlay and a change to STOPPED calls
 * onStop; other states call neither. A count of 0 leaves the map empty.
 */
package com.briridex.mediaanywhere.service.mediarenderer;

import java.util.concurrent.ConcurrentHashMap;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.TransportState;

/**
 * The renderer's players by instance id, 0 to count-1. onPlay and onStop are called when a player
 * starts playing or stops.
 */
public abstract class AndroidMediaPlayers extends ConcurrentHashMap<UnsignedIntegerFourBytes, AndroidMediaPlayer> {

    public AndroidMediaPlayers(MediaRenderer renderer, int count) {
        for (int i = 0; i < count; i++) {
            UnsignedIntegerFourBytes instanceId = new UnsignedIntegerFourBytes(i);
            put(instanceId, new AndroidMediaPlayer(renderer, instanceId) {
                @Override
                protected synchronized void transportStateChanged(TransportState newTransportState) {
                    // Super runs first, so the player already holds the new state when the
                    // callbacks read it. The callbacks run inside this synchronized method, with
                    // the player's lock held.
                    super.transportStateChanged(newTransportState);
                    if (newTransportState == TransportState.PLAYING) {
                        onPlay(this);
                    } else if (newTransportState == TransportState.STOPPED) {
                        onStop(this);
                    }
                }
            });
        }
    }

    protected abstract void onPlay(AndroidMediaPlayer mediaPlayer);

    protected abstract void onStop(AndroidMediaPlayer mediaPlayer);
}

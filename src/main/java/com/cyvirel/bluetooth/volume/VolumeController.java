/*
 * Static wrapper around the single AudioManager that init(Context) stores. Until init runs, the
 * getters return 0 or false and the setters do nothing. Every change passes FLAG_VIBRATE.
 */
package com.cyvirel.bluetooth.volume;

import android.content.Context;
import android.media.AudioManager;

public class VolumeController {
    private static AudioManager audioManager = null;

    public static int getVolume(int streamType){
        int result = 0;
        if(audioManager != null) {
            result = audioManager.getStreamVolume(streamType);
        }

        return result;
    }

    public static void setVolume(int streamType, int volume) {
        // Skips the call when the stream is already at the requested volume.
        if(audioManager != null && getVolume(streamType) != volume){
            audioManager.setStreamVolume(streamType, volume, AudioManager.FLAG_VIBRATE);
        }

    }

    public static void init(Context context) {
        // A later call replaces the stored manager.
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static boolean isMusicActive() {
        boolean flag = false;
        if(audioManager != null) {
            flag = audioManager.isMusicActive();
        }

        return flag;
    }

    public static int getMaxVolume(int streamType){
        int max = 0;
        if(audioManager != null){
            max =audioManager.getStreamMaxVolume(streamType);
        }

        return max;
    }

    // Moves the stream volume one step toward the given volume; false once it is reached.
    public static boolean adjustVolume(int streamType, int volume){
        int currentVolume = getVolume(streamType);
        // Also returns false when no manager is set, so a caller that repeats until false, such as
        // AudioPlayer's handler, stops.
        if (audioManager != null && currentVolume != volume) {
            if (currentVolume > volume) {
                audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_VIBRATE);
            } else {
                audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
            }
        } else {
            return false;
        }

        return true;
    }
}

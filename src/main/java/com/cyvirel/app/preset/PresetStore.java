package com.cyvirel.app.preset;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored audio driver settings, which win over the model check and the default volumes.
 */
public class PresetStore {
    private static AudioSettings loaded = null;

    public static class AudioSettings {
        /**
         * 0 plays through AudioPlayer on the music stream, anything else through TrackSink.
         */
        public int driver;
        public int volume;
        public int level;
    }

    /**
     * Reads the stored settings, or null when none are stored. A null context answers what an
     * earlier call loaded.
     */
    public static AudioSettings loadAudioSettings(Context context) {
        if (context == null) {
            return loaded;
        }
        SharedPreferences prefs = context.getSharedPreferences("audioSettings", Context.MODE_PRIVATE);
        loaded = null;
        if (prefs.contains("driver")) {
            loaded = new AudioSettings();
            loaded.driver = prefs.getInt("driver", 0);
            loaded.volume = prefs.getInt("volume", 0);
            loaded.level = prefs.getInt("level", 0);
        }
        return loaded;
    }
}

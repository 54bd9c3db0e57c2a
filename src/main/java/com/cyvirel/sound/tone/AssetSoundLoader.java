package com.cyvirel.sound.tone;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ShortBuffer;
import java.util.HashMap;

/**
 * Loads sounds like SbitSoundLoader but keeps its own static asset manager and cache. setAssets
 * must be called on each class.
 */
public class AssetSoundLoader {

    private static AssetManager assets;
    private static HashMap<String, short[]> soundCache = new HashMap<String, short[]>();

    public static void setAssets(AssetManager assetManager) {
        assets = assetManager;
    }


    public static void appendDiSound(ShortBuffer output) throws IOException {
        loadSound(output, "di.snd");
    }

    public static void loadSound(ShortBuffer output, String filename) throws IOException {
        // Without an asset manager, nothing is appended.
        if (assets != null) {
            // load sound from assets if not in cache
            if (!soundCache.containsKey(filename)) {
                // read sound samples from file
                InputStream stream = assets.open(filename);
                // The streams are closed once read, or when a read throws.
                try (DataInputStream dis = new DataInputStream(new BufferedInputStream(stream))) {
                    // Big-endian 16-bit samples. An odd trailing byte makes readShort throw
                    // EOFException. After the first read the file is served from the cache, and put
                    // throws BufferOverflowException when output lacks room.
                    short[] sound = new short[stream.available() / 2];
                    int index = 0;
                    while (dis.available() > 0) {
                        sound[index] = dis.readShort();
                        index += 1;
                    }
                    // store in cache
                    soundCache.put(filename, sound);
                }
            }
            // write from cache to buffer
            output.put(soundCache.get(filename));
        }
    }
}

/*
 * Loads the one-bit and zero-bit sample clips from assets and appends them to a ShortBuffer. Clips
 * are cached by filename in a static map on first use, so setAssets must come first; with no
 * AssetManager, nothing is written.
 */
package com.cyvirel.sound.tone;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ShortBuffer;
import java.util.HashMap;

public class SbitSoundLoader {

    private static AssetManager assets;
    /**
     * Changing a file name later leaves any earlier clip cached under its old name.
     */
    private static String bitOneFile = "sbit1.snd";
    private static String bitZeroFile = "sbit0.snd";
    private static HashMap<String, short[]> soundCache = new HashMap<String, short[]>();

    public static void setAssets(AssetManager assetManager) {
        assets = assetManager;
    }

    public static void setBitOneFile(String filename) {
        bitOneFile = filename;
    }

    public static void appendBitOne(ShortBuffer output) throws IOException {
        loadSound(output, bitOneFile);
    }

    public static void loadSound(ShortBuffer output, String filename) throws IOException {
        if (assets != null) {
            // load sound from assets if not in cache
            if (!soundCache.containsKey(filename)) {
                // read sound samples from file
                InputStream stream = assets.open(filename);
                // The streams are closed once read, or when a read throws.
                try (DataInputStream dis = new DataInputStream(new BufferedInputStream(stream))) {
                    // Sized at two bytes per sample, for example a 200-byte asset gives 100
                    // samples; DataInputStream reads each short big-endian.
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


    public static void setBitZeroFile(String filename) {
        bitZeroFile = filename;
    }

    public static void appendBitZero(ShortBuffer output) throws IOException {
        loadSound(output, bitZeroFile);
    }
}

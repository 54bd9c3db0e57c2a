/*
 * Stand-in for the lamp's ear: a Robolectric shadow of AudioTrack that keeps the 16-bit samples
 * the app writes, as the lamp would hear them over A2DP on one channel: of a stereo track, the
 * first sample of each frame.
 */
package com.cyvirel.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

@Implements(value = AudioTrack.class, isInAndroidSdk = false)
public class LampEar extends ShadowAudioTrack {
    private static final List<Short> heard = new ArrayList<Short>();

    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (heard) {
            for (int i = offset; i < offset + size; i += track.getChannelCount()) {
                heard.add(data[i]);
            }
        }
        return size;
    }

    /**
     * Every sample heard so far, and forgets them.
     */
    public static short[] takeHeard() {
        synchronized (heard) {
            short[] samples = new short[heard.size()];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = heard.get(i);
            }
            heard.clear();
            return samples;
        }
    }
}

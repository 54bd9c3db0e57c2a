/*
 * Shared set-up for the app's Robolectric tests. Before each test, the Bluetooth hub singleton is
 * cleared and the music service is bound. A test then installs LampStandIn through start or launch
 * and drives the UI with the click, touch and tab helpers, each of which settles the main looper.
 * It reads what the app played with heardFrames, which gathers the samples LampEar caught, splits
 * them into symbols by matching the three asset sounds exactly, and regroups those symbols into
 * frames that tests compare with ones built by frame.
 */
package com.cyvirel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.cyvirel.app.service.MusicBackgroundService;
import com.cyvirel.bluetooth.DeviceFilter;
import com.cyvirel.stubs.LampEar;
import com.cyvirel.stubs.LampStandIn;
import com.cyvirel.stubs.PhoneAdapter;
import com.cyvirel.stubs.RealTabHost;
import com.cyvirel.stubs.SongProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as its launcher would, with the lamp stand-in, and reads back the lamp commands
 * from the samples written to the AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LampEar.class, PhoneAdapter.class, RealTabHost.class, RealTabHost.RealTabSpec.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected Context context;
    protected LampStandIn lamp;
    protected ActivityController<BTMusicLight> controller;
    protected BTMusicLight activity;
    protected MusicBackgroundService musicService;

    @Before
    public void resetProcess() throws Exception {
        // The hub is a process-wide singleton: without clearing it, a test would reuse the hub,
        // adapter and listeners made in an earlier test's application.
        Field instance = DeviceFilter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        SongProvider.install();
        // Robolectric binds no service by itself: the music service is bound as the system would.
        musicService = Robolectric.setupService(MusicBackgroundService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MusicBackgroundService.class), musicService.onBind(null));
    }

    protected BTMusicLight start(boolean lampBonded) {
        lamp = LampStandIn.install(context, lampBonded);
        return launch();
    }

    /**
     * Launches the app on the lamp stand-in installed already.
     */
    protected BTMusicLight launch() {
        controller = Robolectric.buildActivity(BTMusicLight.class).setup();
        activity = controller.get();
        settle();
        // Drops whatever was played during start-up, so the next heardFrames call hears only what
        // the test caused.
        LampEar.takeHeard();
        return activity;
    }

    protected void connectLamp() {
        lamp.connect(lamp.getLamp());
        settle();
        assertEquals(3, activity.getBluetoothManager().getState());
        LampEar.takeHeard();
    }

    /**
     * Runs the main looper and lets the playback tasks finish.
     */
    protected void settle() {
        // Eight rounds of idling the main looper, with 40 ms of real time between them, give
        // background playback tasks a chance to finish and post back; a final idle runs whatever
        // they posted.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void selectTab(String tag) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        settle();
    }

    protected void touch(View view) {
        // A down then an up at (1, 1) with times of 0, delivered straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    protected void click(View view) {
        view.performClick();
        settle();
    }

    /**
     * The frames heard since the last call, each as its unmasked bytes: type, command, payload
     * (none for the padding); a frame heard again at once counts once. Bits and checksums are
     * checked.
     */
    protected List<byte[]> heardFrames() {
        // playback runs on background tasks: listen until nothing new is heard for a while
        short[] heard = new short[0];
        // Stops after three rounds in a row with no new samples; any round that hears something
        // resets the count, so a long playback keeps the loop going.
        for (int quiet = 0; quiet < 3; ) {
            settle();
            short[] more = LampEar.takeHeard();
            quiet = more.length == 0 ? quiet + 1 : 0;
            short[] joined = Arrays.copyOf(heard, heard.length + more.length);
            System.arraycopy(more, 0, joined, heard.length, more.length);
            heard = joined;
        }
        return decode(heard);
    }

    protected static byte[] frame(int command, int... payload) {
        // Builds the expected unmasked frame: 0xA2, then the command, then each payload value cut
        // to a byte.
        byte[] bytes = new byte[payload.length + 2];
        bytes[0] = (byte) 0xA2;
        bytes[1] = (byte) command;
        for (int i = 0; i < payload.length; i++) {
            bytes[i + 2] = (byte) payload[i];
        }
        return bytes;
    }

    protected static String show(List<byte[]> frames) {
        StringBuilder text = new StringBuilder();
        for (byte[] frame : frames) {
            text.append(Arrays.toString(frame));
        }
        return text.toString();
    }

    private List<byte[]> decode(short[] samples) {
        // Exact-match patterns: the bit0.snd asset is read as symbol '1', bit1.snd as '0', and
        // di.snd as the sync 's'.
        short[] one = sound("bit0.snd");
        short[] zero = sound("bit1.snd");
        short[] sync = sound("di.snd");
        StringBuilder symbols = new StringBuilder();
        int at = 0;
        // Matching is greedy and exact from the current sample: the first sound tried wins, and
        // any run of samples that matches none fails the test.
        while (at < samples.length) {
            if (matches(samples, at, one)) {
                symbols.append('1');
                at += one.length;
            } else if (matches(samples, at, zero)) {
                symbols.append('0');
                at += zero.length;
            } else if (matches(samples, at, sync)) {
                symbols.append('s');
                at += sync.length;
            } else {
                throw new AssertionError("unknown sound at sample " + at);
            }
        }
        List<byte[]> frames = new ArrayList<>();
        String text = symbols.toString();
        int i = 0;
        while (i < text.length()) {
            // Symbols before a frame's leading zero, such as ones between frames, are skipped.
            if (text.charAt(i) != '0') {
                i++;
                continue;
            }
            // a frame: its leading zero, at most 42 ones and the sync, then as many bytes as the
            // first says; the padding frame has only ones after its sync
            int lead = ++i;
            while (i < text.length() && text.charAt(i) != '0') {
                i++;
            }
            // A run of more than 42 ones before the next zero marks padding: it becomes an empty
            // frame, and decoding resumes at that zero, read as the next frame's leading zero.
            if (text.substring(lead, i).replace("s", "").length() > 42) {
                frames.add(new byte[0]);
                continue;
            }
            List<Integer> bytes = new ArrayList<>();
            do {
                // Each byte takes ten symbols: a start 0, eight data bits with the least
                // significant first, and a stop 1; so 0 10100000 1 decodes to 5.
                assertEquals("start bit", '0', text.charAt(i));
                assertEquals("stop bit", '1', text.charAt(i + 9));
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    value |= (text.charAt(i + 1 + bit) == '1' ? 1 : 0) << bit;
                }
                bytes.add(value);
                i += 10;
            } while (bytes.size() < bytes.get(0));
            int sum = 0;
            for (int b : bytes) {
                sum += b;
            }
            // All the bytes, the last included, must add up to a multiple of 256.
            assertEquals("checksum", 0, sum & 0xff);
            int protect = bytes.get(1);
            // Drops the count, the mask byte and the final checksum byte, then XORs the rest with
            // the mask: [5, m, a, b, c] gives [a^m, b^m].
            byte[] unmasked = new byte[bytes.size() - 3];
            for (int k = 0; k < unmasked.length; k++) {
                unmasked[k] = (byte) (bytes.get(k + 2) ^ protect);
            }
            // A frame equal to the one just before it counts once; padding frames are always
            // added.
            if (frames.isEmpty() || !Arrays.equals(frames.get(frames.size() - 1), unmasked)) {
                frames.add(unmasked);
            }
        }
        return frames;
    }

    private static boolean matches(short[] samples, int at, short[] sound) {
        // A sound that would run past the end never matches.
        if (at + sound.length > samples.length) {
            return false;
        }
        for (int i = 0; i < sound.length; i++) {
            if (samples[at + i] != sound[i]) {
                return false;
            }
        }
        return true;
    }

    private short[] sound(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            byte[] bytes = in.readAllBytes();
            // Samples are big-endian 16-bit values; an odd trailing byte is ignored.
            short[] sound = new short[bytes.length / 2];
            for (int i = 0; i < sound.length; i++) {
                sound[i] = (short) ((bytes[2 * i] << 8) | (bytes[2 * i + 1] & 0xff));
            }
            return sound;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

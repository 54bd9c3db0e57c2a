/*
 * Drives the app's lamp-facing screens under Robolectric and checks the exact byte frames the stub
 * lamp hears for each user action. Most tests call start and connectLamp from the shared base, act
 * on a view, then compare the frames heard since the last read through assertHeard, so each check
 * covers only the preceding actions. openPage drains heard output right after building a page for
 * the same reason. Other tests feed the camera colour pick with synthetic NV21 frames, check
 * rotated bitmap sizes, exercise the sender's burst and idle behaviour, and check how stored
 * settings or the device model pick the audio sink.
 */
package com.cyvirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cyvirel.app.fragment.BaseFragment;
import com.cyvirel.app.fragment.CameraColorPickFragment;
import com.cyvirel.app.fragment.LampFragment;
import com.cyvirel.app.fragment.LightControlFragment;
import com.cyvirel.bluetooth.playback.ValueAction;
import com.cyvirel.bluetooth.signal.SignalSender;
import com.cyvirel.bluetooth.view.MarkSeekBar;
import com.cyvirel.bluetooth.view.RotatableBitmap;
import com.cyvirel.stubs.LampEar;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class LampCommandTest extends AppTestBase {

    /**
     * Both sides go through show before the comparison, because List.equals compares byte[]
     * elements by identity, so two equal frames would never match as raw arrays. Bare
     * heardFrames() calls elsewhere are used to discard pending frames, so each assertHeard sees
     * only the frames heard since the previous read.
     */
    private void assertHeard(byte[]... expected) {
        assertEquals(show(Arrays.asList(expected)), show(heardFrames()));
    }

    /**
     * Looks a page up by its tag in the activity's fragment adapter. If no fragment with that tag
     * has been created, findFragment gives null and getView throws a NullPointerException.
     */
    private View page(String tag) {
        return activity.getFragmentAdapter().findFragment(tag).getView();
    }

    /**
     * Splits a packed colour into its 0 to 255 channels, e.g. 0xFF0000FF gives {0, 0, 255}.
     */
    private static int[] rgb(int color) {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    /**
     * Adds the fragment to the content container synchronously and lets pending work run. It then
     * takes and drops whatever the stub lamp heard while the page was built, so the caller's first
     * assertion sees only frames caused by its own actions.
     */
    private BaseFragment openPage(BaseFragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(R.id.id_content, fragment).commitNow();
        settle();
        LampEar.takeHeard();
        return fragment;
    }

    @Test
    public void firstResumeWithTheLampConnectedSendsThePadding() {
        // The lamp is installed and connected before the activity exists, so the activity meets an
        // already connected lamp on its first resume. That resume sends the single empty frame.
        lamp = com.cyvirel.stubs.LampStandIn.install(context, true);
        lamp.connect(lamp.getLamp());
        controller = org.robolectric.Robolectric.buildActivity(BTMusicLight.class).setup();
        activity = controller.get();
        assertHeard(new byte[0]);
        // the control page was built with the lamp's audio connected: the bar rescales grey 204
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
        // Halfway on the bar gives 0x54 in each of three channels plus a fourth byte 0x14, and
        // zero gives four zero bytes. This differs from the brightness test, where the lamp
        // connects only after the page is built.
        bar.setProgress(50);
        assertHeard(frame(0x08, 0x54, 0x54, 0x54, 0x14));
        bar.setProgress(0);
        assertHeard(frame(0x08, 0, 0, 0, 0));
    }

    @Test
    public void controlPageButtonsAndWheelSendTheColour() {
        start(true);
        connectLamp();
        touch(activity.findViewById(R.id.btn_red));
        touch(activity.findViewById(R.id.btn_green));
        touch(activity.findViewById(R.id.btn_blue));
        touch(activity.findViewById(R.id.btn_white));
        assertHeard(frame(0x08, 255, 0, 0), frame(0x08, 0, 255, 0), frame(0x08, 0, 0, 255), frame(0x08, 255, 255, 255));

        View wheel = activity.findViewById(R.id.color_picker_view);
        // A single ACTION_DOWN at the wheel's centre is enough to send one frame; no move or up
        // event follows.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0));
        // the wheel's colour at the bar's full value
        float[] hsv = new float[3];
        // Only the HSV value channel is replaced; hue and saturation come from rgb(230, 60, 60).
        Color.colorToHSV(Color.rgb(230, 60, 60), hsv);
        hsv[2] = 1;
        int[] full = rgb(Color.HSVToColor(hsv));
        assertHeard(frame(0x08, full[0], full[1], full[2]));
    }

    @Test
    public void brightnessBarSendsTheLevelAndTurnsOffAtZero() {
        start(true);
        // a lamp connected after the page was built leaves the bar in white mode
        connectLamp();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
        // At 50 the frame carries 796 / 16, which is 49 by integer division, then 0 and 180. At
        // 100 it carries 255, then 360 split into a high byte 1 and a low byte 104.
        bar.setProgress(50);
        assertHeard(frame(0x0b, 796 / 16, 0, 180));
        bar.setProgress(100);
        assertHeard(frame(0x0b, 255, 360 >> 8, 360 & 0xff));
        // Zero does not send a level frame of 0; it sends the 0x0e frame with payload 1.
        bar.setProgress(0);
        assertHeard(frame(0x0e, 1));
    }

    @Test
    public void effectsWithNoLampConnectedTurnTheEffectOnAndOff() {
        start(true);
        // With no lamp connected, two touches of the effects button give a pair of frames: the
        // first carries 1, the second 0, both followed by 50.
        touch(activity.findViewById(R.id.btn_effects));
        assertHeard(frame(0x0c, 1, 50));
        touch(activity.findViewById(R.id.btn_effects));
        assertHeard(frame(0x0c, 0, 50));
    }

    @Test
    public void eachEffectPageSendsItsEffect() {
        start(true);
        connectLamp();
        // With a lamp connected, the flicker page sends its colour bar's current colour at speed
        // 50 straight away. The colour is read from the bar rather than fixed in the test. Moving
        // the speed bar to 70 resends the whole frame with only the speed byte changed.
        touch(activity.findViewById(R.id.btn_effects));
        int flickerColour = ((MarkSeekBar) page("tag.effect.flicker").findViewById(R.id.colorBar)).getColor();
        assertHeard(frame(0x16, 1, 50, rgb(flickerColour)[0], rgb(flickerColour)[1], rgb(flickerColour)[2]));
        ((SeekBar) page("tag.effect.flicker").findViewById(R.id.speedBar)).setProgress(70);
        assertHeard(frame(0x16, 1, 70, rgb(flickerColour)[0], rgb(flickerColour)[1], rgb(flickerColour)[2]));
        ((SeekBar) page("tag.effect.flicker").findViewById(R.id.colorBar)).setProgress(240);
        // A colour bar progress of 240 yields 0, 0, 255.
        assertHeard(frame(0x16, 1, 70, 0, 0, 255));

        // Opening gradient sends 4 as the second byte with 255, 0, 0; its speed bar then changes
        // only the speed byte, to 20.
        click(page("tag.effect").findViewById(R.id.layout_gradient));
        assertHeard(frame(0x16, 4, 50, 255, 0, 0));
        ((SeekBar) page("tag.effect.gradient").findViewById(R.id.speedBar)).setProgress(20);
        assertHeard(frame(0x16, 4, 20, 255, 0, 0));

        click(page("tag.effect").findViewById(R.id.layout_bougie));
        // Discards the frame sent on opening the bougie page, so only the colour bar change is
        // checked; progress 120 yields 0, 255, 0.
        heardFrames();
        ((SeekBar) page("tag.effect.bougie").findViewById(R.id.colorBar)).setProgress(120);
        assertHeard(frame(0x16, 5, 50, 0, 255, 0));
    }

    /**
     * An NV21 frame of plain white whose rows from the centre down hold another colour.
     */
    private static byte[] frameWithCentre(Camera.Size size, int y, int u, int v) {
        // NV21 holds width*height luma bytes followed by half as many interleaved V,U bytes. The
        // upper half of the luma is set to 235 and the lower half to y, and all chroma starts at
        // 128. For a 4x4 preview the frame is 24 bytes: luma bytes 0 to 7 are 235, bytes 8 to 15
        // are y, and chroma bytes 16 to 23 are 128.
        int pixels = size.width * size.height;
        byte[] frame = new byte[pixels * 3 / 2];
        Arrays.fill(frame, 0, pixels / 2, (byte) 235);
        Arrays.fill(frame, pixels / 2, pixels, (byte) y);
        Arrays.fill(frame, pixels, frame.length, (byte) 128);
        // Only the second half of the chroma, which covers the lower rows, is overwritten, V first
        // then U. In the 4x4 case bytes 20 and 22 become v, and bytes 21 and 23 become u.
        for (int k = pixels + pixels / 4; k < frame.length; k += 2) {
            frame[k] = (byte) v;
            frame[k + 1] = (byte) u;
        }
        return frame;
    }

    @Test
    public void cameraPickSendsTheColourOfTheFrameCentre() throws Exception {
        start(true);
        connectLamp();
        touch(activity.findViewById(R.id.btn_camera));
        CameraColorPickFragment camera = (CameraColorPickFragment) activity.getFragmentAdapter().findFragment("tag.camera.pick.color");
        // surfaceCreated is called by hand with a null holder, after which the fragment's private
        // camera field holds the device. Reflection reads that field so the Robolectric shadow can
        // push preview frames to its callback.
        camera.surfaceCreated(null);
        java.lang.reflect.Field field = CameraColorPickFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera device = (Camera) field.get(camera);
        Camera.Size size = device.getParameters().getPreviewSize();
        // Each preview frame is followed by a pick click, so each pick uses the newest frame.
        // Neutral chroma with luma 81 gives 75, 75, 75, and luma 41 with u 240 and v 110 gives 0,
        // 0, 255.
        shadowOf(device).invokePreviewCallback(frameWithCentre(size, 81, 128, 128));
        click(camera.getView().findViewById(R.id.pick_color_btn));
        shadowOf(device).invokePreviewCallback(frameWithCentre(size, 41, 240, 110));
        click(camera.getView().findViewById(R.id.pick_color_btn));
        assertHeard(frame(0x08, 75, 75, 75), frame(0x08, 0, 0, 255));
    }

    @Test
    public void rotatedBitmapSwapsItsSidesAtNinetyAndTwoSeventy() {
        // A 40 by 20 bitmap reports 20 by 40 at 90 and 270 degrees, and its own sizes at 0 and
        // 180.
        RotatableBitmap image = new RotatableBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        for (int degrees = 0; degrees < 360; degrees += 90) {
            image.setRotation(degrees);
            boolean turned = degrees % 180 != 0;
            assertEquals(turned ? 20 : 40, image.getRotatedWidth());
            assertEquals(turned ? 40 : 20, image.getRotatedHeight());
        }
    }

    @Test
    public void testPageSlidersSetAndResetSendRgb() {
        start(true);
        // The settings tab is selected through the TabHost directly, then settled so its page view
        // exists before page looks it up.
        activity.<android.widget.TabHost>findViewById(android.R.id.tabhost).setCurrentTabByTag("tag.setting.list");
        settle();
        View page = page("tag.setting.list");
        ((SeekBar) page.findViewById(R.id.red_seekbar)).setProgress(10);
        // Moving only the red slider to 10 sends 10 with the other two channels at 255. Set
        // repeats those three values in a 0x17 frame, and reset sends all 255.
        assertHeard(frame(0x08, 10, 255, 255));
        click(page.findViewById(R.id.set_rgb));
        assertHeard(frame(0x17, 10, 255, 255));
        click(page.findViewById(R.id.reset_rgb));
        assertHeard(frame(0x17, 255, 255, 255));
    }

    @Test
    public void lampAndLightControlPagesSendSwitchAndDimmer() {
        start(true);
        connectLamp();
        // The lamp page's switch click sends 0, and its bar at 50 sends the same level frame as
        // the control page's bar at 50.
        View lampPage = openPage(new LampFragment()).getView();
        click(lampPage.findViewById(R.id.light_swtich));
        assertHeard(frame(0x0e, 0));
        ((SeekBar) lampPage.findViewById(R.id.seekBar)).setProgress(50);
        assertHeard(frame(0x0b, 796 / 16, 0, 180));

        // The light control page's switch sends 1. An angle of 180 sends 49, 0, 180, the same
        // bytes as a bar at 50.
        LightControlFragment light = (LightControlFragment) openPage(new LightControlFragment());
        click(light.getView().findViewById(R.id.light_swtich));
        assertHeard(frame(0x0e, 1));
        light.onAngleChanged(180);
        assertHeard(frame(0x0b, 49, 0, 180));
    }

    @Test
    public void aBurstPlaysTheNewestAndIdleTimePlaysTheKeepAliveTone() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Music volume starts at 3, so the later checks can see it raised to 12 and then brought
        // back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        start(true);
        SignalSender sender = activity.getBluetoothManager().getSender();
        // Of five frames sent back to back, only the first and the newest are heard: 1 and 5.
        for (int i = 1; i <= 5; i++) {
            sender.send(new ValueAction((byte) 0x0e, (byte) i));
        }
        assertHeard(frame(0x0e, 1), frame(0x0e, 5));

        // After 300 ms of idle time the stub hears tone samples, but heardFrames finds no frame in
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle();
        short[] tone = LampEar.takeHeard();
        assertTrue("keep-alive tone heard", tone.length > 0);
        assertEquals(0, heardFrames().size());

        // the commands raised the music volume; paused and idle, it steps back down
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Pausing the activity and idling two seconds returns the music volume to the 3 set before
        // start.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aStoredDriverSettingPicksTheSinkAndItsVolume() {
        // Preferences are written before start so the new activity reads them. Driver 0 selects
        // sink mode 0 and puts 5 on the music stream.
        context.getSharedPreferences("audioSettings", 0).edit().putInt("driver", 0).putInt("volume", 5).commit();
        start(true);
        connectLamp();
        assertEquals(0, activity.getBluetoothManager().getSender().sinkMode);
        touch(activity.findViewById(R.id.btn_red));
        assertHeard(frame(0x08, 255, 0, 0));
        AudioManager audio = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The first activity is torn down fully, so the second start builds a new one that reads
        // the changed preferences. Driver 1 with level 3 selects sink mode 1 and sets the voice
        // call stream to 3.
        controller.pause().stop().destroy();
        context.getSharedPreferences("audioSettings", 0).edit().putInt("driver", 1).putInt("level", 3).commit();
        start(true);
        assertEquals(1, activity.getBluetoothManager().getSender().sinkMode);
        touch(activity.findViewById(R.id.btn_red));
        assertHeard(frame(0x08, 255, 0, 0));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void anUnsupportedModelPlaysThroughTheVoiceCallSink() {
        // The model is set before each start. This model gives sink mode 1, and after switching to
        // the other model and restarting, the mode is 0.
        ShadowBuild.setModel("SM-G9350 Edge");
        start(true);
        assertEquals(1, activity.getBluetoothManager().getSender().sinkMode);
        ShadowBuild.setModel("SM-A7100");
        controller.pause().stop().destroy();
        start(true);
        assertEquals(0, activity.getBluetoothManager().getSender().sinkMode);
    }
}

/*
 * Launches the app once under Robolectric and reports what came up. main runs this class through
 * JUnitCore and turns the outcome into the exit code. start installs a bonded LampStandIn and
 * three songs, binds the music service by hand, and builds the activity named by the package's
 * launcher intent. It then prints the lifecycle state, the current tab, the page and the lamp
 * state, and renders the window to a PNG file.
 */
package com.cyvirel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;

import com.cyvirel.app.fragment.BaseFragment;
import com.cyvirel.app.service.MusicBackgroundService;
import com.cyvirel.stubs.LampEar;
import com.cyvirel.stubs.LampStandIn;
import com.cyvirel.stubs.PhoneAdapter;
import com.cyvirel.stubs.RealTabHost;
import com.cyvirel.stubs.SongProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: launches the manifest's launcher activity under Robolectric with the lamp
 * stand-in bonded, prints the page and tab shown and writes target/screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LampEar.class, PhoneAdapter.class, RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        if (!result.wasSuccessful()) {
            // Only the first failure's trace is printed.
            System.out.println(result.getFailures().get(0).getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LampStandIn.install(context, true);
        SongProvider.install();
        SongProvider.addSong(context, 1, "Yesterday", "Beatles", 125000);
        SongProvider.addSong(context, 2, "小苹果", "Chopsticks", 211000);
        SongProvider.addSong(context, 3, "123 Go", "Kids", 90000);
        // Robolectric binds no service on its own, so the created service's binder is registered
        // for its component before the activity tries to bind it.
        MusicBackgroundService service = Robolectric.setupService(MusicBackgroundService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MusicBackgroundService.class), service.onBind(null));
        // The launcher activity is looked up from the manifest rather than named in code, then
        // cast to BTMusicLight so the app's accessors can be used.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launcher activity: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<BTMusicLight> activityClass = (Class<BTMusicLight>) Class.forName(launch.getComponent().getClassName());
        ActivityController<BTMusicLight> controller = Robolectric.buildActivity(activityClass, launch).setup();
        // Runs the queued main-thread work so that the page and lamp state printed below reflect
        // the finished start-up.
        shadowOf(Looper.getMainLooper()).idle();
        BTMusicLight activity = controller.get();
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        BaseFragment page = activity.getFragmentAdapter().getCurrentFragment();
        System.out.println("state: " + controller.get().getLifecycle().getCurrentState());
        System.out.println("tab shown: " + tabHost.getCurrentTabTag() + " of " + tabHost.getTabWidget().getTabCount() + " tabs");
        System.out.println("page shown: " + (page == null ? "none" : page.getClass().getSimpleName()));
        // Prints 3 only when an accepted device's audio profile is connected.
        System.out.println("lamp state (0 off, 1 on, 2 connecting, 3 connected): " + activity.getBluetoothManager().getState());

        View root = activity.getWindow().getDecorView();
        // 720 by 1280 pixels; the exact measure specs force the window to that size whatever its
        // views ask for.
        int width = 720;
        int height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // The target directory must already exist; otherwise opening the stream throws and start
        // fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getPath());
    }
}

/*
 * Checks which page the activity's fragment adapter shows after tab changes, button touches, back
 * clicks, rotation and recreation. Pages are found by tag through the adapter, and visibility is
 * judged with isHidden, because pages left behind stay findable but hidden. Some tests add
 * fragments straight through the support fragment manager to reach pages that no button leads to.
 */
package com.cyvirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.cyvirel.app.fragment.BluetoothTestFragment;
import com.cyvirel.app.fragment.CameraColorPickFragment;
import com.cyvirel.app.fragment.ColorFragment;
import com.cyvirel.app.fragment.EffectFragment;
import com.cyvirel.app.fragment.FlickerFragment;
import com.cyvirel.app.fragment.GradientFragment;
import com.cyvirel.app.fragment.LightControlFragment;
import com.cyvirel.app.fragment.LocalFragmentManager;
import com.cyvirel.app.fragment.MusicListFragment;
import com.cyvirel.app.fragment.MusicPlayerFragment;
import com.cyvirel.app.fragment.LampFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class NavigationTest extends AppTestBase {

    private LocalFragmentManager navigator() {
        return activity.getFragmentAdapter();
    }

    @Test
    public void eachTabShowsItsPage() {
        // The control tab shows the colour page both at start and when selected again after other
        // tabs.
        start(true);
        assertTrue(navigator().getCurrentFragment() instanceof ColorFragment);
        selectTab("tag.music");
        assertTrue(navigator().getCurrentFragment() instanceof MusicPlayerFragment);
        selectTab("tag.setting.list");
        assertTrue(navigator().getCurrentFragment() instanceof BluetoothTestFragment);
        selectTab("tag.control");
        assertTrue(navigator().getCurrentFragment() instanceof ColorFragment);
    }

    @Test
    public void effectsOpensTheEffectPageWithEachModeInsideAndBackReturnsToControl() {
        start(true);
        connectLamp();
        // With a lamp connected, effects opens the effect page with the flicker page created and
        // shown inside it.
        touch(activity.findViewById(R.id.btn_effects));
        assertTrue(navigator().getCurrentFragment() instanceof EffectFragment);
        assertTrue(navigator().findFragment("tag.effect.flicker") instanceof FlickerFragment);
        assertFalse(navigator().findFragment("tag.effect.flicker").isHidden());

        // Choosing gradient creates its page and hides flicker. Choosing rainbow creates no page
        // under its tag, yet it still hides gradient.
        click(navigator().getCurrentFragment().getView().findViewById(R.id.layout_gradient));
        assertTrue(navigator().findFragment("tag.effect.gradient") instanceof GradientFragment);
        assertTrue(navigator().findFragment("tag.effect.flicker").isHidden());

        click(navigator().getCurrentFragment().getView().findViewById(R.id.layout_rainbow));
        assertNull(navigator().findFragment("tag.effect.rainbow"));
        assertTrue(navigator().findFragment("tag.effect.gradient").isHidden());

        // Back shows the colour page again and leaves the effect page findable but hidden.
        click(navigator().getCurrentFragment().getView().findViewById(R.id.title_back));
        assertTrue(navigator().getCurrentFragment() instanceof ColorFragment);
        assertFalse(navigator().getCurrentFragment().isHidden());
        assertTrue(navigator().findFragment("tag.effect").isHidden());
    }

    @Test
    public void cameraOpensTheCameraPageAndBackReturnsToControl() {
        start(true);
        touch(activity.findViewById(R.id.btn_camera));
        assertTrue(navigator().getCurrentFragment() instanceof CameraColorPickFragment);
        click(navigator().getCurrentFragment().getView().findViewById(R.id.title_back));
        assertTrue(navigator().getCurrentFragment() instanceof ColorFragment);
    }

    @Test
    public void switchingTabsClosesAnOpenPage() {
        start(true);
        // After leaving the tab and coming back, the colour page is shown and the camera page is
        // hidden rather than removed.
        touch(activity.findViewById(R.id.btn_camera));
        selectTab("tag.music");
        selectTab("tag.control");
        assertTrue(navigator().getCurrentFragment() instanceof ColorFragment);
        assertFalse(navigator().getCurrentFragment().isHidden());
        assertTrue(navigator().findFragment("tag.camera.pick.color").isHidden());
    }

    @Test
    public void pagesWithNoWayToThemOpenWhenMade() {
        start(true);
        // These pages are added directly, and the one tagged light reaches the resumed state.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.id_content, new LampFragment())
                .add(R.id.id_content, new MusicListFragment())
                .add(R.id.id_content, new LightControlFragment(), "light").commitNow();
        settle();
        LightControlFragment light = (LightControlFragment) activity.getSupportFragmentManager().findFragmentByTag("light");
        assertTrue(light.isResumed());
    }

    @Test
    public void lightControlWithNoLampOpensTheDeviceListPage() {
        start(true);
        LightControlFragment light = new LightControlFragment();
        // Tagged tag.control, this page's switch with no lamp connected opens a
        // BluetoothTestFragment tagged tag.bluetooth.device.list.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.id_content, light, "tag.control").commitNow();
        settle();
        click(light.getView().findViewById(R.id.light_swtich));
        assertTrue(navigator().getCurrentFragment() instanceof BluetoothTestFragment);
        assertEquals("tag.bluetooth.device.list", navigator().getCurrentFragment().getTag());
    }

    @Test
    public void withNoAdapterTheDialogShowsAndTheControlTabOpens() {
        // With Bluetooth reported as unsupported, launch shows an alert dialog and still lands on
        // the colour page.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(navigator().getCurrentFragment() instanceof ColorFragment);
    }

    @Test
    public void rotatingStartsAFreshActivityOnTheControlTab() {
        start(true);
        // A landscape change makes the activity finish and start a new instance of itself. The new
        // controller is built from that started intent, and it opens on the colour page.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BTMusicLight.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(BTMusicLight.class, next).setup();
        activity = controller.get();
        settle();
        assertTrue(navigator().getCurrentFragment() instanceof ColorFragment);
    }

    @Test
    public void recreatedWithTheLampConnectedTheControlPageStillSends() {
        start(true);
        connectLamp();
        // Recreating while connected keeps the connected title background. Frames sent during
        // recreation are discarded first, so only the red button's single frame is compared.
        controller.recreate();
        activity = controller.get();
        heardFrames();
        assertTrue(navigator().getCurrentFragment() instanceof ColorFragment);
        assertEquals(R.drawable.bt_connected_bg,
                shadowOf(activity.findViewById(R.id.title_bluetooth).getBackground()).getCreatedFromResId());
        touch(activity.findViewById(R.id.btn_red));
        assertEquals(show(Collections.singletonList(frame(0x08, 255, 0, 0))), show(heardFrames()));
    }
}

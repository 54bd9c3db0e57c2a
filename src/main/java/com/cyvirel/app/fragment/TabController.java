/*
 * Maps each navigator tag to the page class that LocalFragmentManager opens for it; showTag and
 * selectTag call getFragmentClass and treat a null answer as no page to open.
 */
package com.cyvirel.app.fragment;

import com.cyvirel.bluetooth.DeviceFilter;
import com.cyvirel.bluetooth.signal.SignalSender;

/**
 * Knows which page class each navigator tag shows. Tags without a class open no page.
 */
public class TabController {
    private LocalFragmentManager localFragmentManager;

    public TabController(DeviceFilter bluetoothManager, SignalSender sender) {
    }

    public void setLocalFragmentManager(LocalFragmentManager localFragmentManager) {
        this.localFragmentManager = localFragmentManager;
    }

    /**
     * Matched with a String switch, so a null tag throws NullPointerException. The settings list
     * and the Bluetooth device list share one class, but the navigator keys pages by tag, so each
     * tag gets its own BluetoothTestFragment.
     */
    public Class<? extends BaseFragment> getFragmentClass(String tag) {
        switch (tag) {
            case "tag.control":
                return ColorFragment.class;
            case "tag.music":
                return MusicPlayerFragment.class;
            case "tag.setting.list":
            case "tag.bluetooth.device.list":
                return BluetoothTestFragment.class;
            case "tag.effect":
                return EffectFragment.class;
            case "tag.effect.flicker":
                return FlickerFragment.class;
            case "tag.effect.gradient":
                return GradientFragment.class;
            case "tag.effect.bougie":
                return ColorBarFragment.class;
            case "tag.camera.pick.color":
                return CameraColorPickFragment.class;
            default:
                return null;
        }
    }
}

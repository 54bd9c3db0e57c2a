package com.cyvirel.bluetooth;

import android.bluetooth.BluetoothDevice;

public class DeviceUtils {
    /**
     * The name the user gave the device, else its own name.
     */
    public static String getAlias(BluetoothDevice device) {
        String alias = device.getAlias();
        return alias != null ? alias : device.getName();
    }

    public static void setAlias(BluetoothDevice device, String alias) {
        device.setAlias(alias);
    }

    /**
     * Starts pairing; true when it started, and the connect then waits for the bond.
     */
    public static boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }
}

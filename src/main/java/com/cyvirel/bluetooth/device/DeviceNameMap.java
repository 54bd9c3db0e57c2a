/*
 * Maps Bluetooth device names to device-type keys through one fixed table, which the static
 * initializer fills once when the class loads. lookupDeviceType logs the name it gets and returns
 * the matching type, or null when the name has no entry.
 */
package com.cyvirel.bluetooth.device;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DeviceNameMap {
    private static final Map<String,String> deviceTypes;

    /**
     * Matches names exactly and case-sensitively, so "smart-lamp" is not found although
     * "Smart-Lamp" is.
     */
    public static boolean hasModel(String name) {
        return deviceTypes.containsKey(name);
    }

    /**
     * Returns null for unknown names. For example, "Smart-Bulb1" gives "rgb.color.bulb" and
     * "Smart-Bulb2" gives null.
     */
    public static String lookupDeviceType(String name) {
        Log.e("apps", "name = " + name);
        String result = null;
        if(hasModel(name)){
            result = deviceTypes.get(name);
        }

        return result;
    }

    static {
        // Several names share one type, so the table goes only from name to type, not back.
        deviceTypes = new HashMap<String,String>();
        deviceTypes.put("SP01", "device.desk.lamp");
        deviceTypes.put("F-3066-151", "device.desk.lamp");
        deviceTypes.put("BT Speaker", "two.color.bulb");
        deviceTypes.put("BLUEAUDIO", "rgb.color.bulb");
        deviceTypes.put("DE-Power", "rgb.color.bulb2");
        deviceTypes.put("DOSS ALONSO", "device.desk.lamp");
        deviceTypes.put("Y104", "device.desk.lamp");
        deviceTypes.put("IS1684S_151", "device.desk.lamp");
        deviceTypes.put("DeSmart-Lamp", "device.desk.lamp");
        deviceTypes.put("DeSmart-Bulb", "rgb.color.bulb");
        deviceTypes.put("Smart-Lamp", "device.desk.lamp");
        deviceTypes.put("Smart-Bulb", "rgb.color.bulb");
        deviceTypes.put("Smart-Bulb1", "rgb.color.bulb");
        deviceTypes.put("Smart-Lamp1", "device.desk.lamp");
    }
}

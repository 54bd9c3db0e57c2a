package com.cyvirel.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

/**
 * A2DP through the system's profile proxy. connect and disconnect are hidden on BluetoothA2dp, so
 * they are reached by reflection on the proxy.
 */
public class AudioProfile implements DeviceProfile {
    public static final ParcelUuid AUDIO_SOURCE = ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid AUDIO_SINK = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
    private BluetoothProfile proxy;

    void setProxy(BluetoothProfile proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean connect(BluetoothDevice device) {
        return invoke("connect", device);
    }

    @Override
    public boolean disconnect(BluetoothDevice device) {
        return invoke("disconnect", device);
    }

    private boolean invoke(String method, BluetoothDevice device) {
        if (proxy == null) {
            return false;
        }
        try {
            return (Boolean) proxy.getClass().getMethod(method, BluetoothDevice.class).invoke(proxy, device);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int getState(BluetoothDevice device) {
        return proxy == null ? BluetoothProfile.STATE_DISCONNECTED : proxy.getConnectionState(device);
    }

    @Override
    public boolean supports(BluetoothDevice device) {
        return proxy != null;
    }

    @Override
    public boolean acceptsIncoming() {
        return true;
    }

    @Override
    public boolean autoConnects() {
        return true;
    }

    /**
     * The system keeps its own connection policy for a bonded sink; nothing is stored here.
     */
    @Override
    public void setPreferred(BluetoothDevice device, boolean preferred) {
    }
}

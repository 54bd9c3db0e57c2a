package com.cyvirel.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth profile a ManagedDevice can connect through. States are BluetoothProfile's: 0
 * disconnected, 1 connecting, 2 connected, 3 disconnecting.
 */
public interface DeviceProfile {
    boolean connect(BluetoothDevice device);

    boolean disconnect(BluetoothDevice device);

    int getState(BluetoothDevice device);

    boolean supports(BluetoothDevice device);

    boolean acceptsIncoming();

    boolean autoConnects();

    void setPreferred(BluetoothDevice device, boolean preferred);
}

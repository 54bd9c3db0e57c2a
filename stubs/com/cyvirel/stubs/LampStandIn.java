/*
 * Stand-in for the lamp, a Bluetooth device that is not rebuilt here. Under Robolectric it makes
 * the lamp a bonded device named BLUEAUDIO offering the A2DP sink, serves an A2DP proxy that
 * connects and disconnects it with the system's connection-state broadcast, and gives this host
 * the A2DP source UUID that the phone's Bluetooth stack would report.
 */
package com.cyvirel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LampStandIn implements BluetoothProfile {
    public static final String LAMP_ADDRESS = "00:11:22:33:44:55";
    public static final ParcelUuid AUDIO_SINK = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final Map<BluetoothDevice, Integer> states = new HashMap<BluetoothDevice, Integer>();
    private final Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();

    private LampStandIn(Context context) {
        this.context = context;
    }

    /**
     * Turns the adapter on, serves the A2DP proxy and, with lampBonded, bonds the lamp.
     */
    public static LampStandIn install(Context context, boolean lampBonded) {
        shadowOf((Application) context.getApplicationContext()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        LampStandIn lamp = new LampStandIn(context.getApplicationContext());
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, lamp);
        if (lampBonded) {
            lamp.bond(LAMP_ADDRESS, "BLUEAUDIO");
        }
        return lamp;
    }

    /**
     * Adds a bonded device of that name offering the A2DP sink.
     */
    public BluetoothDevice bond(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{AUDIO_SINK});
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(bonded));
        return device;
    }

    public BluetoothDevice getLamp() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LAMP_ADDRESS);
    }

    public boolean connect(BluetoothDevice device) {
        if (getConnectionState(device) == STATE_CONNECTED) {
            return true;
        }
        move(device, STATE_CONNECTING);
        move(device, STATE_CONNECTED);
        return true;
    }

    public boolean disconnect(BluetoothDevice device) {
        move(device, STATE_DISCONNECTED);
        return true;
    }

    /**
     * Like the system, tells of a change only.
     */
    private void move(BluetoothDevice device, int state) {
        int previous = getConnectionState(device);
        if (previous == state) {
            return;
        }
        states.put(device, state);
        Intent intent = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        intent.putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous);
        context.sendBroadcast(intent);
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return getDevicesMatchingConnectionStates(new int[]{STATE_CONNECTED});
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] wanted) {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        for (Map.Entry<BluetoothDevice, Integer> entry : states.entrySet()) {
            for (int state : wanted) {
                if (entry.getValue() == state) {
                    devices.add(entry.getKey());
                }
            }
        }
        return devices;
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        Integer state = states.get(device);
        return state == null ? STATE_DISCONNECTED : state;
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}

/*
 * Keeps one Bluetooth hub per process, built lazily from the application context. The hub wires a
 * DeviceManager, a BluetoothLink and a BtManager around the same adapter, and hands itself to the
 * last two. The device lists come from the DeviceManager and are narrowed by a static name prefix
 * that every caller shares. The bonded list, the round-robin pick and the overall state are all
 * built on that accepted list. Two notifiers carry device and service events to whoever registers,
 * and the signal sender stays null until it is set from outside.
 */
package com.cyvirel.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.cyvirel.bluetooth.signal.SignalSender;

import java.util.ArrayList;

/**
 * The app's Bluetooth hub, one per process: the adapter, the link to the lamp, the devices whose
 * name the filter accepts, the listeners, and the sender that plays the lamp's commands.
 */
public class DeviceFilter {
    private static DeviceFilter instance;
    /**
     * Static, so it applies both to the hub and to accept calls made without one; null means no
     * filtering.
     */
    private static String nameFilter;
    private final BluetoothAdapter adapter;
    private final DeviceManager deviceManager;
    private final BluetoothLink link;
    private final BtManager btManager;
    private final Notifier<ConnectionCallback> deviceNotifier = new Notifier<ConnectionCallback>();
    private final Notifier<ConnectionListener> serviceNotifier = new Notifier<ConnectionListener>();
    private SignalSender sender;
    /**
     * Turn counter for nextDevice: it only ever grows, and each pick reduces it modulo the current
     * list size.
     */
    private int nextIndex = 0;

    private DeviceFilter(Context context, BluetoothAdapter adapter) {
        this.adapter = adapter;
        deviceManager = new DeviceManager(context);
        link = new BluetoothLink(context, adapter, this);
        btManager = new BtManager(context, adapter, this, deviceManager, link);
    }

    /**
     * Null where the device has no Bluetooth adapter.
     */
    public static synchronized DeviceFilter getInstance(Context context) {
        if (instance == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Nothing is cached in this case, so a later call looks for the adapter again.
            if (adapter == null) {
                return null;
            }
            // The application context is kept so that the long-lived hub holds no activity or
            // other short-lived caller.
            instance = new DeviceFilter(context.getApplicationContext(), adapter);
        }
        return instance;
    }

    public static void setNameFilter(String name) {
        nameFilter = name;
    }

    /**
     * True when the device's name starts with the name filter, or no filter is set.
     */
    public static boolean accept(ManagedDevice device) {
        String name = device.getBluetoothName();
        return nameFilter == null || (name != null && name.startsWith(nameFilter));
    }

    public BtManager getAdapter() {
        return btManager;
    }

    public BluetoothLink getLink() {
        return link;
    }

    public Notifier<ConnectionCallback> getDeviceNotifier() {
        return deviceNotifier;
    }

    public Notifier<ConnectionListener> getServiceNotifier() {
        return serviceNotifier;
    }

    public void setSignalSender(SignalSender sender) {
        this.sender = sender;
    }

    public SignalSender getSender() {
        return sender;
    }

    /**
     * The accepted devices.
     */
    public ArrayList<ManagedDevice> getDevices() {
        ArrayList<ManagedDevice> devices = new ArrayList<ManagedDevice>();
        for (ManagedDevice device : deviceManager.getDevices()) {
            if (accept(device)) {
                devices.add(device);
            }
        }
        return devices;
    }

    public ArrayList<ManagedDevice> getBondedDevices() {
        ArrayList<ManagedDevice> devices = getDevices();
        // Walks from the end so that a removal does not shift the next element to be checked.
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (devices.get(i).getBondState() != BluetoothDevice.BOND_BONDED) {
                devices.remove(i);
            }
        }
        return devices;
    }

    public void clearDevices() {
        deviceManager.clear();
    }

    public ManagedDevice getConnectedDevice() {
        // Returns the first accepted device, in DeviceManager order, with any audio profile
        // connected; null when there is none.
        for (ManagedDevice device : getDevices()) {
            if (device.isAnyAudioConnected()) {
                return device;
            }
        }
        return null;
    }

    /**
     * The bonded devices in turn, or null when there is none.
     */
    public ManagedDevice nextDevice() {
        ArrayList<ManagedDevice> devices = getBondedDevices();
        if (devices.isEmpty()) {
            return null;
        }
        // With two bonded devices, successive calls give the first, the second, then the first
        // again; if the list size changes between calls, the turn order jumps.
        return devices.get(nextIndex++ % devices.size());
    }

    public void selectDevice(ManagedDevice device) {
        if (device != null) {
            device.setUserSelected(true);
        }
    }

    public void releaseDevice(ManagedDevice device) {
        device.disconnectAllProfiles();
    }

    /**
     * Drops the device and its selection.
     */
    public void finishDevice(ManagedDevice device) {
        device.setUserSelected(false);
        releaseDevice(device);
    }

    /**
     * 0 Bluetooth off, 1 on with no lamp connected, 2 a lamp connecting, 3 a lamp's audio connected.
     */
    public int getState() {
        // An adapter that is off gives 0, whatever the devices report.
        if (!adapter.isEnabled()) {
            return 0;
        }
        int state = 1;
        for (ManagedDevice device : getDevices()) {
            int audioState = device.getAudioProfileState();
            // One connected device wins at once, while a connecting one only raises the result to
            // 2: [connecting, connected] gives 3 and [connecting, disconnected] gives 2.
            if (audioState == BluetoothProfile.STATE_CONNECTED) {
                return 3;
            } else if (audioState == BluetoothProfile.STATE_CONNECTING) {
                state = 2;
            }
        }
        return state;
    }

    public boolean isReady() {
        return getState() == 3;
    }
}

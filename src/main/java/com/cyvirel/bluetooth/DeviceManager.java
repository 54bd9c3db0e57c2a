/*
 * Keeps a registry of ManagedDevice wrappers and routes per-device requests to them. Entries are
 * added only through createDevice, and most other methods find an entry with findDevice and
 * forward the call to it, doing nothing when no entry matches. The list is guarded by this
 * instance's monitor, and readers get copies so they can iterate without holding the lock. When
 * the adapter turns off, unbonded entries are dropped and bonded ones are reset, while clear
 * empties the list.
 */
package com.cyvirel.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public final class DeviceManager {

    /**
     * Kept in insertion order, which getShuffledDevices rotates and findDevice scans from the
     * front.
     */
    private final List<ManagedDevice> devices = new ArrayList<>();

    private Context context;

    DeviceManager(Context context) {
        this.context = context;
    }

    /**
     * Does not check for an existing entry, so the same BluetoothDevice can be wrapped twice;
     * findDevice then returns the earlier wrapper.
     */
    synchronized ManagedDevice createDevice(BtManager btManager, BluetoothLink link, BluetoothDevice device) {
        ManagedDevice d = new ManagedDevice(context, btManager, link, device);
        devices.add(d);
        return d;
    }

    // 返回所有设备的列表
    public synchronized Collection<ManagedDevice> getDevices() {
        // A fresh copy, so callers can iterate or modify it without holding the lock or changing
        // the registry.
        return new ArrayList<>(devices);
    }

    // bt状态变化时更新状态
    public synchronized void onBluetoothStateChanged(int bluetoothState) {
        // Only turning off prunes the list. Unbonded devices are removed; bonded ones stay with
        // their profile states reset to disconnected.
        if (bluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
            // Walking backwards lets remove(i) run inside the loop without shifting entries not
            // yet visited.
            for (int i = devices.size() - 1; i >= 0; i--) {
                ManagedDevice d = devices.get(i);

                if (d.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Busy is cleared before removal, so listeners of the dropped device are told
                    // it is idle.
                    d.setBusy(false);

                    // 移除未配对的设备
                    devices.remove(i);
                } else {
                    d.resetProfileStates();
                }
            }
        }
    }

    public void reloadDeviceName(BluetoothDevice device) {
        // Only the lookup runs under the lock; the name reload then runs outside it, and an
        // unknown device is ignored.
        ManagedDevice managedDevice = findDevice(device);
        if (managedDevice != null) {
            managedDevice.reloadName();
        }
    }

    public void setDeviceUserRequested(BluetoothDevice device, boolean requested) {
        ManagedDevice managedDevice = findDevice(device);
        if (managedDevice != null) {
            managedDevice.setUserRequested(requested);
        }
    }

    /**
     * With the flag false nothing happens; with it true only the busy flags are cleared, and no
     * profile is disconnected here.
     */
    public synchronized void disconnectAll(boolean shouldDisconnectAll) {
        if (!shouldDisconnectAll) {
            return;
        }

        // Iterate from last to first, clearing the busy flag of each device
        for (int i = devices.size() - 1; i >= 0; i--) {
            devices.get(i).setBusy(false);
        }
    }

    // returns the first ManagedDevice matching, or null
    synchronized ManagedDevice findDevice(BluetoothDevice device) {
        // Matches by BluetoothDevice.equals; a null argument matches nothing and yields null.
        for (ManagedDevice managedDevice : devices) {
            BluetoothDevice d = managedDevice.getDevice();
            if (d.equals(device)) {
                return managedDevice;
            }
        }
        return null;
    }

    // Returns a copy of the devices list rotated by a random offset
    public synchronized Collection<ManagedDevice> getShuffledDevices() {
        ArrayList<ManagedDevice> result;
        // The cast holds because getDevices returns an ArrayList copy, so the rotation never
        // changes the registry.
        ArrayList<ManagedDevice> original = (ArrayList<ManagedDevice>) getDevices();
        result = new ArrayList<>();
        Random random = new Random();
        int size = original.size();

        if (size > 1) {
            // Example: with four devices and startIndex 2, the result holds indexes 2, 3, 0, 1;
            // startIndex 0 keeps the original order.
            int startIndex = random.nextInt(size);

            // Add items from startIndex to end
            for (int i = startIndex; i < size; i++) {
                result.add(original.get(i));
            }
            // Add items from 0 to startIndex
            for (int i = 0; i < startIndex; i++) {
                result.add(original.get(i));
            }
        } else {
            // Empty and single-entry lists return the copy itself, since a rotation cannot change
            // their order.
            result = original;
        }
        return result;
    }

    public void setDeviceSelected(BluetoothDevice device, boolean selected) {
        ManagedDevice managedDevice = findDevice(device);
        if (managedDevice != null) {
            managedDevice.setUserSelected(selected);
        }
    }

    public synchronized void clear() {
        // Only drops the wrappers; their listeners and profile connections are left as they are.
        devices.clear();
    }

    public synchronized void reloadDevice(BluetoothDevice device) {
        ManagedDevice managedDevice = findDevice(device);
        if (managedDevice != null) {
            managedDevice.reload();
        }
    }

    public void markDeviceSelected(BluetoothDevice device, boolean selected) {
        ManagedDevice managedDevice = findDevice(device);
        if (managedDevice != null) {
            managedDevice.setUserSelected(selected);
        }
    }

    /**
     * Runs ManagedDevice.refresh, which can reconnect profiles, while this manager's lock is held.
     */
    public synchronized void refreshDevice(BluetoothDevice device) {
        ManagedDevice managedDevice = findDevice(device);
        if (managedDevice != null) {
            managedDevice.refresh();
        }
    }
}

/*
 * Registers itself for adapter, discovery, device and A2DP broadcasts when built, and wraps the
 * adapter's state, scanning and host UUIDs. onReceive turns each broadcast into updates on the
 * ManagedDevice for that BluetoothDevice, found through DeviceManager or created on first sight,
 * then into callbacks on the filter's device notifier and on BluetoothLink.
 */
package com.cyvirel.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

/**
 * The Bluetooth adapter: its state, scanning and host UUIDs. Turns the system's Bluetooth
 * broadcasts into calls on the devices and on the filter's listeners.
 */
public class BtManager extends BroadcastReceiver {
    private final BluetoothAdapter adapter;
    private final DeviceFilter filter;
    private final DeviceManager deviceManager;
    private final BluetoothLink link;

    BtManager(Context context, BluetoothAdapter adapter, DeviceFilter filter, DeviceManager deviceManager, BluetoothLink link) {
        this.adapter = adapter;
        this.filter = filter;
        this.deviceManager = deviceManager;
        this.link = link;
        IntentFilter actions = new IntentFilter();
        actions.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        actions.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        actions.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        actions.addAction(BluetoothDevice.ACTION_FOUND);
        actions.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        actions.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        actions.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
        actions.addAction(BluetoothDevice.ACTION_UUID);
        actions.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        // Broadcasts can arrive as soon as this object exists, before onBluetoothOn loads the
        // bonded devices; findOrCreate covers devices not yet listed.
        context.registerReceiver(this, actions);
    }

    public int getAdapterState() {
        return adapter.getState();
    }

    public boolean isScanning() {
        return adapter.isDiscovering();
    }

    /**
     * true starts discovery only when none is running, so a repeated call does not restart a scan;
     * false cancels.
     */
    public void startDiscovery(boolean start) {
        if (!start) {
            cancelDiscovery();
        } else if (!adapter.isDiscovering()) {
            adapter.startDiscovery();
        }
    }

    public void cancelDiscovery() {
        adapter.cancelDiscovery();
    }

    public ParcelUuid[] getUuids() {
        return adapter.getUuids();
    }

    /**
     * Loads the bonded devices into the device list.
     */
    public void onBluetoothOn() {
        // Devices already listed are kept as they are, so calling this again adds no duplicates.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            findOrCreate(device);
        }
    }

    private ManagedDevice findOrCreate(BluetoothDevice device) {
        ManagedDevice managedDevice = deviceManager.findDevice(device);
        // A device seen for the first time is created and listed, so each branch below works on a
        // ManagedDevice even for an unknown address.
        return managedDevice != null ? managedDevice : deviceManager.createDevice(this, link, device);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Null for adapter and discovery broadcasts; only the device branches read it.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // The device list learns the new state before the callbacks do, and the link resets
            // its listeners last.
            deviceManager.onBluetoothStateChanged(state);
            for (ConnectionCallback callback : filter.getDeviceNotifier().getListeners()) {
                callback.onBluetoothStateChanged(state);
            }
            link.onAdapterStateChanged(state);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)
                || BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            for (ConnectionCallback callback : filter.getDeviceNotifier().getListeners()) {
                // One callback for both actions: true when discovery started, false when it
                // finished.
                callback.onScanChanged(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action));
            }
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            ManagedDevice managedDevice = findOrCreate(device);
            // A broadcast without an RSSI extra stores Short.MIN_VALUE.
            managedDevice.setRssi(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
            managedDevice.setBluetoothClass((BluetoothClass) intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS));
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            ManagedDevice managedDevice = findOrCreate(device);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            managedDevice.onBondStateChanged(state);
            deviceManager.refreshDevice(device);
            // Only reaching BOND_BONDED is announced; bonding and unbonding just update the
            // device.
            if (state == BluetoothDevice.BOND_BONDED) {
                for (ConnectionCallback callback : filter.getDeviceNotifier().getListeners()) {
                    callback.onDeviceBonded(managedDevice);
                }
            }
        } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
            // A new name reloads only the name, a new class reloads the whole device.
            deviceManager.reloadDeviceName(device);
        } else if (BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
            deviceManager.reloadDevice(device);
        } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
            deviceManager.refreshDevice(device);
        } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            ManagedDevice managedDevice = findOrCreate(device);
            // A broadcast without a state counts as disconnected.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            // The device's own record and listeners are updated before the app-wide callbacks.
            managedDevice.setProfileState(link.getAudioProfile(), state);
            managedDevice.notifyChanged();
            // Listeners read 10 disconnected, 11 connecting, 12 connected.
            for (ConnectionCallback callback : filter.getDeviceNotifier().getListeners()) {
                // STATE_DISCONNECTING, 3, arrives as 13.
                callback.onProfileStateChanged(managedDevice, 10 + state);
            }
            // The previous state lets the link tell a failed attempt from a dropped connection;
            // when missing it counts as disconnected.
            link.onAudioStateChanged(managedDevice, state,
                    intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED));
        }
    }
}

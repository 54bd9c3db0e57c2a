/*
 * Wraps one BluetoothDevice with its cached alias, class, signal strength and resolved profiles,
 * and drives the connection of those profiles. Construction loads the alias and class, then tries
 * to resolve profiles from the device and host UUIDs through the link. Connecting first checks
 * bonding: an unbonded device starts pairing and sets pendingConnect, and onBondStateChanged
 * resumes the connect once bonded. connectProfiles then picks profiles by the auto-connect flag,
 * and a connected report from setProfileState makes a pending profile known. Visible changes are
 * pushed to registered DeviceListeners, and a static connectStage records how far the latest
 * attempt of any instance got.
 */
package com.cyvirel.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cyvirel.bluetooth.device.DeviceNameMap;
import com.cyvirel.bluetooth.signal.AudioAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Wraps a BluetoothDevice together with its profiles, alias and listeners.
 */
public class ManagedDevice implements Comparable {
    private final Context context;
    private final BtManager btManager;
    private final BluetoothLink link;
    private final BluetoothDevice device;
    private String alias;
    private short rssi;
    private BluetoothClass bluetoothClass;
    private boolean busy;
    private boolean pendingConnect;
    private boolean autoConnect;
    private long lastConnectTime;
    /**
     * Written by setProfileState and resetProfileStates; getProfileState asks the profile itself
     * and does not read this map.
     */
    private HashMap<DeviceProfile, Integer> profileStates;
    private final List<DeviceProfile> profiles = new ArrayList<>();
    /**
     * Both lists are handed to link.resolveProfiles; setProfileState moves a profile from here
     * into profiles on its first connected report.
     */
    private final List<DeviceProfile> pendingProfiles = new ArrayList<>();
    private final Collection<DeviceListener> listeners = new ArrayList<>();
    /**
     * Static, so shared by every instance. Values set here: 0 at the start of connectProfiles, 1
     * when there are no profiles, 11 before a UUID refresh, 12 to 14 as refreshUuids progresses, 3
     * when bonding blocks a profile, 4 when profile.connect accepts, and 5 on the auto-profile
     * fallback.
     */
    public static int connectStage;
    private String displayName = null;
    private boolean userRequested = false;
    private boolean userSelected = false;
    private boolean reconnectPending = false;
    private boolean unbonding = false;

    // Constructor
    ManagedDevice(Context context, BtManager btManager, BluetoothLink link, BluetoothDevice device) {
        this.context = context;
        this.btManager = btManager;
        this.link = link;
        this.device = device;
        this.profileStates = new HashMap<>();
        // No listener can be registered yet, so the notify inside init reaches nobody. If
        // connectStage is 11 or more from another instance, this refresh also advances it.
        init();
        // Look up device type name from device name
        this.displayName = DeviceNameMap.lookupDeviceType(device.getName());
    }

    /**
     * Callbacks run while the listeners lock is held. An exception from one listener ends the
     * loop, so the listeners after it miss this change.
     */
    private void notifyListeners() {
        synchronized(listeners) {
            try {
                for(DeviceListener listener : listeners) {
                    listener.onDeviceChanged();
                }
            } catch(Exception e) {
                // Ignored
            }
        }
    }

    /**
     * TextUtils.isEmpty covers both null and "", so either falls back to the hardware address.
     */
    private void loadName() {
        alias = DeviceUtils.getAlias(device);
        if(TextUtils.isEmpty(alias)) {
            alias = device.getAddress();
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    /**
     * A true flag selects profiles that accept incoming connections, and a false flag selects
     * those that auto-connect. Each selected profile must also report that it supports this
     * device.
     */
    private void connectProfiles(boolean isAutoConnect) {
        connectStage = 0;
        // With no known profiles nothing is connected. A bonded device only refreshes its UUIDs so
        // a later call has profiles to use.
        if(profiles.isEmpty()) {
            connectStage = 1;
            try {
                if(device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    return;
                }
                Log.d("error1", "updateProfiles 0");
                connectStage = 11;
                // Only reached for a bonded device; this path starts the 11 to 14 stage trace, and
                // no profile is connected in this call.
                refreshUuids();
            } catch(Exception e) {
                Log.d("error1", "updateProfiles err");
            }
            return;
        } else {
            int count = 0;
            for(DeviceProfile profile : profiles) {
                boolean shouldConnect = isAutoConnect ? profile.acceptsIncoming() : profile.autoConnects();
                if(shouldConnect && profile.supports(device)) {
                    count++;
                    connectProfile(profile);
                }
            }
            // Example: three profiles, none selected and supported, so count stays 0 and every
            // auto-connect profile is marked preferred and connected instead.
            if(count == 0) {
                connectStage = 5;
                connectAutoProfiles();
            }
        }
    }

    private void init() {
        loadName();
        loadBluetoothClass();
        refreshUuids();
        busy = false;
        notifyListeners();
    }

    private void loadBluetoothClass() {
        bluetoothClass = device.getBluetoothClass();
    }

    /**
     * Returns true for both BOND_BONDING and BOND_BONDED, so a connect made during bonding goes
     * ahead.
     */
    private boolean ensureBondable() {
        // Pairing is requested and the caller stops; onBondStateChanged resumes the connect once
        // bonded.
        if(getBondState() == BluetoothDevice.BOND_NONE) {
            requestPairing();
            return false;
        }
        return true;
    }

    /**
     * Returns false and leaves the profile lists untouched if either UUID array is null. The stage
     * only advances when a caller first set it to 11 or more; for example, null device UUIDs leave
     * it at 12.
     */
    private boolean refreshUuids() {
        ParcelUuid[] deviceUuids = device.getUuids();
        Log.d("error1", "updateProfiles 0");
        if(connectStage >= 11) {
            connectStage = 12;
        }
        if(deviceUuids == null) {
            return false;
        }
        if(connectStage >= 11) {
            connectStage = 13;
        }
        Log.d("error1", "updateProfiles 1");
        ParcelUuid[] hostUuids = btManager.getUuids();
        if(hostUuids == null) {
            return false;
        }
        if(connectStage >= 11) {
            connectStage = 14;
        }
        Log.d("error1", "updateProfiles 2");
        link.resolveProfiles(deviceUuids, hostUuids, profiles, pendingProfiles, autoConnect, device);
        Log.d("error1", "updateProfiles 3");
        return true;
    }

    private void connectAutoProfiles() {
        if(!ensureBondable()) {
            return;
        }
        for(DeviceProfile profile : profiles) {
            if(profile.autoConnects()) {
                profile.setPreferred(device, true);
                connectProfile(profile);
            }
        }
    }

    /**
     * Every pair compares equal, so a stable sort keeps the existing order.
     */
    public int compareDevices(ManagedDevice other) {
        return 0;
    }

    public int getProfileState(DeviceProfile profile) {
        return profile.getState(device);
    }

    public short getRssi() {
        return rssi;
    }

    /**
     * BOND_BONDING changes nothing here. BOND_NONE forgets the profiles, so a later connect finds
     * the list empty.
     */
    void onBondStateChanged(int state) {
        if(state == BluetoothDevice.BOND_NONE) {
            profiles.clear();
            pendingConnect = false;
        }
        if(state == BluetoothDevice.BOND_BONDED) {
            if(pendingConnect) {
                // Runs as a non-auto connect; the flag is cleared after it returns.
                connect(false);
            }
            pendingConnect = false;
        }
    }

    void setBluetoothClass(BluetoothClass bluetoothClass) {
        if(bluetoothClass == null) {
            return;
        }
        // This is a reference comparison, so a different but equal BluetoothClass object still
        // replaces the field and notifies.
        if(this.bluetoothClass == bluetoothClass) {
            return;
        }
        this.bluetoothClass = bluetoothClass;
        notifyListeners();
    }

    public void addListener(DeviceListener listener) {
        synchronized(listeners) {
            // Duplicates, judged by equals, are ignored, so a listener is called once per change.
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    void setProfileState(DeviceProfile profile, int state) {
        profileStates.put(profile, state);
        // The profile moves from pending to known only once, but the flag and broadcast repeat
        // on every connected report.
        if(state == BluetoothProfile.STATE_CONNECTED) {
            if(!profiles.contains(profile)) {
                pendingProfiles.remove(profile);
                profiles.add(profile);
            }
            // Set for a connected report from any profile, audio or not, and the broadcast carries
            // no device extra.
            AudioAction.globalEnabled = true;
            broadcast("com.cyvirel.bluetooth.action.STATE_LC_DEVICE_CONNECTED");
        }
    }

    public void setAlias(String alias) {
        if(!this.alias.equals(alias)) {
            // Example: setAlias("") restores the hardware address locally and does not call
            // DeviceUtils.setAlias.
            if(TextUtils.isEmpty(alias)) {
                this.alias = device.getAddress();
            } else {
                this.alias = alias;
                DeviceUtils.setAlias(device, alias);
            }
            notifyListeners();
        }
    }

    void setRssi(short rssi) {
        if(this.rssi != rssi) {
            this.rssi = rssi;
            notifyListeners();
        }
    }

    void setBusy(boolean busy) {
        if(this.busy != busy) {
            this.busy = busy;
            notifyListeners();
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void removeListener(DeviceListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Synchronized on this device. When bonding is needed, pairing is requested and the stage
     * becomes 3. If profile.connect returns false, the system Bluetooth settings screen opens
     * instead.
     */
    synchronized void connectProfile(DeviceProfile profile) {
        if(!ensureBondable()) {
            connectStage = 3;
        } else {
            if(profile.connect(device)) {
                connectStage = 4;
            } else {
                Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                // Required when starting an activity from a non-Activity Context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    public void connect(boolean isAutoConnect) {
        if(!ensureBondable()) {
            return;
        }
        // Marks the start of the 5-second window in which refresh retries connecting.
        lastConnectTime = SystemClock.elapsedRealtime();
        connectProfiles(isAutoConnect);
    }

    /**
     * Re-reads only the class; the alias stays as cached.
     */
    void reload() {
        loadBluetoothClass();
        notifyListeners();
    }

    void disconnectProfile(DeviceProfile profile) {
        profile.disconnect(device);
    }

    public void setUserSelected(boolean selected) {
        userSelected = selected;
    }

    @Override
    public int compareTo(Object other) {
        return compareDevices((ManagedDevice) other);
    }

    void notifyChanged() {
        notifyListeners();
    }

    public void setUserRequested(boolean requested) {
        userRequested = requested;
    }

    public boolean isAudioProfile(DeviceProfile profile) {
        return profile instanceof AudioProfile;
    }

    /**
     * A read-only view backed by the live list, so it reflects later changes and throws on
     * modification.
     */
    List<DeviceProfile> getProfiles() {
        return Collections.unmodifiableList(profiles);
    }

    /**
     * Changes only the cached map; no profile is disconnected.
     */
    public void resetProfileStates() {
        for(DeviceProfile profile : getProfiles()) {
            profileStates.put(profile, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    boolean requestPairing() {
        // An active discovery is stopped before bonding starts.
        if(btManager.isScanning()) {
            btManager.cancelDiscovery();
        }
        // On failure the settings screen opens and pendingConnect keeps its previous value.
        if(!DeviceUtils.createBond(device)) {
            Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return false;
        } else {
            // The actual connect waits for onBondStateChanged(BOND_BONDED).
            pendingConnect = true;
            return true;
        }
    }

    public int getConnectStage() {
        return connectStage;
    }

    void refresh() {
        refreshUuids();
        // Example: connect at elapsed time 10000 ms and refresh at 13000 gives 15000 > 13000, so
        // the connect is retried; a refresh at 16000 does not retry.
        if(!profiles.isEmpty() && lastConnectTime + 5000L > SystemClock.elapsedRealtime()) {
            connectProfiles(false);
        }
        notifyListeners();
    }

    public boolean isAnyAudioConnected() {
        for(DeviceProfile profile : profiles) {
            // Asks each profile for its live state instead of reading profileStates.
            if(isAudioProfile(profile) && getProfileState(profile) == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
        }
        return false;
    }

    public void disconnectAllProfiles() {
        for(DeviceProfile profile : profiles) {
            disconnectProfile(profile);
        }
    }

    public int getAudioProfileState() {
        // Returns the state of the first audio profile only, or disconnected when there is none.
        for(DeviceProfile profile : profiles) {
            if(isAudioProfile(profile)) {
                return getProfileState(profile);
            }
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean isConnecting() {
        // Returns on the first in-between profile, and otherwise falls back to the bond state.
        for(DeviceProfile profile : profiles) {
            int state = getProfileState(profile);
            // The in-between states; bonding also counts as connecting.
            if(state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_DISCONNECTING) {
                return true;
            }
        }
        return getBondState() == BluetoothDevice.BOND_BONDING;
    }

    public String getAlias() {
        return alias;
    }

    public String getBluetoothName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    void reloadName() {
        loadName();
        notifyChanged();
    }

    public int getBondState() {
        return device.getBondState();
    }

    /**
     * Example: alias Speaker with an address ending in 5F gives Speaker5F; a null address, or one
     * of two characters or fewer, gives the alias alone.
     */
    public String getUniqueId() {
        String address = getAddress();
        String suffix = "";
        if (address != null && address.length() > 2) {
            suffix = address.substring(address.length() - 2, address.length());
        }
        return getAlias() + suffix;
    }

    public boolean isUserSelected() {
        return userSelected;
    }

    public boolean isUserRequested() {
        return userRequested;
    }

    /**
     * ManagedDevice 的接口监听接口
     * 负责接口回调事件
     */
    public interface DeviceListener {
        void onDeviceChanged();
    }
}

/*
 * Tracks the lamp's A2DP connection for the rest of the app. reconnect asks the adapter for the
 * A2DP proxy; when the system answers, onServiceConnected hands it to the shared AudioProfile.
 * BtManager forwards adapter and A2DP broadcasts to onAdapterStateChanged and onAudioStateChanged.
 * Each event goes to two listener sets, this class's ConnectionListener list and the filter's
 * service notifier, and every handler ends with onStateChanged.
 */
package com.cyvirel.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.bluetooth.BluetoothDevice;

import com.cyvirel.app.service.MusicBackgroundService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The link to the lamp: holds the A2DP service proxy and reports the lamp's audio connection.
 */
public class BluetoothLink implements BluetoothProfile.ServiceListener {
    private final Context context;
    private final BluetoothAdapter adapter;
    private final DeviceFilter filter;
    /**
     * One AudioProfile for every device; BtManager reads it through getAudioProfile to record each
     * device's A2DP state.
     */
    private final AudioProfile audioProfile = new AudioProfile();
    /**
     * Copy-on-write, so a listener can add or remove listeners during a notification without a
     * ConcurrentModificationException.
     */
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
    /**
     * True from an accepted request until the service disconnects, so reconnect never asks for a
     * second proxy meanwhile.
     */
    private boolean proxyRequested = false;
    private MusicBackgroundService musicService;

    public interface ConnectionListener {
        void onStateChanged();

        void onConnecting();

        void onConnected();

        void onDisconnected();

        /**
         * Bluetooth went off: the link starts over.
         */
        void onReset();
    }

    BluetoothLink(Context context, BluetoothAdapter adapter, DeviceFilter filter) {
        this.context = context;
        this.adapter = adapter;
        this.filter = filter;
    }

    public void addListener(ConnectionListener listener) {
        // Adding the same listener twice keeps one entry, so it hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Music playing on the phone pauses when the lamp's audio goes.
     */
    public void setMusicService(MusicBackgroundService musicService) {
        this.musicService = musicService;
    }

    AudioProfile getAudioProfile() {
        return audioProfile;
    }

    /**
     * Asks again for the A2DP service, unless it is held or asked for already.
     */
    public void reconnect() {
        if (!proxyRequested) {
            // A request the adapter refuses returns false, leaving the flag clear so the next
            // reconnect tries again.
            proxyRequested = adapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
        }
    }

    /**
     * Lists A2DP among the device's profiles when it offers the sink and this host the source.
     */
    public void resolveProfiles(ParcelUuid[] deviceUuids, ParcelUuid[] hostUuids, List<DeviceProfile> profiles,
                                List<DeviceProfile> pendingProfiles, boolean autoConnect, BluetoothDevice device) {
        // A2DP is listed only when the device offers the sink and this host the source, and never
        // twice; listing it also takes it off pendingProfiles.
        if (Arrays.asList(deviceUuids).contains(AudioProfile.AUDIO_SINK)
                && Arrays.asList(hostUuids).contains(AudioProfile.AUDIO_SOURCE)
                && !profiles.contains(audioProfile)) {
            profiles.add(audioProfile);
            pendingProfiles.remove(audioProfile);
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        audioProfile.setProxy(proxy);
        for (com.cyvirel.bluetooth.ConnectionListener listener : filter.getServiceNotifier().getListeners()) {
            listener.onServiceConnected();
        }
        notifyStateChanged();
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // With the proxy gone AudioProfile reports disconnected and refuses connect; clearing
        // proxyRequested lets reconnect ask again.
        audioProfile.setProxy(null);
        proxyRequested = false;
        for (com.cyvirel.bluetooth.ConnectionListener listener : filter.getServiceNotifier().getListeners()) {
            listener.onServiceDisconnected();
        }
        notifyStateChanged();
    }

    void onAdapterStateChanged(int state) {
        // Only STATE_OFF resets the listeners; turning on, on and turning off give just
        // onStateChanged.
        if (state == BluetoothAdapter.STATE_OFF) {
            for (ConnectionListener listener : listeners) {
                listener.onReset();
            }
        }
        notifyStateChanged();
    }

    /**
     * A lamp's A2DP state moved from previous to state.
     */
    void onAudioStateChanged(ManagedDevice device, int state, int previous) {
        // Events from devices the filter rejects are dropped whole, the closing onStateChanged
        // included.
        if (!DeviceFilter.accept(device)) {
            return;
        }
        List<com.cyvirel.bluetooth.ConnectionListener> services = filter.getServiceNotifier().getListeners();
        if (state == BluetoothProfile.STATE_CONNECTING) {
            for (ConnectionListener listener : listeners) {
                listener.onConnecting();
            }
        } else if (state == BluetoothProfile.STATE_CONNECTED) {
            for (ConnectionListener listener : listeners) {
                listener.onConnected();
            }
            for (com.cyvirel.bluetooth.ConnectionListener listener : services) {
                listener.onServiceConnectOnLine();
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            for (com.cyvirel.bluetooth.ConnectionListener listener : services) {
                // A drop from CONNECTING means the attempt failed; from CONNECTED it means the
                // lamp went offline.
                if (previous == BluetoothProfile.STATE_CONNECTING) {
                    listener.onServiceConnectFail();
                } else {
                    listener.onServiceConnectOffLine();
                }
            }
            // Music is paused before the listeners hear of the disconnect; STATE_DISCONNECTING
            // reaches none of these branches and only gives onStateChanged.
            if (musicService != null) {
                musicService.pause();
            }
            for (ConnectionListener listener : listeners) {
                listener.onDisconnected();
            }
        }
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        for (ConnectionListener listener : listeners) {
            listener.onStateChanged();
        }
    }
}

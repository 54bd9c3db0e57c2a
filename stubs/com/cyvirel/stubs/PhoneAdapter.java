/*
 * Stand-in for the phone's Bluetooth stack under Robolectric: the adapter's own UUIDs, which
 * Robolectric leaves empty, name the A2DP source that a phone offers.
 */
package com.cyvirel.stubs;

import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class PhoneAdapter extends ShadowBluetoothAdapter {
    public static final ParcelUuid AUDIO_SOURCE = ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");

    @Implementation
    protected ParcelUuid[] getUuids() {
        return new ParcelUuid[]{AUDIO_SOURCE};
    }
}

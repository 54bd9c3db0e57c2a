/*
 * Callback interface for adapter state, bonding, per-device profile state and scan-state changes.
 */
package com.cyvirel.bluetooth;

public interface ConnectionCallback {
   void onBluetoothStateChanged(int state);

   void onDeviceBonded(ManagedDevice device);

   void onProfileStateChanged(ManagedDevice device, int state);

   void onScanChanged(boolean scanning);
}

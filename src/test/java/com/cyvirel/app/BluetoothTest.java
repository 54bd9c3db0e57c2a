/*
 * Checks the Bluetooth flows end to end through the UI: enabling the adapter, and connecting and
 * dropping the lamp from the device dialog. It also covers discovery start, stop and timeout, the
 * name filter on both device lists, the settings page's list and clear buttons, and its start-test
 * button stepping through the bonded lamps. Each test installs LampStandIn and launches the app
 * through the base class. It acts through dialog clicks, list rows, tabs and system broadcasts,
 * then reads the outcome from the hub's state and lists, the adapter's discovery flag, list counts
 * or the lamp's connection state.
 */
package com.cyvirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvirel.bluetooth.ManagedDevice;
import com.cyvirel.bluetooth.view.DeviceChooseDialog;
import com.cyvirel.stubs.LampStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class BluetoothTest extends AppTestBase {

    /**
     * The Bluetooth title button opens the device dialog, and the latest dialog shown must be of
     * that type.
     */
    private DeviceChooseDialog openDeviceDialog() {
        click(activity.findViewById(R.id.title_bluetooth));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DeviceChooseDialog);
        return (DeviceChooseDialog) dialog;
    }

    private void tapRow(ListView list, int position) {
        // A ListView creates child rows only during layout, so without measuring and laying it
        // out, getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The row's position also serves as its id here.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    private ListView openTestPage() {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tag.setting.list");
        settle();
        return (ListView) activity.getFragmentAdapter().getCurrentFragment().getView().findViewById(R.id.bond_device_list);
    }

    private void bondBroadcast(BluetoothDevice device) {
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // Announces the device as bonded, as the system would after pairing.
        bonded.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        context.sendBroadcast(bonded);
        settle();
    }

    @Test
    public void withTheAdapterOffTheAppAsksToEnableItAndListsTheLampOnceOn() {
        lamp = LampStandIn.install(context, true);
        // Turned off before launch so that start-up finds Bluetooth disabled and asks to enable
        // it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(0, activity.getBluetoothManager().getState());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The app learns of the change through the STATE_ON broadcast sent here.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        settle();
        assertEquals(1, activity.getBluetoothManager().getBondedDevices().size());
        assertEquals("BLUEAUDIO", activity.getBluetoothManager().getBondedDevices().get(0).getBluetoothName());
    }

    @Test
    public void tappingTheLampInTheDialogConnectsAndDisconnectsIt() {
        start(true);
        DeviceChooseDialog dialog = openDeviceDialog();
        ListView list = (ListView) dialog.findViewById(R.id.bond_device_list);
        assertEquals(1, list.getAdapter().getCount());

        tapRow(list, 0);
        assertEquals(3, activity.getBluetoothManager().getState());
        // Laid out again so the row is rebound with the new connection label before it is read.
        list.layout(0, 0, 480, 800);
        assertEquals(context.getString(R.string.connect_status_connected),
                ((TextView) list.getChildAt(0).findViewById(R.id.bt_connect)).getText().toString());
        AudioManager audio = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertNotNull("audio focus asked once the lamp is connected", shadowOf(audio).getLastAudioFocusRequest());

        // A second tap on the connected row disconnects it, leaving Bluetooth on with nothing
        // connected.
        tapRow(list, 0);
        assertEquals(1, activity.getBluetoothManager().getState());
    }

    @Test
    public void dialogSearchStopsOnTimeoutOrSecondTapAndClearEmptiesTheList() {
        start(true);
        DeviceChooseDialog dialog = openDeviceDialog();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        click(dialog.findViewById(R.id.bt_search_device));
        assertTrue(adapter.isDiscovering());
        click(dialog.findViewById(R.id.bt_search_device));
        assertFalse(adapter.isDiscovering());

        click(dialog.findViewById(R.id.bt_search_device));
        // 121 s of looper time must be enough for the search started by the third click to stop by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(adapter.isDiscovering());

        click(dialog.findViewById(R.id.clear_device));
        assertEquals(0, ((ListView) dialog.findViewById(R.id.bond_device_list)).getAdapter().getCount());
    }

    @Test
    public void theFilterKeepsOtherDevicesOffTheLists() {
        lamp = LampStandIn.install(context, true);
        // A bonded device whose name is not the lamp's; neither the dialog nor the settings page
        // may list it.
        lamp.bond("00:11:22:33:44:66", "Speaker");
        launch();
        DeviceChooseDialog dialog = openDeviceDialog();
        assertEquals(1, ((ListView) dialog.findViewById(R.id.bond_device_list)).getAdapter().getCount());
        assertEquals(1, openTestPage().getAdapter().getCount());
    }

    @Test
    public void testPageListsSearchesClearsAndAddsABondedDeviceOnce() {
        start(true);
        ListView list = openTestPage();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice second = lamp.bond("00:11:22:33:44:77", "BLUEAUDIO");
        // Sent twice so the list must show the device once despite the repeated broadcast.
        bondBroadcast(second);
        bondBroadcast(second);
        // The page is reopened to read the list after the broadcasts.
        list = openTestPage();
        assertEquals(2, list.getAdapter().getCount());

        click(activity.getFragmentAdapter().getCurrentFragment().getView().findViewById(R.id.bt_clear_device));
        assertEquals(0, openTestPage().getAdapter().getCount());
    }

    @Test
    public void startTestConnectsTheBondedLampsInTurn() {
        lamp = LampStandIn.install(context, true);
        BluetoothDevice second = lamp.bond("00:11:22:33:44:77", "BLUEAUDIO");
        launch();
        openTestPage();
        click(activity.getFragmentAdapter().getCurrentFragment().getView().findViewById(R.id.bt_start_test));
        ManagedDevice first = activity.getBluetoothManager().getConnectedDevice();
        assertNotNull(first);
        // Only one lamp is taken at a time; the other stays disconnected.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, lamp.getConnectionState(second));

        // Eight 30 s steps, four minutes of looper time in all, each one settled, give the
        // start-test loop time to drop the first lamp and connect the next.
        for (int tick = 0; tick < 8; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            settle();
        }
        assertEquals("the next lamp connects after the first is dropped",
                BluetoothProfile.STATE_CONNECTED, lamp.getConnectionState(second));
    }
}

package com.cyvirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvirel.bluetooth.view.DeviceChooseDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BluetoothTest extends AppTestBase {

    private DeviceChooseDialog openDeviceDialog() {
        click(activity.findViewById(R.id.title_bluetooth));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DeviceChooseDialog);
        return (DeviceChooseDialog) dialog;
    }

    private void tapRow(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    @Test
    public void tappingTheLampInTheDialogConnectsAndDisconnectsIt() {
        start(true);
        DeviceChooseDialog dialog = openDeviceDialog();
        ListView list = (ListView) dialog.findViewById(R.id.bond_device_list);
        assertEquals(1, list.getAdapter().getCount());

        tapRow(list, 0);
        assertEquals(3, activity.getBluetoothManager().getState());
        list.layout(0, 0, 480, 800);
        assertEquals(context.getString(R.string.connect_status_connected),
                ((TextView) list.getChildAt(0).findViewById(R.id.bt_connect)).getText().toString());

        tapRow(list, 0);
        assertEquals(1, activity.getBluetoothManager().getState());
    }
}

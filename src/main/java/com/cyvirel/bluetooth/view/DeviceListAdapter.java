/*
 * Binds each managed device to a list row that shows its alias, the last two characters of its
 * address with its signal strength, a status button and a signal icon. The button text and
 * background come from the bond state first and then from the audio profile state. Each row is
 * tagged with its device, so a click handler can read the device back from the view. Recycled row
 * views are refilled rather than inflated again.
 */
package com.cyvirel.bluetooth.view;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvirel.app.R;
import com.cyvirel.bluetooth.ManagedDevice;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
	/**
	 * Used as given; the dialog always passes a fresh copy.
	 */
	ArrayList<ManagedDevice> devices;
	private Context context;

	public DeviceListAdapter(Context context,
			ArrayList<ManagedDevice> devices) {
		this.context = context;
		this.devices = devices;
	}

	public int getCount() {
		if (devices != null)
			return devices.size();
		return 0;
	}

	public Object getItem(int position) {
		// Returns null for an empty list or a position past the end, and getView then tags the row
		// null.
		if (!devices.isEmpty() && position < devices.size())
			return devices.get(position);
		return null;
	}

	public long getItemId(int position) {
		// The id is simply the position, so ids change when the list order changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row only when there is no recycled view, with no parent attached.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.second_device_choose_bond_list_item,
					null);
		}

		ManagedDevice device = (ManagedDevice) getItem(position);
		if (device != null) {

			TextView deviceNameTitle = (TextView) convertView
					.findViewById(R.id.device_name);
			TextView deviceNameSummary = (TextView) convertView
					.findViewById(R.id.device_msg);
			Button connectBt = (Button) convertView
					.findViewById(R.id.bt_connect);
			ImageView signal = (ImageView) convertView
					.findViewById(R.id.device_signal);

			// Bonding in progress overrides the profile state. A state outside the four cases
			// leaves the text and background from the view's previous use.
			if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
				connectBt.setText(R.string.connect_status_pairing);
				connectBt.setBackgroundResource(R.drawable.bt_disconnected_bg);
			} else {
				switch (device.getAudioProfileState()) {
				case BluetoothAdapter.STATE_CONNECTED:
					connectBt.setText(R.string.connect_status_connected);
					connectBt.setBackgroundResource(R.drawable.bt_connected_bg);
					break;

				case BluetoothAdapter.STATE_CONNECTING:
					connectBt.setText(R.string.connect_status_connectting);
					connectBt.setBackgroundResource(R.drawable.bt_disconnected_bg);
					break;

				case BluetoothAdapter.STATE_DISCONNECTED:
					connectBt.setText(R.string.connect_status_disconnect);
					connectBt.setBackgroundResource(R.drawable.bt_disconnected_bg);
					break;

				case BluetoothAdapter.STATE_DISCONNECTING:
					connectBt.setText(R.string.connect_status_disconnectting);
					connectBt.setBackgroundResource(R.drawable.bt_connected_bg);
					break;

				}
			}

			Log.d("blstatue: ", device.getAlias() + " :  "
					+ device.getAudioProfileState());

			String address = getShortAddress(device);
			this.bindDeviceView(device, deviceNameSummary,
					deviceNameTitle, address, signal);

			// The tag is how the dialog's click handler finds the device behind a row.
			convertView.setTag(device);
		} else
			convertView.setTag(null);

		return convertView;
	}

	/**
	 * Strips colons and keeps the last two characters, e.g. 12:34:56:78:9A:BC becomes BC. A null
	 * address, or one of two or fewer characters, gives an empty string.
	 */
	private String getShortAddress(ManagedDevice device) {
		String address = device.getAddress();
		if (address != null) {
			address = address.replace(":", "");
		}

		if (address != null && address.length() > 2) {
			address = address.substring(address.length() - 2, address.length());
		} else {
			address = "";
		}
		return address;
	}

	private void bindDeviceView(ManagedDevice dev, TextView deviceNameSummary,
			TextView deviceNameTitle, String address, ImageView signal) {

		deviceNameSummary.setVisibility(View.VISIBLE);

		deviceNameTitle.setText(dev.getAlias());
		deviceNameSummary.setText("ID:" + address + "   " + dev.getRssi());

		// Icons step by tens of absolute RSSI. For example, -57 gives 57/10 = 5 and signal_6.
		// Values 10 to 39 give signal_8 and 100 to 109 give signal_1, while 0 to 9 and 110 or more
		// keep signal_0.
		int rssi = Math.abs(dev.getRssi());
		int icon = R.drawable.signal_0;
		switch (rssi / 10) {
		case 1:
		case 2:
		case 3:
			icon = R.drawable.signal_8;
			break;
		case 4:
			icon = R.drawable.signal_7;
			break;
		case 5:
			icon = R.drawable.signal_6;
			break;
		case 6:
			icon = R.drawable.signal_5;
			break;
		case 7:
			icon = R.drawable.signal_4;
			break;
		case 8:
			icon = R.drawable.signal_3;
			break;
		case 9:
			icon = R.drawable.signal_2;
			break;
		case 10:
			icon = R.drawable.signal_1;
			break;
		}
		signal.setBackgroundResource(icon);

	}
}

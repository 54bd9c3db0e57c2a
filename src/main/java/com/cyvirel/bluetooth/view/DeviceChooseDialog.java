/*
 * Shows a full-height panel docked on the right that lists bonded Bluetooth devices, connects or
 * disconnects a device when its row is tapped, and runs discovery from a search button. onStart
 * registers with the filter's device notifier and with each device, loads the bonded list and
 * builds the views, and onStop removes those registrations. Device and notifier callbacks redraw
 * the adapter. The adapter is rebuilt from a fresh copy of the list whenever entries are added or
 * removed. A handler message stops a scan started from the button after 120000 ms, which is two
 * minutes.
 */
package com.cyvirel.bluetooth.view;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvirel.app.R;
import com.cyvirel.bluetooth.BtManager;
import com.cyvirel.bluetooth.ConnectionCallback;
import com.cyvirel.bluetooth.DeviceFilter;
import com.cyvirel.bluetooth.ManagedDevice;

import java.util.ArrayList;

public class DeviceChooseDialog extends Dialog implements
		ConnectionCallback, ManagedDevice.DeviceListener {
	private ListView deviceList;
	/**
	 * Supplies the bonded list, the device notifier, clearing and the adapter used by the clear
	 * button, while btManager runs discovery and reports the adapter state.
	 */
	private DeviceFilter bluetoothManager;
	private BtManager btManager;
	private Context context;

	private ArrayList<ManagedDevice> devices;
	/**
	 * Set when a tap starts a connection; onProfileStateChanged reacts only to this device.
	 */
	private ManagedDevice selectedDevice;
	private Button searchButton;
	/**
	 * Chooses what the search button does: true between startSearch and stopSearch.
	 */
	private boolean scanning = false;
	private Animation scanAnimation;

	private Button clearButton;
	private RelativeLayout dialogLayout;
	DeviceListAdapter deviceAdapter;

	public DeviceChooseDialog(Context context, DeviceFilter bluetoothManager,
			BtManager btManager) {
		super(context, R.style.DeviceChooseDialog);
		this.setContentView(R.layout.second_device_choose_dialog);
		Window window = this.getWindow();
		// A wrapped width, full height and right gravity make the dialog a side panel.
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		window.setGravity(Gravity.RIGHT);
		window.setWindowAnimations(R.style.dialog_animation);
		this.context = context;
		this.bluetoothManager = bluetoothManager;
		this.btManager = btManager;
	}

	private void loadDevices() {
		// Replaces the list reference, so the adapter keeps showing its old copy until
		// refreshAdapter runs.
		devices = bluetoothManager.getBondedDevices();
	}

	private void updateScanState(boolean scanning) {
	}

	/**
	 * X of the last touch down, compared on touch up to detect a swipe.
	 */
	float downX = 0;
	/**
	 * Bound to the looper of the thread that builds the dialog; only code 303003 is handled, and
	 * it ends the scan.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 303003) {
				stopSearch();
			}
		};
	};

	@SuppressWarnings("deprecation")
	private void initViews() {
		dialogLayout = (RelativeLayout) findViewById(R.id.device_choose_dialog);
		dialogLayout.setOnTouchListener(new View.OnTouchListener() {//右滑动关闭dialog动作
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					Log.e("apps", "downX = " + downX);
					break;
				case MotionEvent.ACTION_UP:
					
					// A rightward move of more than 40 pixels closes the dialog, e.g. down at 100
					// and up at 150 gives 50; leftward moves are negative and never close it.
					float dis = event.getX() - downX;
					Log.e("apps", "Math.abs(upX)- Math.abs(downX) = " + dis);
					if (dis > 40) {
						float upX = event.getX();
						Log.e("apps", "upX = " + upX);
						cancel();
					}
					break;
				}
				// Consuming every event keeps the following up event coming to this listener.
				return true;
			}
		});
		deviceList = (ListView) findViewById(R.id.bond_device_list);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The adapter tags each row view with its device, or with null for an empty row.
				ManagedDevice device = (ManagedDevice) view.getTag();
				TextView deviceName = (TextView)view.findViewById(R.id.device_name);
				String alias = device.getAlias();
				if (device == null || device.isConnecting()) {
					deviceName.setText(alias);
					return;
				}

				// A device with any audio link has all its profiles torn down; otherwise it
				// becomes selectedDevice and a connection starts.
				if (device.isAnyAudioConnected()) {
					deviceName.setText(alias);
					device.disconnectAllProfiles();
					return;
				} else {
					deviceName.setText(alias);
					selectedDevice = device;
					device.connect(true);
				}
				deviceName.setText(alias);
			}
		});

		searchButton = (Button) findViewById(R.id.bt_search_device);
		if (searchButton != null) {
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (scanning) {
						stopSearch();
					} else {
						startSearch();
						// Removing the pending stop first restarts the two minute timer on each
						// start instead of stacking several stop messages.
						handler.removeMessages(303003);
						handler.sendEmptyMessageDelayed(303003, 120000);
					}
				}
			});
		}

		refreshAdapter();

		clearButton = (Button) findViewById(R.id.clear_device);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Stops scanning, detaches from every device and from the notifier, and empties
				// both the filter's list and this one before starting discovery again through the
				// filter's adapter.
				stopSearch();
				unregisterListeners();
				bluetoothManager.getDeviceNotifier().unregister(
						DeviceChooseDialog.this);
				bluetoothManager.clearDevices();

				handler.removeMessages(303003);
				devices.clear();
				refreshAdapter();

				bluetoothManager.getAdapter().startDiscovery(false);
			}
		});
	}

	private void startSearch() {
		scanning = true;
		startScanning();
		searchButton.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.scan_status_search_btn_bg));
		searchButton.setText("");
		// The rotate animation is loaded once and reused; the linear interpolator keeps the spin
		// at an even speed.
		if (scanAnimation == null) {
			scanAnimation = AnimationUtils.loadAnimation(context,
					R.anim.rotate);
			LinearInterpolator lin = new LinearInterpolator();
			scanAnimation.setInterpolator(lin);
		}
		searchButton.startAnimation(scanAnimation);
	}

	private void stopSearch() {
		scanning = false;
		stopScanning();
		searchButton.clearAnimation();
		searchButton.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.device_search_btn_bg));
		searchButton.setText(context.getString(R.string.device_search));
	}

	private void refreshAdapter() {
		// The adapter holds a copy, so added or removed entries show only after another
		// refreshAdapter, while notifyDataSetChanged redraws the existing copy.
		deviceAdapter = new DeviceListAdapter(context, new ArrayList<ManagedDevice>(devices));
		deviceList.setAdapter(deviceAdapter);
	}

	private void stopScanning() {
		btManager.cancelDiscovery();
	}

	private void startScanning() {		
		btManager.startDiscovery(true);
	}

	private void registerListeners() {
		// Any exception in the loop is caught and dropped, and devices after the one that threw
		// get no listener.
		try {
			if (!devices.isEmpty()) {
				for (ManagedDevice managedDevice : devices) {
					managedDevice.addListener(this);
				}
			}
		} catch (Exception ex) {

		}
	}

	private void unregisterListeners() {
		try {
			if (!devices.isEmpty()) {
				for (ManagedDevice managedDevice : devices) {
					managedDevice.removeListener(this);
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Matches by address rather than identity and returns the list's own instance, or null when
	 * none matches.
	 */
	public ManagedDevice findDevice(ManagedDevice dev) {
		for (ManagedDevice d : devices) {
			if (d.getAddress().equals(dev.getAddress()))
				return d;
		}
		return null;
	}

	@Override
	public void onProfileStateChanged(ManagedDevice device, int audioProfileState) {

		if (!device.equals(selectedDevice))
			return;
		// State 12 leaves the list as it is, 11 and 10 redraw it once the adapter exists, and any
		// other value does nothing.
		if (audioProfileState == 12) {
			return;
		} else if (audioProfileState == 11) {
			if (deviceAdapter == null)
				return;

			deviceAdapter.notifyDataSetChanged();
		} else if (audioProfileState == 10) {
			if (deviceAdapter == null)
				return;

			deviceAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onDeviceChanged() {
		if (deviceAdapter != null)
			deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDeviceBonded(ManagedDevice dev) {

		// Ignores devices already listed by address and any bond reported while the adapter is not
		// on.
		if (findDevice(dev) != null)
			return;
		if (btManager.getAdapterState() != BluetoothAdapter.STATE_ON)
			return;

		// Reloads the bonded list, then adds dev only when the filter accepts it and the reload
		// did not list it already.
		loadDevices();
		refreshAdapter();

		if (DeviceFilter.accept(dev)) {
			// The listener goes on dev itself, even when the reload already holds a matching
			// entry.
			dev.addListener(this);

			if (findDevice(dev) == null) {
				devices.add(dev);
				refreshAdapter();
			}
		}
	}

	@Override
	public void onBluetoothStateChanged(int state) {
	}

	@Override
	public void onScanChanged(boolean scanState) {
		updateScanState(scanState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The order matters: devices must be loaded before initViews, because refreshAdapter
		// copies the list. An empty bonded list starts discovery without the button animation or
		// the stop timer.
		bluetoothManager.getDeviceNotifier().register(this);
		loadDevices();

		registerListeners();

		initViews();

		if (devices.isEmpty()) {
			startScanning();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Detaching here matches the registrations made in onStart, so a closed dialog gets no
		// more device callbacks.
		unregisterListeners();

		bluetoothManager.getDeviceNotifier().unregister(this);
	}
}

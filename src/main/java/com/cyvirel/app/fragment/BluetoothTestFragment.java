/*
 * Drives a Bluetooth device test screen. It lists managed devices and lets the user connect or
 * disconnect one by tapping it. It also runs an automatic test that walks through the devices that
 * bluetoothManager.nextDevice hands out. The test is a Handler timer loop: tick messages repost
 * themselves every 30 s, count in retryCount, and choose between rescanning and dropping the
 * current device to connect the next. Device and service callbacks also advance the loop early on
 * failure, sharing testing, retryCount and pendingDevice with it. An RGB panel sends the three
 * seek bar values through player.
 */
package com.cyvirel.app.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvirel.app.R;
import com.cyvirel.bluetooth.ConnectionCallback;
import com.cyvirel.bluetooth.DeviceFilter;
import com.cyvirel.bluetooth.ManagedDevice;
import com.cyvirel.bluetooth.ManagedDevice.DeviceListener;
import com.cyvirel.bluetooth.playback.Command2Action;
import com.cyvirel.bluetooth.playback.Command4Action;
import com.cyvirel.bluetooth.playback.ZeroAction;
import com.cyvirel.bluetooth.ConnectionListener;
import com.cyvirel.bluetooth.view.DeviceListAdapter;

import java.io.IOException;
import java.util.ArrayList;

public class BluetoothTestFragment extends BaseFragment implements
		OnClickListener, OnSeekBarChangeListener, ConnectionCallback,
		DeviceListener, ConnectionListener {
	private ListView deviceList;
	private Button searchButton;
	private Button clearButton;
	private Button startTestButton;
	/**
	 * Loaded from bluetoothManager in loadDevices; findSameDevice searches it and onDeviceBonded
	 * appends to it, while the list view shows a copy made in refreshDeviceList.
	 */
	private ArrayList<ManagedDevice> devices;
	/**
	 * Device last tapped for connection; reconnectIfNeeded compares against it by identity and
	 * onProfileStateChanged by equals.
	 */
	private ManagedDevice selectedDevice;
	private DeviceListAdapter deviceAdapter;
	/**
	 * True between startTest and stopTest; the tick loop and service callbacks only advance to
	 * other devices while it is set.
	 */
	private boolean testing = false;
	/**
	 * Ticks counted since the last reset; connectNextDevice and onServiceConnectOnLine set it to
	 * 0, and the loop forces it to maxRetries after each hand-off.
	 */
	private int retryCount = 0;
	/**
	 * Device the test loop started connecting through nextDevice; null before the first one.
	 */
	private ManagedDevice pendingDevice = null;
	
	private Button showRgbButton;
	private RelativeLayout rgbPanel;
	private SeekBar redSeekBar;
	private SeekBar greenSeekBar;
	private SeekBar blueSeekBar;
	private TextView redText;
	private TextView greenText;
	private TextView blueText;
	private Button resetRgbButton;
	private Button setRgbButton;
	private boolean rgbPanelVisible = false;
	/**
	 * what codes for the three Handler messages; each has its own Runnable below, so stopTest can
	 * cancel it either as a queued Runnable or as a sent message.
	 */
	private static final int msgTestTick=10011;
	private static final int msgStopTest=10012;
	private static final int msgReset=10013;
	/**
	 * Interval between ticks during a test, and the shorter first delay startTest uses when there
	 * is nothing to connect.
	 */
	private static final int testTimeoutMs = 30000;
	private static final int connectDelayMs = 4000;
	/**
	 * The loop compares retryCount with this value and with maxRetries - 2, that is 10 and 8.
	 */
	private static final int maxRetries = 10;
	/**
	 * Handler() binds to the looper of the thread that constructs the fragment, so all three
	 * messages are handled there in posting order.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ManagedDevice connected;
			switch (msg.what) {
			// Worked cases: with a device connected, ticks 1 to 7 only rescan, ticks 8 and 9 drop
			// pendingDevice through disconnectCurrent, and tick 10 also calls tryConnect, which
			// drops the connected device's profiles. With nothing connected, ticks 1 and 2 rescan
			// and tick 3 goes straight to tryConnect.
			case msgTestTick:
				retryCount++;
				connected = bluetoothManager.getConnectedDevice();
				if (!testing 
						|| (retryCount < maxRetries - 2 && (connected != null || retryCount <= 2))) {
					bluetoothManager.getAdapter().startDiscovery(true);
				} else {
					disconnectCurrent(connected);
					if (retryCount >= maxRetries || (connected == null && retryCount > 2)) {
						if (!tryConnect()) {
							bluetoothManager.getAdapter().startDiscovery(true);
						}
						// Written after the hand-off, so it overrides the 0 connectNextDevice just
						// stored; the next tick counts 11 and takes the else branch again unless
						// onServiceConnectOnLine resets the count first.
						retryCount = maxRetries;
					}
				}
				// Reposted on every tick, with or without a test, so the loop runs until stopTest
				// removes it.
				handler.postDelayed(tickRunnable, testTimeoutMs);
				break;
			// Ends a running scan; clearDevices posts this 2 s after reloading the list.
			case msgStopTest:
				if (bluetoothManager.getAdapter().isScanning()) {
					bluetoothManager.getAdapter().startDiscovery(false);
				}
				break;
			// Posted 5 s after onServiceConnectOnLine during a test; the same two-byte command
			// goes out twice, and a send failure is only logged.
			case msgReset:
				try {
					player.send(new Command2Action((byte) 0x0C, (byte) 1));
					player.send(new Command2Action((byte) 0x0C, (byte) 1));
                } catch (IOException e) {
                    e.printStackTrace();
                }
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Progress is cast to a signed byte. Values 0..255 keep their bit pattern (255 goes out as
	 * 0xFF); larger values wrap, so 256 becomes 0. Returns whether the command went out.
	 */
	private boolean sendRgbCommand(byte cmd) {
		byte red = (byte) redSeekBar.getProgress();
		byte green = (byte) greenSeekBar.getProgress();
		byte blue = (byte) blueSeekBar.getProgress();
		try {
			player.send(new Command4Action(cmd, red, green, blue));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Cleared by resetRgb while it moves the bars, so those programmatic changes neither relabel
	 * nor send command 0x08 from onProgressChanged.
	 */
	private boolean rgbListening = true;

	/**
	 * Removes this fragment as listener from each loaded device; any exception, including one from
	 * a null list, is swallowed.
	 */
	private void unregisterDeviceListeners() {
		try {
			if (!devices.isEmpty()) {
				for (ManagedDevice md : devices) {
					md.removeListener(this);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs from onActivityCreated, after onCreateView has bound the views refreshDeviceList writes
	 * to. A tick is posted only if a test is already running, then both notifiers are registered
	 * and a scan starts.
	 */
	private void startTesting() {
		loadDevices();
		refreshDeviceList();
		if (testing) {
			handler.postDelayed(tickRunnable, testTimeoutMs);
		}
		bluetoothManager.getDeviceNotifier().register(this);
		bluetoothManager.getServiceNotifier().register(this);
		startDiscovery();
	}

	/**
	 * Undoes startTesting; stopTest first cancels every pending handler message, then the
	 * notifiers are unregistered and discovery is cancelled.
	 */
	private void stopListening() {
		stopTest();
		bluetoothManager.getDeviceNotifier().unregister(this);
		bluetoothManager.getAdapter().cancelDiscovery();
		bluetoothManager.getServiceNotifier().unregister(this);
	}

	/**
	 * Replaces the list reference and subscribes to each entry; clearDevices unsubscribes the old
	 * entries before calling this.
	 */
	private void loadDevices() {
		devices = bluetoothManager.getDevices();
		registerDeviceListeners();
	}

	private void registerDeviceListeners() {
		try {
			if (!devices.isEmpty()) {
				for (ManagedDevice md : devices) {
					md.addListener(this);
				}
			}
		} catch (Exception e) {
		}
	}

	private void startDiscovery() {
		bluetoothManager.getAdapter().startDiscovery(true);
	}

	/**
	 * Builds a fresh adapter over a copy of devices, so later additions to devices show only after
	 * the next call, which onDeviceBonded makes.
	 */
	private void refreshDeviceList() {
		deviceAdapter = new DeviceListAdapter(getActivity(),
				new ArrayList<ManagedDevice>(devices));
		showDeviceCount(devices.size());
		deviceList.setAdapter(deviceAdapter);
	}

	/**
	 * The Clear button tells how many devices the list holds.
	 */
	private void showDeviceCount(int count) {
		clearButton.setText(getString(R.string.device_clear) + " (" + count + ")");
	}

	/**
	 * The test is stopped and listeners removed before the manager clears its devices, then the
	 * new list is loaded and shown; the stop message is posted after stopTest has removed any
	 * older one.
	 */
	private void clearDevices() {
		stopTest();
		unregisterDeviceListeners();
		bluetoothManager.clearDevices();
		loadDevices();
		refreshDeviceList();
		handler.postDelayed(stopRunnable, 2000);
	}

	/**
	 * Discovery is cancelled before asking for the next device. retryCount is reset only when a
	 * device is returned, and false is returned when nextDevice gives null.
	 */
	private boolean connectNextDevice() {
		bluetoothManager.getAdapter().cancelDiscovery();
		pendingDevice = bluetoothManager.nextDevice();
		if (pendingDevice != null) {
			retryCount = 0;
			pendingDevice.connect(true);
			return true;
		}
		return false;
	}

	private void disconnectPending() {
		if (pendingDevice != null) {
			bluetoothManager.releaseDevice(pendingDevice);
		}
	}

	/**
	 * Acts only outside a test, reselecting the connected device when it is the same object as
	 * selectedDevice; both being null also matches.
	 */
	private void reconnectIfNeeded() {
		if (testing) {
			return;
		}
		ManagedDevice connected = bluetoothManager.getConnectedDevice();
		if (connected == selectedDevice) {
			bluetoothManager.selectDevice(connected);
		}
	}

	/**
	 * True when a connected device had its profiles dropped or the next device began connecting;
	 * false only when nothing is connected and nextDevice gives null.
	 */
	private boolean tryConnect() {
		ManagedDevice connected = bluetoothManager.getConnectedDevice();
		if (connected != null) {
			connected.disconnectAllProfiles();
			return true;
		}
		return connectNextDevice();
	}

	/**
	 * Ignored while a test runs. If tryConnect returns false, a scan starts and retryCount becomes
	 * 10, so the tick 4 s later counts 11 and calls tryConnect again; otherwise the first tick
	 * comes after 30 s.
	 */
	private void startTest() {
		if (testing) {
			return;
		}
		testing = true;
		startTestButton.setBackgroundResource(R.drawable.bt_connected_bg);
		if (!tryConnect()) {
			startDiscovery();
			retryCount = maxRetries;
			handler.postDelayed(tickRunnable, connectDelayMs);
		} else {
			handler.postDelayed(tickRunnable, testTimeoutMs);
		}
	}

	/**
	 * Clears testing and cancels all three message kinds, both queued Runnables and already-sent
	 * messages, so no tick, reset or stop fires afterwards.
	 */
	private void stopTest() {
		testing = false;
		startTestButton
				.setBackgroundResource(R.drawable.bt_disconnected_bg);
		handler.removeCallbacks(resetRunnable);
		handler.removeMessages(msgReset);
		handler.removeCallbacks(tickRunnable);
		handler.removeMessages(msgTestTick);
		handler.removeCallbacks(stopRunnable);
		handler.removeMessages(msgStopTest);
	}

	/**
	 * Each Runnable only forwards its code to handler, which lets postDelayed schedule it and
	 * removeCallbacks cancel it by reference.
	 */
	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = msgTestTick;
			handler.sendMessage(msg);
		}
	};
	
	private Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = msgStopTest;
			handler.sendMessage(msg);
		}
	};
	
	private Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = msgReset;
			handler.sendMessage(msg);
		}
	};

	/**
	 * New LayoutParams each time so the previous ABOVE or ALIGN_PARENT_BOTTOM rule does not carry
	 * over. The button sits above the shown panel or at the bottom when the panel hides, centred
	 * in both cases.
	 */
	private void toggleRgbPanel() {
		RelativeLayout.LayoutParams buttonLayoutParams;
		if (rgbPanelVisible) {
			rgbPanelVisible = false;
			rgbPanel.setVisibility(View.GONE);
			buttonLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			rgbPanelVisible = true;
			rgbPanel.setVisibility(View.VISIBLE);
			buttonLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonLayoutParams.addRule(RelativeLayout.ABOVE, rgbPanel.getId());
		}
		buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		showRgbButton.setLayoutParams(buttonLayoutParams);

	}

	/**
	 * Sets all bars to 255 and sends command 0x17 with 255 on each channel; rgbListening is
	 * restored afterwards so later moves send again.
	 */
	private void resetRgb() {
		rgbListening = false;
		redSeekBar.setProgress(0xff);
		greenSeekBar.setProgress(0xff);
		blueSeekBar.setProgress(0xff);
		try {
			sendRgbCommand((byte) 0x17);
		} catch (Exception e) {
			e.printStackTrace();
		}
		rgbListening = true;
	}

	private void bindViews(View v) {
		deviceList = (ListView) v.findViewById(R.id.bond_device_list);
		deviceList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's tag carries its ManagedDevice; a device that is still connecting only
				// gets the (nb) suffix.
				ManagedDevice md = (ManagedDevice) view.getTag();
				TextView device_name = (TextView) view
						.findViewById(R.id.device_name);
				String name = md.getUniqueId();
				if (md != null && !md.isConnecting()) {
					// No action while the selected device is still bonding.
					if (selectedDevice != null
							&& selectedDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
						return;
					}
					// Toggles: a device with audio connected is disconnected, otherwise it becomes
					// selectedDevice and connects, and its (c) suffix is replaced at once by the
					// connect stage number.
					if (md.isAnyAudioConnected()) {
						device_name.setText(name + "(d)");
						md.disconnectAllProfiles();
					} else {
						device_name.setText(name + "(c)");
						selectedDevice = md;
						md.connect(true);
						int stage = md.getConnectStage();
						device_name.setText(name + "(" + stage + ")");
					}
				} else {
					device_name.setText(name + "(nb)");
				}
			}
		});

		searchButton = (Button) v.findViewById(R.id.bt_search_device);
		searchButton.setOnClickListener(this);

		clearButton = (Button) v.findViewById(R.id.bt_clear_device);
		clearButton.setOnClickListener(this);

		startTestButton = (Button) v.findViewById(R.id.bt_start_test);
		startTestButton.setOnClickListener(this);
		
		showRgbButton = (Button) v.findViewById(R.id.show_rgb_adjust_btn);
		showRgbButton.setOnClickListener(this);
		
		rgbPanel = (RelativeLayout)v.findViewById(R.id.rgb_adjust);
		redSeekBar = (SeekBar)v.findViewById(R.id.red_seekbar);
		greenSeekBar = (SeekBar)v.findViewById(R.id.green_seekbar);
		blueSeekBar = (SeekBar)v.findViewById(R.id.blue_seekbar);
		redSeekBar.setOnSeekBarChangeListener(this);
		greenSeekBar.setOnSeekBarChangeListener(this);
		blueSeekBar.setOnSeekBarChangeListener(this);
		
		redText = (TextView)v.findViewById(R.id.red_tv);
		greenText = (TextView)v.findViewById(R.id.green_tv);
		blueText = (TextView)v.findViewById(R.id.blue_tv);
		
		resetRgbButton =(Button)v.findViewById(R.id.reset_rgb);
		resetRgbButton.setOnClickListener(this);
		
		setRgbButton =(Button)v.findViewById(R.id.set_rgb);
		setRgbButton.setOnClickListener(this);
	}

	/**
	 * When the loop's device is the connected one and was not picked by the user, two commands go
	 * out before finishDevice; any other pending device is only released, and a null pendingDevice
	 * does nothing.
	 */
	private void disconnectCurrent(ManagedDevice connected) {
		if (pendingDevice != null && pendingDevice == connected
				&& !pendingDevice.isUserSelected()) {
			try {
				player.send(new Command2Action(
						(byte) 0x0C, (byte) 0));
				player.send(new ZeroAction(
						(byte) 0x10));
			} catch (Exception e) {
				e.printStackTrace();
			}
			bluetoothManager.finishDevice(pendingDevice);
		} else if (pendingDevice != null) {
			bluetoothManager.releaseDevice(pendingDevice);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.second_bluetooth_device_fragment,
				container, false);
		bindViews(v);
		return v;
	}

	/**
	 * Matches by address, not identity, returning the first match or null.
	 */
	public ManagedDevice findSameDevice(ManagedDevice device) {
		for (ManagedDevice md : devices) {
			if (md.getAddress().equals(device.getAddress())) {
				return md;
			}
		}
		return null;
	}

	@Override
	public void onProfileStateChanged(ManagedDevice device, int state) {
		// Events for other devices are ignored; equals is used here, unlike the identity check in
		// reconnectIfNeeded.
		if (device.equals(selectedDevice) || device.equals(pendingDevice)) {
			// only states 11 and 10 refresh the list
			if (state == 12) {
				return;
			} else if (state == 11) {
			} else if (state == 10) {
				// During a test, state 10 releases the pending device and moves to the next one
				// before the refresh.
				if (testing) {
					disconnectPending();
					connectNextDevice();
				}
			} else {
				return;
			}
			if (deviceAdapter == null) {
				return;
			}
			deviceAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDeviceChanged() {
		if (deviceAdapter != null) {
			deviceAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDeviceBonded(ManagedDevice md) {
		// Skips devices already listed by address, bonds reported while the adapter is not on, and
		// devices DeviceFilter rejects.
		if (findSameDevice(md) != null) {
			return;
		}
		if (bluetoothManager.getAdapter().getAdapterState() != BluetoothAdapter.STATE_ON) {
			return;
		}
		if (DeviceFilter.accept(md)) {
			// Subscribes before appending so the new row's state changes reach this fragment, then
			// rebuilds the adapter to show it.
			md.addListener(this);
			devices.add(md);
			refreshDeviceList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onServiceConnected() {
		Log.d("Test", "onServiceConnected");
	}

	@Override
	public void onBluetoothStateChanged(int state) {
	}

	@Override
	public void onServiceConnectFail() {
		Log.d("Test", "onServiceConnectFail");
		if (testing) {
			// Unlike onServiceConnectOffLine, a failure releases the pending device before
			// connecting the next.
			disconnectPending();
			connectNextDevice();
		}
	}

	@Override
	public void onServiceConnectOffLine() {
		Log.d("Test", "onServiceConnectOffLine");
		if (testing) {
			connectNextDevice();
		}
	}

	@Override
	public void onScanChanged(boolean scaning) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startTesting();
	}

	@Override
	public void onServiceDisconnected() {
		Log.d("Test", "onServiceDisconnected");
	}

	@Override
	public void onServiceConnectOnLine() {
		Log.d("Test", "onServiceConnectOnLine");
		// Coming online restarts the tick count and schedules the reset message 5 s later;
		// reconnectIfNeeded returns at once while testing.
		if (testing) {
			retryCount = 0;
			handler.postDelayed(resetRunnable, 5000);
		}
		reconnectIfNeeded();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_search_device:
			startDiscovery();
			break;
		case R.id.bt_clear_device:
			clearDevices();
			break;
		case R.id.bt_start_test:
			startTest();
			break;
		case R.id.show_rgb_adjust_btn:
			toggleRgbPanel();
			break;
		case R.id.reset_rgb:
			resetRgb();
			break;
		case R.id.set_rgb:
			// Sends command 0x17 with the current bar values; the toast appears only when no
			// IOException occurred.
			if (sendRgbCommand((byte) 0x17))
				Toast.makeText(getActivity(), "命令已发送！", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Each change from the user or from code relabels the moved bar and sends all three values
		// with command 0x08.
		if(rgbListening){
			switch (seekBar.getId()) {
			case R.id.red_seekbar:
				redText.setText("R : " + seekBar.getProgress());
				break;
			case R.id.green_seekbar:
				greenText.setText("G : " + seekBar.getProgress());
				break;
			case R.id.blue_seekbar:
				blueText.setText("B : " + seekBar.getProgress());
				break;
			}
			sendRgbCommand((byte) 0x08);
		}	
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Device listeners come off before stopListening cancels pending handler messages and
		// unregisters the notifiers.
		unregisterDeviceListeners();
		stopListening();
	}
}

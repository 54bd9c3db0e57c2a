package com.cyvirel.app.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvirel.app.BTMusicLight;
import com.cyvirel.app.R;
import com.cyvirel.bluetooth.DeviceFilter;
import com.cyvirel.bluetooth.playback.Command6Action;
import com.cyvirel.bluetooth.signal.SignalSender;
import com.cyvirel.bluetooth.view.DeviceChooseDialog;

/**
 * Base of every page: hands it the navigator, the Bluetooth hub and its sender, and builds the
 * title bar.
 */
public class BaseFragment extends Fragment {
    protected LocalFragmentManager navigator;
    protected DeviceFilter bluetoothManager;
    protected SignalSender player;
    private View titleLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        takeFromActivity(context);
    }

    /**
     * A page the system restores attaches before the activity has built them, so it takes them
     * again when its view is built.
     */
    private void takeFromActivity(Context context) {
        if (context instanceof BTMusicLight) {
            navigator = ((BTMusicLight) context).getFragmentAdapter();
            bluetoothManager = ((BTMusicLight) context).getBluetoothManager();
            player = bluetoothManager == null ? null : bluetoothManager.getSender();
        }
    }

    /**
     * Asked for just before the page's view is built, which is when a restored page takes them.
     */
    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        if (navigator == null) {
            takeFromActivity(getActivity());
        }
        return super.onGetLayoutInflater(savedInstanceState);
    }

    /**
     * Back from the title bar: true when the page handled it, false lets the navigator close it.
     */
    protected boolean onInterceptBack() {
        return false;
    }

    protected void setupTitle(View v, int title, boolean back, boolean bluetooth) {
        titleLayout = v.findViewById(R.id.title_layout);
        ((TextView) titleLayout.findViewById(R.id.title_text)).setText(title);
        Button backButton = (Button) titleLayout.findViewById(R.id.title_back);
        backButton.setVisibility(back ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!onInterceptBack()) {
                    navigator.closeCurrentPage();
                }
            }
        });
        Button bluetoothButton = (Button) titleLayout.findViewById(R.id.title_bluetooth);
        bluetoothButton.setVisibility(bluetooth ? View.VISIBLE : View.GONE);
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bluetoothManager != null) {
                    new DeviceChooseDialog(getActivity(), bluetoothManager, bluetoothManager.getAdapter()).show();
                }
            }
        });
        onViewReady();
    }

    protected void setTitleEnabled(boolean enabled, int title) {
        if (titleLayout != null) {
            titleLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
            ((TextView) titleLayout.findViewById(R.id.title_text)).setText(title);
        }
    }

    /**
     * Shows on the title's Bluetooth button whether a lamp is connected.
     */
    protected void onViewReady() {
        if (titleLayout != null) {
            titleLayout.findViewById(R.id.title_bluetooth).setBackgroundResource(
                    isConnected() ? R.drawable.bt_connected_bg : R.drawable.bt_disconnected_bg);
        }
    }

    protected boolean isConnected() {
        return bluetoothManager != null && bluetoothManager.isReady();
    }

    /**
     * The 0x16 effect command: mode, speed, then the colour's red, green and blue.
     */
    protected void sendEffect(int color, byte mode, byte speed) {
        try {
            if (bluetoothManager != null && bluetoothManager.getSender() != null) {
                bluetoothManager.getSender().send(new Command6Action((byte) 0x16, mode, speed,
                        (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

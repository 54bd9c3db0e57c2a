/*
 * Controls a plain lamp with an on/off switch and a brightness bar. The switch flips the local
 * lightOn flag, repaints from it and sends 0x0e with 0 or 1. The flag starts false and only the
 * switch changes it. Each bar move maps progress to a level from brightnessLevels and an angle of
 * 0..360, then sends both as a Command3Action with code 0xb. ColorFragment uses the same mapping
 * outside colour mode.
 */
package com.cyvirel.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.cyvirel.app.R;
import com.cyvirel.bluetooth.playback.Command3Action;
import com.cyvirel.bluetooth.playback.ValueAction;

import java.io.IOException;

public class LampFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
	
	private SeekBar brightnessBar;
	private Button lightSwitch;
	
	private boolean lightOn = false;
	
	/**
	 * 81 levels, so progress 0..100 maps to index 0..80 through progress * 80 / 100.
	 */
	private final int[] brightnessLevels = {128,134,140,146,153,160,167,175,183,192,201,210,220,230,241,252,264,276,289,303,317,332,348,364,381,399,418,438,459,481,504,528,553,579,606,634,664,695,727,761,796,833,872,912,954,998,1044,1092,1142,1194,1248,1304,1362,1423,1486,1552,1620,1691,1765,1841,1920,2002,2087,2175,2266,2360,2457,2557,2660,2767,2877,2990,3106,3225,3348,3474,3603,3735,3870,4008,4096};
	
	private void toggleLight () {
		if( lightOn==true){
			lightOn=false;
		}else {
			lightOn=true;
		}
		// The switch is repainted before sending, so it shows the new state even when there is no
		// sender or the send fails.
		updateSwitchBackground();
		try {
			// Runs whether or not a sender exists.
			FragmentHelper.prepare (navigator);
			if (bluetoothManager != null && bluetoothManager.getSender () != null) {
				// 0 switches the lamp on, 1 switches it off
				bluetoothManager.getSender ().send (new ValueAction ( (byte) 0x0e, (byte) (lightOn?0:1)));
			}
		} catch (IOException e) {
			e.printStackTrace ();
		}
	}
	
	private void updateSwitchBackground() {
		if( lightOn==true){
			lightSwitch.setBackgroundResource(R.drawable.second_light_control_switch_on_selector);
		}else {
			lightSwitch.setBackgroundResource(R.drawable.second_light_control_switch_selector);
		}
	}
	
	private void bindViews (View v) {
		brightnessBar=(SeekBar) v.findViewById(R.id.seekBar);
		brightnessBar.setOnSeekBarChangeListener(this);
		
		lightSwitch=(Button) v.findViewById(R.id.light_swtich);
		lightSwitch.setOnClickListener (this);	
		
	}

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.third_fragment_lamp_control, container, false);
        
        setupTitle (v, R.string.title_control, false, true);
		bindViews(v);
        return v;
    }

	@Override
	public void onClick(View v) {
		// Only the switch is handled; other ids do nothing.
		switch (v.getId ()) {
			case R.id.light_swtich :
				toggleLight ();
				break;
		}
	}

	/**
	 * Progress 0 sends the lowest level, 128 / 16 = 8, rather than the 0x0e value command.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// For example, progress 50 gives angle 180 and index 40, which is level 796, sent as
		// 796 / 16 = 49 (capped at 255). The angle goes out as 0x00, 0xB4.
		int angle = 360 * progress / 100;
		int index = progress * (brightnessLevels.length - 1) / 100;
		int level = Math.min(brightnessLevels[index] / 16, 255);
		try {
			if (bluetoothManager != null && bluetoothManager.getSender () != null) {
				// The angle needs two bytes and goes high byte first. For example, progress 75
				// gives angle 270, sent as 0x01, 0x0E.
				bluetoothManager.getSender ().send (new Command3Action ( (byte) 0xb, (byte) level, (byte) (angle >> 8), (byte) (angle)));
			}
		} catch (IOException e) {
			e.printStackTrace ();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {	
	}
	
	

}

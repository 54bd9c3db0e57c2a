/*
 * Drives the flicker effect. The speed and colour bars become a Command6Action with code 0x16 and
 * mode 1, carrying the speed and the colour's red, green and blue bytes. The fragment sends it
 * when it becomes visible through onHiddenChanged, on onStart while visible, and on each speed
 * change. Colour bar changes go through sendEffect instead.
 */
package com.cyvirel.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cyvirel.app.R;
import com.cyvirel.bluetooth.playback.Command6Action;
import com.cyvirel.bluetooth.view.MarkSeekBar;

public class FlickerFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener{
	
	private MarkSeekBar colorBar;
	private SeekBar speedBar;
	private void bindViews (View v) {
		speedBar=(SeekBar) v.findViewById(R.id.speedBar);
		speedBar.setOnSeekBarChangeListener(this);
		
		colorBar = (MarkSeekBar) v.findViewById(R.id.colorBar);
		colorBar.setOnSeekBarChangeListener (this);	
		
	}
	
	@Override
	protected boolean onInterceptBack(){
		// Consumes back and returns to the control screen.
		navigator.showTag ("tag.control", 1, false);
		return true;
	}

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.third_fragment_flicker, container, false);
        
        bindViews(v);
        return v;
    }

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			sendFlickerCommand();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		BaseFragment effectFragment = navigator.findFragment ("tag.effect");
		// Sends only when neither this fragment nor the "tag.effect" fragment is hidden, or when that
		// fragment is not found.
		if (!isHidden() && (effectFragment == null || (effectFragment != null && !effectFragment.isHidden()))) {
			sendFlickerCommand();
		}
	}

	// Falls back to red at speed 50 when the bars cannot be read
	private void sendFlickerCommand(){
		// The finally block sends whatever was read. If getColor throws, the speed stays 50 and
		// red is used; if getProgress throws, the colour is reset to red. Send errors are ignored.
		int color=Color.RED;
		int speed=50;
		try {
			color=colorBar.getColor();
			speed=speedBar.getProgress();
		} catch (Exception e) {
			color=Color.RED;
		} finally{
			try {
				if(null!=bluetoothManager && null!=bluetoothManager.getSender()){
					bluetoothManager.getSender().send(new Command6Action((byte)0x16,(byte)0x1,(byte)speed,(byte)Color.red(color),(byte)Color.green(color),(byte)Color.blue(color)));
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The bars are told apart by equals against the bound fields, and any other bar is
		// ignored.
		if(seekBar.equals(speedBar)){
			sendFlickerCommand();
		}else if(seekBar.equals(colorBar)){
			int color=colorBar.getColor();
			// White is not sent.
			if(color!=Color.WHITE){
				// Mode byte 1 matches the flicker mode used in sendFlickerCommand.
				sendEffect(color, (byte)1, (byte)speedBar.getProgress());
			}

		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}

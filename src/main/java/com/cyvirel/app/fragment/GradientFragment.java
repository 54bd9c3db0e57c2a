/*
 * Drives the gradient effect with a Command6Action that carries code 0x16, mode 4, the speed bar's
 * value and the fixed red, green and blue bytes of Color.RED. The command is sent when the
 * fragment becomes visible, on onStart when both it and "tag.effect" are visible, and whenever the
 * speed bar moves. Send failures are swallowed.
 */
package com.cyvirel.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cyvirel.app.R;
import com.cyvirel.bluetooth.signal.SignalSender;
import com.cyvirel.bluetooth.playback.Command6Action;

public class GradientFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
	
	private SeekBar speedBar;
	
	private void bindViews (View v) {
		speedBar=(SeekBar) v.findViewById(R.id.speedBar);
		speedBar.setOnSeekBarChangeListener(this);

	}
	
	@Override
	protected boolean onInterceptBack () {
		// Consumes back and returns to the control screen.
		navigator.showTag ("tag.control", 1, false);
		return true;
	}

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.third_fragment_gradient, container, false);
        
        bindViews (v);
        return v;
	}

	@Override
	public void onHiddenChanged (boolean hidden) {
		if ( !hidden) {
			sendGradientCommand ();
		}
	}

	@Override
	public void onStart () {
		super.onStart ();
		BaseFragment effectFragment = navigator.findFragment ("tag.effect");
		// Sends only when neither this fragment nor the "tag.effect" fragment is hidden, or when that
		// fragment is absent.
		if ( !isHidden () && (effectFragment == null || (effectFragment != null && !effectFragment.isHidden ()))) {
			sendGradientCommand ();
		}
	}

	@Override
	public void onClick (View v) {
	}

	// Falls back to speed 50 when the bar cannot be read
	private void sendGradientCommand () {
		// If the bar cannot be read, the finally block still sends with speed 50.
		int speed = 50;
		try {
			speed = speedBar.getProgress ();
		} catch (Exception e) {
		} finally {
			SignalSender sender = null;
			try {
				if (bluetoothManager != null) {
					sender = bluetoothManager.getSender();
					if (sender != null) {
						// Only the speed varies; the colour bytes always come from Color.RED,
						// which is 255, 0, 0.
						sender.send (new Command6Action ( (byte) 0x16, (byte) 4, (byte) speed, (byte) Color.red (Color.RED), (byte) Color.green (Color.RED), (byte) Color.blue (Color.RED)));
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
		// Identity check, so only the bound speed bar triggers a send.
		if (speedBar == seekBar) {
			sendGradientCommand ();
		}
	}

	@Override
	public void onStartTrackingTouch (SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch (SeekBar seekBar) {
	}
}

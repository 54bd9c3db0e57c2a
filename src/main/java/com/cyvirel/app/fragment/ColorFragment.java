/*
 * Turns touches on the bulb control screen into Bluetooth commands. The picker and the preset
 * buttons reach onColorChanged, which sends the colour scaled by the brightness bar through
 * sendColor. A send that finds a sender sets colorMode, after which bar moves resend the stored
 * currentColor with a brightness byte instead of the level and angle command. The effects button
 * either opens the "tag.effect" screen when bluetoothManager.getState() is 3 or toggles the static
 * effectActive flag and sends it, and updateEffectButton keeps the button's drawable in step with
 * that flag. Bar progress feeds computeBrightness both for the HSV value and for the brightness
 * byte.
 */
package com.cyvirel.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.cyvirel.app.R;
import com.cyvirel.bluetooth.signal.SignalSender;
import com.cyvirel.bluetooth.playback.Command2Action;
import com.cyvirel.bluetooth.playback.Command3Action;
import com.cyvirel.bluetooth.playback.Command4Action;
import com.cyvirel.bluetooth.playback.ValueAction;
import com.cyvirel.bluetooth.view.GColorPickView;

import java.io.IOException;

// Control screen for the RGB bulb: colour picker, preset colour buttons,
// brightness bar, effect toggle and camera colour picking.
public class ColorFragment extends BaseFragment implements View.OnTouchListener,SeekBar.OnSeekBarChangeListener ,GColorPickView.OnColorChangedListener{
    private Button effectsButton;
    private SeekBar brightnessBar;
    private GColorPickView colorPickerView;
    /**
     * False while the bar drives the level and angle command. It is set true by a send in
     * sendColor that finds a sender, by a white tap or onActivityCreated when getState() is 3, and
     * by the effects toggle.
     */
    private boolean colorMode = false;
    /**
     * Unscaled colour last passed to applyBrightnessToColor. Bar moves in colour mode rescale this
     * stored value, so repeated dimming and brightening do not compound.
     */
    private int currentColor = Color.rgb(255, 255, 255);
    
    
    /**
     * 81 levels from 128 to 4096, indexed by progress * 80 / 100 in onProgressChanged.
     */
    private final int[] brightnessLevels = {128,134,140,146,153,160,167,175,183,192,201,210,220,230,241,252,264,276,289,303,317,332,348,364,381,399,418,438,459,481,504,528,553,579,606,634,664,695,727,761,796,833,872,912,954,998,1044,1092,1142,1194,1248,1304,1362,1423,1486,1552,1620,1691,1765,1841,1920,2002,2087,2175,2266,2360,2457,2557,2660,2767,2877,2990,3106,3225,3348,3474,3603,3735,3870,4008,4096};


    private void bindViews (View v) {
        colorPickerView = (GColorPickView) v.findViewById (R.id.color_picker_view);
		colorPickerView.setOnColorChangedListener (this);
		brightnessBar = (SeekBar) v.findViewById (R.id.seekBar);
		brightnessBar.setOnSeekBarChangeListener (this);
		( (Button) v.findViewById (R.id.btn_white)).setOnTouchListener (this);
		( (Button) v.findViewById (R.id.btn_red)).setOnTouchListener (this);
		( (Button) v.findViewById (R.id.btn_green)).setOnTouchListener (this);
		( (Button) v.findViewById (R.id.btn_blue)).setOnTouchListener (this);
		effectsButton = (Button) v.findViewById (R.id.btn_effects);
		effectsButton.setOnTouchListener (this);
		( (Button) v.findViewById (R.id.btn_camera)).setOnTouchListener (this);
	}

    /**
     * This is static, so the effect state outlives this fragment instance and is painted back onto
     * the button in onResume().
     */
    private static boolean effectActive = false;
	/**
	 * Brightness byte sent with colours and effects. updateBrightness refreshes it, giving 0..50
	 * for progress 0..100.
	 */
	private byte brightness = 50;
	
	/**
	 * Returns selected XOR effectActive and paints the button from that result. Callers pass true
	 * just before flipping effectActive, so the result is the state being switched to; passing
	 * false paints the current state.
	 */
	private byte updateEffectButton (boolean selected) {
		byte status=0;
		if (selected) {
			if (effectActive) {
				status=0;
			} else {
				status=1;
			}
		} else {
			if(effectActive) {
				status=1;
			} else {
				status=0;
			}
		}
		
		if(status>0) {
			effectsButton.setBackgroundResource(R.drawable.second_function_music_mode_selector_alive);
		} else {
			effectsButton.setBackgroundResource(R.drawable.second_function_music_mode_selector);

		}
		return status;
	}
	
	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.third_fragment_bulb_control, container, false);
		setupTitle (v, R.string.title_control, false, true);
		bindViews (v);
        return v;
    }
    

	@Override
	public void onResume() {
		super.onResume ();
		updateEffectButton(false);
	}


	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated (savedInstanceState);
        // A getState() of 3 starts the screen in colour mode, with the same grey 204 that the
        // white button uses under that state.
        if (bluetoothManager != null && bluetoothManager.getState () == 3) {
            colorMode = true;
            currentColor = Color.rgb (204, 204, 204);
        }
	}
	// Derives the brightness byte from the position of the brightness bar
	private void updateBrightness () {
		// Progress 0..100 is halved to 0..50 before the curve lookup. For example, 100 gives 50,
		// which is index 0 and returns 50, and 0 gives 0, which returns the last entry, 0.
		brightness = (byte) (int) (brightnessBar.getProgress () * 50.0F / 100.0F);
		brightness = computeBrightness (50, brightness);
		Log.d ("VBrightness", "VBrightness = " + brightness);
	}
	
	// Builds a decaying curve starting at intervals and returns the entry matching value
	private byte computeBrightness (int intervals, int value) {
		// value must lie in 0..intervals. value equal to intervals gives index 0 and returns
		// intervals; value 0 gives the last entry, which is always 0. Each step removes at least
		// 1, so there are at most intervals + 1 entries.
		int top = intervals;
		int level = top;
		int count = 1;
		int curve[] = new int[1024];
		
		curve[0] = level;
		do {
			// At level = top = 50 the step is (0.11 - 0.085) * 50 = 1.25, so the second entry is
			// (int) 48.75 = 48. Steps below 1 are clamped to 1, so the loop always ends.
			float f = (float) (0.11 - (float) ((float) level / top * 0.085)) * level;
			
			if (f < 1) {
				f = 1f;
			}
			
			if (level > 0) {
				level = (int) (level - f);
				curve[count] = level;
				count++;
			} else {
				break;
			}
		} while (level > 0);
		
		// Spreads value linearly over the entries actually built, and the int cast truncates. A
		// value of 25 out of 50 picks entry (count - 1) / 2, rounded down.
		return (byte) curve[(int) ( (float) (top - value) * (count - 1) / top)];
	}
	
	// Sends the colour scaled by the brightness bar, optionally with the brightness byte
	private void sendColor (int orig_color, boolean use_brightness) {
		int r, g, b;
		// applyBrightnessToColor also refreshes the brightness byte and currentColor, so it must
		// run before the send below.
		int color = applyBrightnessToColor (orig_color);
		r = Color.red (color);
		g = Color.green (color);
		b = Color.blue (color);
		try {
			if (bluetoothManager != null) {
				SignalSender sender = bluetoothManager.getSender ();
				
				if (sender != null) {
					Log.e ("apps", "colorChanged");
					// use_brightness adds the brightness byte as a fifth field. Bar moves pass
					// true; colour picks pass false.
					if (use_brightness) {
						sender.send (new Command4Action ( (byte) 0x8, (byte) r, (byte) g, (byte) b, brightness));
					} else {	
						sender.send (new Command4Action ( (byte) 0x8, (byte) r, (byte) g, (byte) b));
					}
					// Reached only when a sender exists, so without a connection the bar keeps
					// sending level commands.
					colorMode=true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace ();
		}
	}
	
	private int applyBrightnessToColor (int orig_color) {
		float hsv[] = new float[3];
		currentColor = orig_color;
		Color.RGBToHSV (Color.red (orig_color), Color.green (orig_color), Color.blue (orig_color), hsv);
		// Hue and saturation stay and the value comes from the 100-step curve. Progress 100 gives
		// value 1.0, and progress 0 gives 0, which is black.
		hsv[2] = computeBrightness (100, brightnessBar.getProgress ()) / 100f;
		updateBrightness ();
		return Color.HSVToColor (hsv);
	}
	
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
		Log.d ("FragmentControl", "progress = " + progress);
		if (!colorMode) 
		{
			// Progress maps to 0..360 and is sent high byte first, e.g. 100 → 360 → 0x01, 0x68.
			// The level byte is the table's level divided by 16 and capped at 255, as
			// LightControlFragment sends it: 50 gives 796 → 49, 100 gives 4096 → 255.
			int angle = 360 * progress / 100;
			int index = progress * (brightnessLevels.length - 1) / 100;
			int level = Math.min (brightnessLevels[index] / 16, 255);

			try {
				if (bluetoothManager != null) {
					SignalSender sender = bluetoothManager.getSender ();
					// Progress 0 sends the same 0x0e with 1 that LampFragment's switch sends when
					// it turns off, instead of a level.
					if (progress == 0) {
						FragmentHelper.prepare (navigator);
						if (sender != null) {
							sender.send (new ValueAction ( (byte) 0x0e, (byte) 1));
						}
					} else {
						if (sender != null) {
							sender.send (new Command3Action ( (byte) 0xb, (byte) level, (byte) (angle >> 8), (byte) (angle)));
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace ();
			}
		}
		else
		{
			// In colour mode the bar only rescales currentColor and sends it with the brightness
			// byte.
			sendColor (currentColor, true);
		}
	}
	
	public void onStartTrackingTouch (SeekBar seekBar) {
	}
	
	public void onStopTrackingTouch (SeekBar seekBar) {	
	}
	
	@Override
	public boolean onTouch (View v, MotionEvent event) {
		// Every path returns false, so the touch is never consumed. Only ACTION_DOWN is acted on.
		int color=-1;
		boolean need_to_change = false;
		if (event.getAction () == MotionEvent.ACTION_DOWN) {
			switch (v.getId ()) {
				case R.id.btn_effects:
					if (bluetoothManager.getState () == 3) {
						FragmentHelper.prepare (navigator);
						navigator.showTag ("tag.effect", 1, false);
						return false;
					} else {
						colorMode = true;
						// Called before the flip, so state is the new effect state that is sent
						// below.
						byte state = updateEffectButton (true);
						effectActive = !effectActive;
						if (effectActive) {
							FragmentHelper.prepare (navigator);
						}
						try {
							// Refreshes the brightness byte from the bar before it goes out with
							// the effect state.
							updateBrightness ();
							if (bluetoothManager != null && bluetoothManager.getSender () != null) {
								bluetoothManager.getSender ().send (new Command2Action ( (byte) 0xc, state, brightness));
							}
						} catch (Exception ex) {
							ex.printStackTrace ();
						}
						return false;
					}
				case R.id.btn_red:
					color = Color.RED;
					need_to_change = true;
					break;
				case R.id.btn_green:
					color = Color.GREEN;
					need_to_change = true;
					break;
				case R.id.btn_blue:
					color = Color.BLUE;
					need_to_change = true;
					break;
				case R.id.btn_camera:
					navigator.showTag ("tag.camera.pick.color", 1, false);
					return false;
				case R.id.btn_white:
					// Any white tap clears effectActive. When getState() is 3, white becomes the
					// colour grey 204; otherwise the screen leaves colour mode and resends the
					// level command for the current bar.
					effectActive = false;
					if (bluetoothManager.getState () == 3) {
						colorMode = true;
						color = Color.rgb (204, 204, 204);
						need_to_change = true;
					} else {	
						colorMode = false;
						updateEffectButton (false);
						// Called directly because the bar position has not changed. At 0 this
						// sends the 0x0e value, and then setProgress(100) changes the bar, which
						// fires the listener for a second send.
						onProgressChanged (brightnessBar, brightnessBar.getProgress (), false);
						if (brightnessBar.getProgress () == 0) {
							brightnessBar.setProgress (100);
						}
					}
					break;
				default:
					return false;
			}
			
			if (need_to_change) {
				// Preset colours take the same path as the picker.
				onColorChanged (color);
			}
			return false;
		}
		return false;
	}


	@Override
	public void onColorChanged (int color) {
		// A picked colour ends any effect and repaints the button as off before sending.
		effectActive = false;
		updateEffectButton (false);
		sendColor (color, false);
		// A bar at 0 would turn the colour black, so it is lifted to 100. The listener then
		// resends the colour with the brightness byte, provided the send above found a sender and
		// set colorMode.
		if (brightnessBar.getProgress () == 0) {
			brightnessBar.setProgress (100);
		}
	}

}

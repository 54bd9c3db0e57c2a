/*
 * Lets the user pick a colour on a MarkSeekBar and sends it to the device. Bar movements go
 * through sendEffect with 5 and 50, skipping white. applyColor builds a Command6Action with
 * command 0x16 from the bar colour whenever the fragment starts or is shown again.
 */
package com.cyvirel.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.cyvirel.app.R;
import com.cyvirel.bluetooth.playback.Command6Action;
import com.cyvirel.bluetooth.view.MarkSeekBar;

public class ColorBarFragment extends BaseFragment implements
    OnSeekBarChangeListener {
    private MarkSeekBar colorBar;

    private void bindViews(View v) {
        colorBar = (MarkSeekBar) v.findViewById(R.id.colorBar);
        colorBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected boolean onInterceptBack() {
        // Back shows the "tag.control" fragment and returns true.
        navigator.showTag("tag.control", 1, false);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.third_fragment_bougie, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Becoming visible again resends the current bar colour.
        if (!hidden) {
            applyColor();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseFragment effect = navigator.findFragment("tag.effect");
        // Reapplies only when this fragment is not hidden and the effect fragment is missing or not
        // hidden.
        if (!isHidden() && (effect == null || (null != effect && !effect.isHidden()))) {
            applyColor();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Reacts only to the colour bar, whether the user or code changed its progress.
        if (seekBar.equals(colorBar)) {
            int color = colorBar.getColor();
            // White is never sent from here.
            if (color != Color.WHITE) {
                sendEffect(color, (byte) 5, (byte) 50);
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void applyColor() {
        // The finally block sends even if getColor throws, falling back to red. Unlike
        // onProgressChanged, it also sends white.
        int color = Color.RED;
        try {
            color = colorBar.getColor();
        } catch (Exception e) {

        } finally {
            // Channel values are 0..255 and the casts keep their bit pattern, so 255 is sent as
            // 0xFF.
            byte r = (byte) Color.red(color);
            byte g = (byte) Color.green(color);
            byte b = (byte) Color.blue(color);
            try {
                // Nothing is sent without a manager or sender, and send failures are dropped
                // silently.
                if(null!=bluetoothManager && null != bluetoothManager.getSender())
                bluetoothManager.getSender().send(
                    new Command6Action((byte) 0x16,
                        (byte) 5,
                        (byte) 50, r, g, b));
            } catch (Exception e) {
            }
        }
    }
}

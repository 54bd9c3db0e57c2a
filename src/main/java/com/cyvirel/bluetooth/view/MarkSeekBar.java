package com.cyvirel.bluetooth.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Colour bar: its position runs once round the hue circle at full saturation and value.
 */
public class MarkSeekBar extends SeekBar {
    public MarkSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColor() {
        return Color.HSVToColor(new float[]{360f * getProgress() / getMax() % 360f, 1f, 1f});
    }
}

package com.cyvirel.bluetooth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AutoRatioImageView extends ImageView {
    public AutoRatioImageView(Context context) {
        super(context);
    }

    public AutoRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Forces a square: height is set to the measured width whatever the height spec asks.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}

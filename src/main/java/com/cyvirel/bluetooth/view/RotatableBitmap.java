/*
 * Pairs a bitmap with a rotation in degrees and reports its width and height after rotation,
 * swapping the two when the rotation is an odd multiple of 90.
 */
package com.cyvirel.bluetooth.view;

import android.graphics.Bitmap;

/**
 * A bitmap together with a rotation in degrees.
 */
public class RotatableBitmap {
    
    private Bitmap bitmap;
    private int rotation;
    
    public RotatableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rotation = 0;
    }
    
    public Bitmap getBitmap() {
        return this.bitmap;
    }
    
    public void setRotation(int degrees) {
        this.rotation = degrees;
    }

    public void setBitmap(Bitmap image) {
        this.bitmap = image;
    }

    public boolean isRotated90() {
        // Integer division, so 90 and 270 count as rotated, 180 does not, -90 does since -1 % 2 is
        // -1, and 45 gives 0 and does not.
        return (rotation / 90) % 2 != 0;
    }

    public int getRotatedWidth() {
        return isRotated90() ? bitmap.getHeight(): bitmap.getWidth();
    }

    public int getRotatedHeight() {
        return isRotated90() ? bitmap.getWidth() : bitmap.getHeight();
    }
}

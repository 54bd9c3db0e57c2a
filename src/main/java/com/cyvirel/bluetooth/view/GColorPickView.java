/*
 * Shows a colour-wheel image scaled into the view inside a 10 px margin, with a white selector
 * dot. Touches move the dot, clamped to the wheel's circle, and report the bitmap pixel under it.
 * loadColorWheel builds the bitmap together with centerPoint, radius and selectorPoint. It runs
 * from a one-time pre-draw listener and from every size change, which first recycles the old
 * bitmap. onDraw uses those fields directly, and touches are ignored while colorBitmap is null.
 */
package com.cyvirel.bluetooth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.cyvirel.app.R;

public class GColorPickView extends View {
    private Paint bitmapPaint;
    private Paint dotPaint;
    private Point centerPoint;
    private Point selectorPoint;
    private int radius;
    private int margin = 10;
    private int touchDistance;
    private Bitmap colorBitmap = null;
    private boolean bitmapReady = false;
    private OnColorChangedListener colorListener = null;

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public GColorPickView(Context context) {
        super(context);
        this.registerPreDrawListener();
    }

    public GColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.registerPreDrawListener();
    }

    public GColorPickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.registerPreDrawListener();
    }

    /**
     * Returns true when a bitmap already exists or was built, and false when the resource decodes
     * to null. The smaller of the two scales is used. For example, a 300x300 view has 280 px
     * inside the margins, so a 560x560 image scales by 0.5 to 280x280. The radius then becomes 150
     * - 10 = 140, with the centre at (150, 150).
     */
    private boolean loadColorWheel() {
        boolean result = false;
        if(colorBitmap == null) {
            Bitmap wheelImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.second_color_pick_background);
            if(wheelImage != null) {
                result = true;
                int w = getMeasuredWidth();
                int h = getMeasuredHeight();
                float widthScale = (float)(w - this.margin * 2) / (float)wheelImage.getWidth();
                float heightScale = (float)(h - this.margin * 2) / (float)wheelImage.getHeight();
                if(!(widthScale > heightScale)) {
                    heightScale = widthScale;
                }

                Matrix matrix = new Matrix();
                matrix.postScale(heightScale, heightScale);
                this.colorBitmap = Bitmap.createBitmap(wheelImage, 0, 0, wheelImage.getWidth(), wheelImage.getHeight(), matrix, true);
                wheelImage.recycle();
                this.bitmapPaint = new Paint();
                this.bitmapPaint.setAntiAlias(true);
                this.dotPaint = new Paint();
                this.dotPaint.setAntiAlias(true);
                this.dotPaint.setColor(Color.WHITE);
                this.radius = w / 2;
                this.centerPoint = new Point(this.radius, this.radius);
                this.radius -= this.margin;
                // The selector starts at the centre of the wheel.
                this.selectorPoint = new Point(this.centerPoint);
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * acos gives 0 to pi, and the sign is flipped for points above the centre, which yields the
     * same -pi to pi range as atan2.
     */
    public float angleBetween(Point center, Point other) {
        float dx = other.x - center.x;
        float dy = other.y - center.y;
        float ratio = dx / (float)Math.sqrt(dx * dx + dy * dy);
        return (float)Math.acos(ratio) * (other.y < center.y ? -1 : 1);
    }

    public int distanceBetween(float x1, float y1, float x2, float y2) {
        return (int)Math.sqrt(Math.pow(x1 - x2, 2.0D) + Math.pow(y1 - y2, 2.0D));
    }

    public Point pointOnCircle(Point center, Point outer, int radius) {
        float angle = this.angleBetween(center, outer);
        // The y coordinate is offset from center.x. This equals center.y because loadColorWheel
        // builds the centre as (radius, radius).
        return new Point(center.x + (int)(radius * Math.cos(angle)), center.x + (int)(radius * Math.sin(angle)));
    }

    /**
     * bitmapReady is set even if loading failed, so the pre-draw pass never retries; onSizeChanged
     * still does.
     */
    public void registerPreDrawListener(){
        final ViewTreeObserver vto = this.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                if(!bitmapReady) {
                    loadColorWheel();
                    bitmapReady = true;
                }
                return true;
            }
        });
    }


    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        canvas.drawBitmap(this.colorBitmap, this.margin, this.margin, this.bitmapPaint);
        canvas.drawCircle(this.selectorPoint.x, this.selectorPoint.y, this.margin, this.dotPaint);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }

    /**
     * Rebuilds the bitmap so its scale follows the new size.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        if(this.colorBitmap != null) {
            this.colorBitmap.recycle();
            this.colorBitmap = null;
        }

        this.loadColorWheel();
    }

    public boolean onTouchEvent(MotionEvent event) {
        if(this.colorBitmap == null){
            return true;
        }

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                this.touchDistance = this.distanceBetween(event.getX(), event.getY(), this.centerPoint.x, this.centerPoint.y);
                // Inside the wheel the dot follows the finger. Outside, it is pulled to radius - 1
                // on the line toward the finger.
                if(this.touchDistance < this.radius) {
                    this.selectorPoint.set((int)event.getX(), (int)event.getY());
                } else {
                    // Clamp the selector to the edge of the wheel
                    this.selectorPoint = this.pointOnCircle(this.centerPoint, new Point((int)event.getX(), (int)event.getY()), this.radius - 1);
                }

                if(this.colorListener != null) {
                    // Subtracting the margin converts view coordinates to bitmap coordinates. For
                    // example, a selector at (150, 150) reads pixel (140, 140).
                    this.colorListener.onColorChanged(this.colorBitmap.getPixel(this.selectorPoint.x - this.margin, this.selectorPoint.y - this.margin));
                }
                break;
            case MotionEvent.ACTION_UP:
            default:
                break;
        }

        // Redraws on every event, including ACTION_UP.
        this.invalidate();
        return true;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.colorListener = listener;
    }
}

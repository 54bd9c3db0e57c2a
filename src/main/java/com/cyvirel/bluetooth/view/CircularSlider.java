/*
 * Draws a grey circular track, an arc that starts at the left-hand point and runs clockwise, and a
 * round thumb at the arc's end. The sweep, 0 to 360 degrees, is the slider value. A drag that
 * starts in the ring between 40 px from the centre and the half-width changes the sweep by the
 * angle the finger moves. Each accepted change redraws the view and reports the sweep, truncated
 * to int, to the listener. boundsRect and trackRect are created by a one-time pre-draw listener,
 * so drawing and touch handling rely on that pass having run first.
 */
package com.cyvirel.bluetooth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

public class CircularSlider extends View {
    private Paint fillPaint;
    private Paint strokePaint;
    private RectF trackRect;
    private RectF boundsRect;
    private RectF thumbRect;
    /**
     * The touch angle, in radians from atan2, at the last accepted event.
     */
    private float lastAngle;
    private final int activeColor;
    private final int trackColor;
    private final float piValue = 3.1415927F;
    private final int noValue = -1;
    private final int minValue = 0;
    private final int stepValue = 1;
    private final int startAngle = 270;
    private final int endAngle = 90;
    /**
     * The current value in degrees, starting at 30.
     */
    private float sweepAngle = 30.0F;
    private boolean laidOut = false;
    private OnAngleChangedListener angleListener = null;

    public interface OnAngleChangedListener{
        void onAngleChanged(int angle);
    }

    public CircularSlider(Context context) {
        super(context);
        activeColor = Color.rgb(246, 168, 0);
        trackColor = Color.rgb(242, 242, 242);
        initPaints();
    }

    public CircularSlider(Context context, AttributeSet attrs){
        super(context, attrs);
        activeColor = Color.rgb(246, 168, 0);
        trackColor = Color.rgb(242, 242, 242);
        initPaints();
    }

    public CircularSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activeColor = Color.rgb(246, 168, 0);
        trackColor = Color.rgb(242, 242, 242);
        initPaints();
    }

    /**
     * The centre is half of boundsRect's right and bottom edges, which is half the measured size
     * because the rect starts at 0.
     */
    public float distanceFromCenter(float x, float y) {
        float centerX = boundsRect.right / 2.0F;
        float centerY = boundsRect.bottom / 2.0F;
        float diffX = x - centerX;
        float diffY = y - centerY;
        return (float)Math.sqrt(diffX * diffX + diffY * diffY);
    }

    /**
     * fillPaint fills the track disc. strokePaint draws both the arc and the thumb, switching
     * between STROKE and FILL.
     */
    public void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(trackColor);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(5.0F);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(activeColor);
        thumbRect = new RectF();
        final ViewTreeObserver vto = this.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                if(!laidOut) {
                    boundsRect = new RectF(0.0F, 0.0F, CircularSlider.this.getMeasuredWidth(), CircularSlider.this.getMeasuredHeight());
                    // The thumb's centre sits on a circle of radius half-width minus 8 and extends
                    // 8 px beyond it, so an 8 px inset lets the thumb reach the view edge.
                    trackRect = new RectF(8, 8, CircularSlider.this.getMeasuredWidth() - 8, CircularSlider.this.getMeasuredHeight() - 8);
                    laidOut = true;
                }

                return true;
            }
        });
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reset on every draw, because the end of the previous draw left the shared paint on FILL.
        strokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(trackRect, -180.0F, 360.0F, true, fillPaint);
        canvas.drawArc(trackRect, -180.0F, sweepAngle, false, strokePaint);
        // Turns the sweep into the arc's end angle, measured from the left. For example, a sweep
        // of 90 gives -90 degrees, so cos is 0 and sin is -1, and the thumb sits at the top
        // centre, 8 px from the top edge.
        float yPos = (float)Math.sin((sweepAngle - 180.0F) * piValue / 180.0F);
        float xPos = (float)Math.cos((sweepAngle - 180.0F) * piValue / 180.0F);
        float radius = boundsRect.right / 2.0F - 8.0F;
        xPos = boundsRect.right / 2.0F + radius * xPos;
        // Uses the width as the vertical centre too, which holds because onMeasure makes the view
        // square.
        yPos = boundsRect.right / 2.0F + radius * yPos;
        thumbRect.left = xPos - 8.0F;
        thumbRect.right = xPos + 8.0F;
        thumbRect.top = yPos - 8.0F;
        thumbRect.bottom = yPos + 8.0F;
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.drawArc(thumbRect, -180.0F, 360.0F, true, this.strokePaint);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Forces a square view as wide as the measured width.
        setMeasuredDimension(width, width);
    }

    public boolean onTouchEvent(MotionEvent event) {
        float distance = 0;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                distance = distanceFromCenter(event.getX(), event.getY());
                // Returning false on ACTION_DOWN outside the ring means the view gets no further
                // events for that gesture.
                if(distance < 40.0F) {
                    return false;
                } else if(distance > boundsRect.right / 2.0F) {
                    return false;
                } else {
                    float xPos = event.getX() - boundsRect.right / 2.0F;
                    float yPos = event.getY() - boundsRect.bottom / 2.0F;
                    this.lastAngle = (float)Math.atan2(yPos, xPos);
                    return true;
                }
            case MotionEvent.ACTION_MOVE:
                distance = distanceFromCenter(event.getX(), event.getY());
                // Move events are processed whatever their distance; these two checks change
                // nothing.
                if(distance < 40.0F) {

                } else if(distance > boundsRect.right / 2.0F) {

                }
                {
                    float xPos = event.getX() - boundsRect.right / 2.0F;
                    float yPos = event.getY() - boundsRect.bottom / 2.0F;
                    float angle = (float)Math.atan2(yPos, xPos);
                    // 0: clockwise, 1: counter-clockwise, -1: jump too large to follow
                    int dir = -1;
                    float result = 0.0F;
                    // Maps atan2's range of -pi to pi onto 0 to 360. For example, a point to the
                    // right gives 180 and a point straight above the centre gives 90.
                    float lastValue = 180.0F + lastAngle * 180.0F / piValue;
                    float currentValue = 180.0F + angle * 180.0F / piValue;
                    // A change under 90 degrees is taken as is. A change over 270 means the finger
                    // crossed the 0/360 seam. For example, a last value of 350 and a current value
                    // of 10 give 20 clockwise, and the reverse gives 20 counter-clockwise. Changes
                    // between 90 and 270 leave dir at -1.
                    if (currentValue > lastValue)
                    {
                        result = currentValue - lastValue;
                        if (result < 90.0F)
                        {
                            dir = 0;
                        }
                        else if (result > 270.0F)
                        {
                            result = lastValue + (360.0F - currentValue);
                            if (result < 90.0F)
                                dir = 1;
                        }
                    }
                    else if (lastValue > currentValue)
                    {
                        result = lastValue - currentValue;
                        if (result < 90.0F)
                        {
                            dir = 1;
                        }
                        else if (result > 270.0F)
                        {
                            result = 360.0F - lastValue + currentValue;
                            if (result < 90.0F)
                                dir = 0;
                        }
                    }
                    else
                    {
                        result = 0.0F;
                    }
                    if (dir == 0)
                    {
                        sweepAngle += result;
                        if (sweepAngle > 360.0F)
                            sweepAngle = 360;
                    }
                    else if (dir == 1)
                    {
                        sweepAngle -= result;
                        if (sweepAngle < 0)
                            sweepAngle = 0;
                    }
                    else
                    {
                        // lastAngle is not updated here, so later moves are still compared with
                        // the last accepted angle. An unchanged angle also returns here, without a
                        // redraw.
                        return true;
                    }
                    lastAngle = angle;
                    invalidate();
                    if(angleListener != null) {
                        // Truncates the value, so a sweep of 45.7 is reported as 45.
                        angleListener.onAngleChanged((int)sweepAngle);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                return true;
        }
        return true;
    }


    /**
     * Takes any value without clamping and does not call the listener.
     */
    public void setAngleValueOut(int degrees) {
        sweepAngle = degrees;
        invalidate();
    }

    public void setOnAngleChangedListener(OnAngleChangedListener listener) {
        angleListener = listener;
    }
}

/*
 * Draws the 27 index entries as equal rows over the view's height and maps each touch's vertical
 * position back to a row. The letter under the finger goes to the listener and is shown in the
 * attached text view until the finger lifts. The text view and the listener are both optional and
 * may be set in any order.
 */
package com.cyvirel.sort;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Letter index beside the song list: touching a letter reports it and shows it large.
 */
public class SideBar extends View {
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private final Paint paint = new Paint();
    private OnTouchingLetterChangedListener listener;
    private TextView textView;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a height of 540, each row is 20 px tall, the letters are 16 px, and the first
        // baseline sits at 16.
        float rowHeight = (float) getHeight() / LETTERS.length;
        paint.setTextSize(rowHeight * 0.8f);
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], getWidth() / 2f, rowHeight * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting or cancelling only hides the large letter; the listener hears nothing.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
            return true;
        }
        // A touch at y 100 on a 540 px bar gives 100 / 540 * 27 = 5, the letter F; the cast
        // truncates toward zero, so a y slightly above the top still yields 0.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (index >= 0 && index < LETTERS.length) {
            if (listener != null) {
                // Called on every down and move event inside the bar, even when the letter has not
                // changed.
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (textView != null) {
                textView.setText(LETTERS[index]);
                textView.setVisibility(View.VISIBLE);
            }
        }
        // Returning true claims the whole gesture, so the later moves and the lift also arrive
        // here.
        return true;
    }
}

package com.cyvirel.app;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class LampCommandTest extends AppTestBase {

    private void assertHeard(byte[]... expected) {
        List<byte[]> frames = heardFrames();
        assertEquals(show(Arrays.asList(expected)), show(frames));
    }

    @Test
    public void colourButtonsSendTheColourFrame() {
        start(true);
        connectLamp();
        touch(activity.findViewById(R.id.btn_red));
        assertHeard(frame(0x08, 255, 0, 0));
    }
}

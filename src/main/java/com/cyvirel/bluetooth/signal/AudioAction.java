/*
 * Base type for queued signal actions. render writes samples from position 0 of a shared buffer
 * and returns the sample count. renderWithFlags returns the sample count for a repeat send, or 0
 * for none. enabled tells the sink whether to change volumes.
 */
package com.cyvirel.bluetooth.signal;

import java.io.IOException;
import java.nio.ShortBuffer;

public abstract class AudioAction {
    public static boolean globalEnabled = false;

    public boolean enabled = true;

    public AudioAction() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract int render(ShortBuffer buffer, boolean skipTail)
            throws IOException;

    public abstract int renderWithFlags(ShortBuffer buffer, boolean skipTail, boolean includeClassifier)
            throws IOException;
}

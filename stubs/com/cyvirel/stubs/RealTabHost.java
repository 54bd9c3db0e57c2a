/*
 * Host fix for Robolectric, which stands in for the phone: its own TabHost shadow keeps tabs in a
 * list and drops the indicators into the host. These empty shadows let the real TabHost and
 * TabSpec run, so the tab bar lays out and switches as on a phone.
 */
package com.cyvirel.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}

package com.cyvirel.app.fragment;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support FragmentTabHost, telling the navigator which tab is shown.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {
    private LocalFragmentManager localFragmentManager;

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocalFragmentManager(LocalFragmentManager localFragmentManager) {
        this.localFragmentManager = localFragmentManager;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (localFragmentManager != null) {
            localFragmentManager.onTabChanged(tabId);
        }
        super.onTabChanged(tabId);
    }
}

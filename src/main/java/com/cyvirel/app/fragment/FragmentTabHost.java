package com.cyvirel.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tab host over the support library's fragments, telling the navigator which tab is shown. Each
 * tab's page is added to the container the first time its tab is chosen, and is then hidden, not
 * destroyed, while another tab is shown. As with the support library's tab host, pages are added
 * only once the host is attached to its window, after the activity's onResume.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
    private final LinkedHashMap<String, Fragment> tabPages = new LinkedHashMap<>();
    private FragmentManager fragmentManager;
    private int containerId;
    private LocalFragmentManager localFragmentManager;
    private boolean attached;

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTabChangedListener(this);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        this.fragmentManager = manager;
        this.containerId = containerId;
    }

    public void setLocalFragmentManager(LocalFragmentManager localFragmentManager) {
        this.localFragmentManager = localFragmentManager;
    }

    /**
     * Adds the tab; its page is the one the system restored under its tag, else a new clss.
     */
    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(getContext());
            }
        });
        Fragment page = fragmentManager.findFragmentByTag(tabSpec.getTag());
        tabPages.put(tabSpec.getTag(), page != null ? page : Fragment.instantiate(getContext(), clss.getName(), args));
        addTab(tabSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        showPage(getCurrentTabTag());
        fragmentManager.executePendingTransactions();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (localFragmentManager != null) {
            localFragmentManager.onTabChanged(tabId);
        }
        if (attached) {
            showPage(tabId);
        }
    }

    private void showPage(String tabId) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Map.Entry<String, Fragment> tab : tabPages.entrySet()) {
            Fragment page = tab.getValue();
            // a page gets its tag when it is first added
            if (!tab.getKey().equals(tabId)) {
                if (page.getTag() != null) {
                    transaction.hide(page);
                }
            } else if (page.getTag() == null) {
                transaction.add(containerId, page, tabId);
            } else {
                transaction.show(page);
            }
        }
        transaction.commit();
    }
}

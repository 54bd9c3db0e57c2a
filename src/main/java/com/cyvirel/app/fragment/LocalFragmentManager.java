package com.cyvirel.app.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cyvirel.app.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The navigator: opens pages by tag in R.id.id_content over the tab shown, hiding rather than
 * removing them, and shows an effect's page inside the effect page.
 */
public class LocalFragmentManager {
    private final FragmentManager fragmentManager;
    private final TabController tabController;
    private final HashMap<String, BaseFragment> created = new HashMap<>();
    /**
     * Open pages over the tab, the one shown last.
     */
    private final ArrayList<String> pages = new ArrayList<>();
    private String currentTab;
    private String selectedEffect;
    private View coverView;

    public LocalFragmentManager(FragmentManager fragmentManager, TabController tabController) {
        this.fragmentManager = fragmentManager;
        this.tabController = tabController;
    }

    /**
     * The cover dims the tab bar while a page is open over the tab.
     */
    public void setCoverView(View coverView) {
        this.coverView = coverView;
    }

    void onTabChanged(String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        closePages(transaction);
        transaction.commit();
        currentTab = tag;
    }

    public BaseFragment findFragment(String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : created.get(tag);
    }

    public BaseFragment getCurrentFragment() {
        return findFragment(pages.isEmpty() ? currentTab : pages.get(pages.size() - 1));
    }

    /**
     * Shows the page of tag over the tab; the tab's own tag closes the pages. With keepCurrent the
     * page shown now stays open under it, so closing the new page returns there.
     */
    public void showTag(String tag, int animation, boolean keepCurrent) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (tag.equals(currentTab) || !keepCurrent) {
            closePages(transaction);
        }
        Class<? extends BaseFragment> pageClass = tabController.getFragmentClass(tag);
        if (!tag.equals(currentTab) && pageClass != null) {
            hide(transaction, getCurrentFragment());
            pages.remove(tag);
            pages.add(tag);
            show(transaction, tag, pageClass, R.id.id_content);
        }
        transaction.commit();
        updateCover();
    }

    /**
     * Shows the page of tag inside the effect page in place of the one selected before.
     */
    public void selectTag(String tag, int animation, boolean keepCurrent) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (selectedEffect != null) {
            hide(transaction, findFragment(selectedEffect));
        }
        selectedEffect = null;
        Class<? extends BaseFragment> pageClass = tabController.getFragmentClass(tag);
        if (pageClass != null) {
            selectedEffect = tag;
            show(transaction, tag, pageClass, R.id.effect_content);
        }
        transaction.commit();
    }

    public void closeCurrentPage() {
        if (pages.isEmpty()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hide(transaction, findFragment(pages.remove(pages.size() - 1)));
        BaseFragment under = getCurrentFragment();
        if (under != null) {
            transaction.show(under);
        }
        transaction.commit();
        updateCover();
    }

    /**
     * Lets each page with a view show the current connection state.
     */
    public void refresh() {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof BaseFragment && fragment.getView() != null) {
                ((BaseFragment) fragment).onViewReady();
            }
        }
    }

    private void closePages(FragmentTransaction transaction) {
        while (!pages.isEmpty()) {
            hide(transaction, findFragment(pages.remove(pages.size() - 1)));
        }
        BaseFragment tab = findFragment(currentTab == null ? "" : currentTab);
        if (tab != null) {
            transaction.show(tab);
        }
    }

    private void show(FragmentTransaction transaction, String tag, Class<? extends BaseFragment> pageClass, int container) {
        BaseFragment fragment = findFragment(tag);
        if (fragment == null) {
            try {
                fragment = pageClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            created.put(tag, fragment);
            transaction.add(container, fragment, tag);
        } else {
            transaction.show(fragment);
        }
    }

    private void hide(FragmentTransaction transaction, BaseFragment fragment) {
        if (fragment != null) {
            transaction.hide(fragment);
        }
    }

    private void updateCover() {
        if (coverView != null) {
            coverView.setVisibility(pages.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}

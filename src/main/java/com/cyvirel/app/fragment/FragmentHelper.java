package com.cyvirel.app.fragment;

/**
 * Readies the shown pages before a command that changes the lamp's state.
 */
public class FragmentHelper {
    public static void prepare(LocalFragmentManager navigator) {
        if (navigator != null) {
            navigator.refresh();
        }
    }
}

/*
 * Holds listeners of one type without duplicates; the copy-on-write list lets a listener be
 * registered or removed while another caller iterates getListeners.
 */
package com.cyvirel.bluetooth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A registry of listeners; each is held once.
 */
public class Notifier<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<T>();

    public void register(T listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(T listener) {
        listeners.remove(listener);
    }

    List<T> getListeners() {
        return listeners;
    }
}

package com.cyvirel.bluetooth;

/**
 * The A2DP service proxy coming and going, and a lamp's audio going on line, off line or failing.
 */
public interface ConnectionListener {
    void onServiceConnected();

    void onServiceDisconnected();

    void onServiceConnectOnLine();

    void onServiceConnectOffLine();

    void onServiceConnectFail();
}

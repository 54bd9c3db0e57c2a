/*
 * Turns each media button press into an app-wide music action broadcast; only the key-down of the
 * five handled keys sends anything.
 */
package com.cyvirel.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns a pressed media button into the music.action broadcast the music page handles.
 */
public class ServiceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Key-up is dropped so one press sends one broadcast rather than two.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (event.getKeyCode()) {
            // The headset hook is treated the same as the play/pause key.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = "music.action.play.pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "music.action.play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "music.action.pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "music.action.next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "music.action.prev";
                break;
            // Any other key, such as stop, sends nothing.
            default:
                return;
        }
        context.sendBroadcast(new Intent(action));
    }
}

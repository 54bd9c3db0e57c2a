/*
 * Runs the main screen of a Bluetooth audio app. It builds three tabs (color, music player,
 * Bluetooth test) around a DeviceFilter, its link and a SignalSender, and follows the Bluetooth
 * adapter's state while the screen is in the foreground. In onCreate, initBluetooth must run after
 * setContentView and before setupTabs, because setupTabs needs fragmentAdapter. onResume registers
 * the state receiver and requests audio focus, and onPause undoes the receiver registration. When
 * the link connects and focus is granted, media-button and transport commands come back as
 * "music.action.*" broadcasts.
 */
package com.cyvirel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cyvirel.app.fragment.BluetoothTestFragment;
import com.cyvirel.app.fragment.ColorFragment;
import com.cyvirel.app.fragment.FragmentTabHost;
import com.cyvirel.app.fragment.LocalFragmentManager;
import com.cyvirel.app.fragment.MusicPlayerFragment;
import com.cyvirel.app.fragment.TabController;
import com.cyvirel.app.service.ServiceBroadcastReceiver;
import com.cyvirel.app.preset.PresetStore;
import com.cyvirel.bluetooth.BluetoothLink;
import com.cyvirel.bluetooth.BtManager;
import com.cyvirel.bluetooth.DeviceFilter;
import com.cyvirel.bluetooth.device.ModelChecker;
import com.cyvirel.bluetooth.prefs.PrefsStore;
import com.cyvirel.bluetooth.signal.SignalSender;
import com.cyvirel.bluetooth.playback.AudioPlayer;
import com.cyvirel.bluetooth.playback.PaddingAction;
import com.cyvirel.bluetooth.playback.TrackSink;

/**
 * The suppression covers the inflate call with a null root in createTabView.
 */
@SuppressLint("InflateParams")
public class BTMusicLight extends FragmentActivity implements AudioManager.OnAudioFocusChangeListener, BluetoothLink.ConnectionListener {


    /**
     * Public and starts true on each new instance, including the one onConfigurationChanged
     * launches; it is cleared the first time registerStateReceiver gets past its null check.
     */
    public boolean firstResume = true;


    private BluetoothLink link;
    private IntentFilter stateFilter;
    private AudioManager audioManager;
    /**
     * The last adapter state acted on; -1 matches no adapter state constant, so the first STATE_ON
     * or STATE_OFF always acts, and onReset restores -1.
     */
    private int currentState = -1;
    private BtManager btManager;
    private SignalSender sender;
    /**
     * Null when DeviceFilter.getInstance returns null; btManager, link, sender and stateFilter are
     * only set when it is non-null.
     */
    private DeviceFilter bluetoothManager;
    /**
     * Set to the activity itself from onCreate; requestEnable casts it back to Activity.
     */
    private Context context;
    /**
     * Only built on API 21 and later, replaced on each granted focus request, and released in
     * onDestroy.
     */
    private MediaSession mediaSession;
    private LocalFragmentManager fragmentAdapter;


    /**
     * tabTags, tabTitles, tabFragments and tabIcons are parallel by index, and setupTabs loops to
     * tabFragments.length. For example, index 1 pairs "tag.music" with MusicPlayerFragment and the
     * music title and icon.
     */
    private String[] tabTags = {"tag.control", "tag.music", "tag.setting.list"};

    private int[] tabTitles = {R.string.tab_title_control, R.string.tab_title_music, R.string.tab_title_setting};

    private Class[] tabFragments = {ColorFragment.class, MusicPlayerFragment.class, BluetoothTestFragment.class};

    private int[] tabIcons = new int[]{R.drawable.third_btn_control_selector, R.drawable.third_btn_music_selector, R.drawable.third_btn_setting_selector};


    /**
     * Always sets fragmentAdapter, because setupTabs needs it. Without a DeviceFilter,
     * btManager stays null and stateFilter is never built, so the receiver register and
     * unregister methods return early.
     */
    private void initBluetooth(Context mContext) {
        context = mContext;
        // A null result is treated as an unsupported device: the tabs are still built, then the
        // unsupported dialog is shown.
        bluetoothManager = DeviceFilter.getInstance(context);
        if (bluetoothManager == null) {
            btManager = null;
            link = null;
            // sender is still null here, so the tabs get a null manager and a null sender.
            TabController tabController = new TabController(bluetoothManager, sender);
            fragmentAdapter = new LocalFragmentManager(getSupportFragmentManager(), tabController);
            fragmentAdapter.setCoverView(findViewById(R.id.coverView));
            tabController.setLocalFragmentManager(fragmentAdapter);

            showUnsupportedDialog();
            return;
        }

        DeviceFilter.setNameFilter("BLUEAUDIO");
        btManager = bluetoothManager.getAdapter();
        link = bluetoothManager.getLink();
        link.addListener(this);

        // Sink choice: a saved driver of 0 picks AudioPlayer and any other value picks TrackSink.
        // With no saved settings, AudioPlayer is used unless ModelChecker flags the device.
        PresetStore.AudioSettings audioSettings = PresetStore.loadAudioSettings(this);
        if (audioSettings != null) {
            if (audioSettings.driver == 0) {
                sender = new SignalSender(this, new AudioPlayer(this));
            } else {
                sender = new SignalSender(this, new TrackSink(this));
            }
        } else {
            if (!ModelChecker.isUnsupportedDevice()) {
                sender = new SignalSender(this, new AudioPlayer(this));
            } else {
                sender = new SignalSender(this, new TrackSink(this));
            }
        }
        // Later lifecycle methods reach the sender through bluetoothManager.getSender(), not
        // through this field.
        bluetoothManager.setSignalSender(sender);
        TabController tabController = new TabController(bluetoothManager, sender);
        fragmentAdapter = new LocalFragmentManager(getSupportFragmentManager(), tabController);
        fragmentAdapter.setCoverView(findViewById(R.id.coverView));
        tabController.setLocalFragmentManager(fragmentAdapter);

        PrefsStore.loadSettings(context);


        // Built only in this branch, which is why registerStateReceiver and
        // unregisterStateReceiver check btManager first. The second action passes the filter, but
        // onReceive has no branch for it.
        stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateFilter.addAction("com.cyvirel.bluetooth.action.STATE_LC_DEVICE_CONNECTED");
    }

    /**
     * Returns false at the first permission not granted; an empty array yields true.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String s : permissions) {
            int result = ContextCompat.checkSelfPermission(this, s);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * position indexes tabIcons and tabTitles, so it must be below their lengths.
     */
    private View createTabView(final int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        imageView.setImageResource(tabIcons[position]);
        TextView textView = (TextView) view.findViewById(R.id.textview);
        textView.setText(getResources().getString(tabTitles[position]));
        return view;
    }

    private void requestAudioFocus() {
        // Acts only when getState() returns 3, the same check onAudioFocusChange uses.
        // audioManager must already be set, which onCreate does before onResume or onConnected can
        // run.
        if (bluetoothManager != null && bluetoothManager.getState() == 3) {
            int requestCode = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (requestCode == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("apps", "AUDIOFOCUS_REQUEST_GRANTED");
                registerMediaSession();
            } else if (requestCode == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.e("apps", "AUDIOFOCUS_REQUEST_FAILED");
            }
        }
    }

    private void registerMediaSession() {
        Log.e("apps", "handleMediaButtonEvent");
        // Below API 21 only the media-button receiver is registered and no session is built.
        if (Build.VERSION.SDK_INT < 21) {
            registerMediaButton();
            return;
        }
        // Each granted focus request builds a new session, in place of the one before.
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSession(this, "myMediaSession");
        mediaSession.setActive(true);


        // The state is always reported as playing, at speed 0 and with an unknown position.
        PlaybackState.Builder playbackState = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID);
        playbackState.setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0);

        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setPlaybackState(playbackState.build());

        // Each callback re-sends the command as a broadcast: pause, play, next or prev.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                super.onPause();

                Intent intent = new Intent("music.action.pause");
                sendBroadcast(intent);
            }

            @Override
            public void onPlay() {
                super.onPlay();

                Intent intent = new Intent("music.action.play");
                sendBroadcast(intent);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();


                Intent intent = new Intent("music.action.next");
                sendBroadcast(intent);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();


                Intent intent = new Intent("music.action.prev");
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Registers on every API level; it is called from onConnected, while unregisterMediaButton
     * undoes it only below API 21.
     */
    private void registerMediaButton() {
        audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), ServiceBroadcastReceiver.class.getName()));
    }

    /**
     * Tab i gets tabTags[i], an indicator from createTabView(i), fragment class tabFragments[i]
     * and no arguments, shown in R.id.id_content.
     */
    private void setupTabs() {
        FragmentTabHost mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.id_content);
        mTabHost.setLocalFragmentManager(fragmentAdapter);
        TabWidget tabWidget = mTabHost.getTabWidget();
        tabWidget.setDividerDrawable(null);

        int count = tabFragments.length;

        for (int i = 0; i < count; i++) {
            TabSpec tabSpec = mTabHost.newTabSpec(tabTags[i]).setIndicator(createTabView(i));
            mTabHost.addTab(tabSpec, tabFragments[i], null);
        }
    }


    /**
     * The OK listener is empty, so the button only dismisses the dialog.
     */
    private void showUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsupport).setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void unregisterMediaButton() {
        if (Build.VERSION.SDK_INT < 21) {
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), ServiceBroadcastReceiver.class.getName()));
        }
    }

    /**
     * Grant opens this package's app-details settings screen in a new task, kept out of history
     * and recents; Cancel just dismisses.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setMessage(getString(R.string.permission_request_string));

        alertBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });

        alertBuilder.setNegativeButton(getString(R.string.cancel_text), null);
        alertBuilder.show();
    }


    /**
     * fragmentAdapter is set in both branches of initBluetooth, so it is null only before onCreate
     * reaches that call.
     */
    private void refreshFragments() {
        if (fragmentAdapter != null) {
            fragmentAdapter.refresh();
        }
    }

    /**
     * Calls onBluetoothOn only when the state changed, but reconnects on every call.
     * btManager is non-null here, because state events flow only after
     * registerStateReceiver's null check.
     */
    public void onBluetoothOn(int state) {
        if (currentState != state) {
            currentState = state;
            btManager.onBluetoothOn();
        }
        link.reconnect();
    }


    @Override
    public void onStateChanged() {
        refreshFragments();
    }

    /**
     * Example: two STATE_OFF events in a row show one enable prompt, until onReset or a STATE_ON
     * changes currentState.
     */
    public void requestEnable(int state) {
        if (currentState != state) {
            currentState = state;
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableIntent, 0);

        }
    }

    @Override
    public void onConnecting() {
    }

    /**
     * STATE_TURNING_ON, STATE_TURNING_OFF and any other value, such as ERROR, do nothing and leave
     * currentState unchanged.
     */
    void handleStateChange(int state) {

        switch (state) {
            case BluetoothAdapter.STATE_ON:
                onBluetoothOn(state);
                break;
            case BluetoothAdapter.STATE_OFF:
                requestEnable(state);
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
            case BluetoothAdapter.STATE_TURNING_OFF:
                break;
        }

    }

    /**
     * Releases the sender. The media-button cleanup affects only pre-21 devices.
     */
    @Override
    public void onDisconnected() {
        if (bluetoothManager != null) {
            if (bluetoothManager.getSender() != null) {
                bluetoothManager.getSender().stop();
            }
        }
        unregisterMediaButton();
    }

    public LocalFragmentManager getFragmentAdapter() {
        return fragmentAdapter;
    }

    /**
     * Returns null on a device where DeviceFilter.getInstance gave null.
     */
    public DeviceFilter getBluetoothManager() {
        return bluetoothManager;
    }

    /**
     * Called from onResume; it returns at once when initBluetooth found no DeviceFilter.
     */
    public void registerStateReceiver() {
        if (btManager == null) {
            return;
        }

        // Reverses unregisterStateReceiver: resumes the sender, re-adds the listener, then
        // syncs with the adapter's current state before listening for changes.
        if (bluetoothManager != null) {
            if (bluetoothManager.getSender() != null) {
                bluetoothManager.getSender().resume();
            }
        }
        if (link != null) {
            link.addListener(this);
        }

        // Example: if the adapter is already on, this calls btManager.onBluetoothOn once and
        // reconnects; a later STATE_ON broadcast only reconnects.
        handleStateChange(btManager.getAdapterState());
        // Registered on the application context, so it must be unregistered there. onPause does
        // this behind the same btManager check.
        context.getApplicationContext().registerReceiver(stateReceiver, stateFilter);
        /**
         * 只在第一次启动时发送，回到前台时不发送
         */
        if (firstResume) {
            firstResume = false;

            // bluetoothManager is non-null here, because btManager was obtained from it.
            if (bluetoothManager.isReady()) {
                sendCommand();
            }
        }

        refreshFragments();
    }

    /**
     * A single instance for the activity's lifetime, registered and unregistered on the
     * application context in matching pairs from onResume and onPause.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context cxt, Intent intent) {
            if (intent.getAction() == BluetoothAdapter.ACTION_STATE_CHANGED) {

                // A missing extra yields ERROR, which handleStateChange ignores.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                handleStateChange(state);

            }
        }
    };

    /**
     * Called from onPause; it passes the same guard as registerStateReceiver, so it only
     * unregisters after a matching registration.
     */
    public void unregisterStateReceiver() {
        if (btManager == null) {
            return;
        }

        if (bluetoothManager != null) {
            if (bluetoothManager.getSender() != null) {
                bluetoothManager.getSender().pause();
            }
        }

        if (link != null) {
            link.removeListener(this);
        }
        context.getApplicationContext().unregisterReceiver(stateReceiver);
    }

    /**
     * With currentState reset, the next ON or OFF event acts again, for example showing the enable
     * prompt once more.
     */
    @Override
    public void onReset() {
        currentState = -1;
    }

    /**
     * Order: refresh the tabs, register the media-button receiver, then request focus, which
     * builds the media session on API 21 and later.
     */
    @Override
    public void onConnected() {
        refreshFragments();
        registerMediaButton();
        requestAudioFocus();
    }

    /**
     * Any failure is swallowed. A missing manager or sender means nothing is sent.
     */
    public void sendCommand() {
        try {
            if (bluetoothManager != null) {
                if (bluetoothManager.getSender() != null) {
                    bluetoothManager.getSender().send(new PaddingAction((byte) 0));
                }
            }
        } catch (Exception ex) {

        }

    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            //暂时失去AudioFocus，并会很快再次获得
            Log.e("apps ", "AUDIOFOCUS_LOSS_TRANSIENT");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            //暂时失去AudioFocus，但是可以继续播放。状态为"duck"，表示音量应该降低。
            Log.e("apps", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && bluetoothManager.getState() == 3) {
            //已经成功获得AudioFocus
            Log.e("apps", "AUDIOFOCUS_GAIN");
            audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), ServiceBroadcastReceiver.class.getName()));
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS && bluetoothManager.getState() == 3) {
            //已经完全失去AudioFocus
            Log.e("apps", "AUDIOFOCUS_LOSS");
            Intent intent = new Intent("music.action.pause");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        finish();
        Intent intent = new Intent();
        intent.setClass(context, BTMusicLight.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set first, because initBluetooth looks up R.id.coverView.
        setContentView(R.layout.third_activity_main);

        initBluetooth(this);

        refreshFragments();
        setupTabs();


        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothManager != null) {
            if (bluetoothManager.getSender() != null) {
                bluetoothManager.getSender().stop();
            }
        }
        unregisterMediaButton();
        if (mediaSession != null) {
            mediaSession.release();
        }
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterStateReceiver();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10000 matches the request made in onStart. Any denied permission opens the settings
        // dialog; an empty grantResults array counts as all granted.
        switch (requestCode) {
            case 10000:
                boolean result = true;
                for (int requestResult : grantResults) {
                    if (requestResult != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                }
                if (!result) {

                    showPermissionDialog();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerStateReceiver();
        requestAudioFocus();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // From API 23, each start checks all three permissions and requests all of them together
        // if any one is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] needs = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE};
            if (!hasPermissions(needs)) {
                ActivityCompat.requestPermissions(this, needs, 10000);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

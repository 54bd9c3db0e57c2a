/*
 * Music player screen tied to MusicBackgroundService. The service is bound in onActivityCreated,
 * and once it connects the MediaStore loader starts. The loader's cursor feeds LoadSongsTask,
 * which builds and sorts SongItems off the main thread, then installs the list adapter and hands
 * the same list to the service as its playlist. While the screen is resumed, a Handler loop polls
 * the service about once a second to move the seek bar, mark the playing row and swap the play and
 * pause buttons. Receivers registered with the view recentre the list on track changes and turn
 * control broadcasts into service calls.
 */
package com.cyvirel.app.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvirel.app.R;
import com.cyvirel.app.service.MusicBackgroundService;
import com.cyvirel.bluetooth.BluetoothLink;
import com.cyvirel.sort.PinyinConverter;
import com.cyvirel.sort.SideBar;
import com.cyvirel.sort.SongComparator;
import com.cyvirel.sort.SongItem;
import com.cyvirel.sort.SongListAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 此类描述的是：音乐播放界面
 * <p/>
 */
public class MusicPlayerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, AdapterView.OnItemClickListener {

    private Button playButton;
    private Button pauseButton;
    private Button nextButton;
    private Button prevButton;
    private Button playModeButton;
    private SeekBar progressSeekBar;
    private ProgressBar loadingBar;
    private ListView musicList;// 音乐列表

    // 歌曲列表的列索引
    public static int idColumn;
    /**
     * Static column indexes of the last loaded cursor, set in onLoadFinished before LoadSongsTask
     * reads them in buildSongList.
     */
    public static int titleColumn;
    public static int artistColumn;
    public static int albumColumn;
    /**
     * Latest loader cursor; LoadSongsTask reads it on its background thread.
     */
    private Cursor cursor;

    // 音频服务
    private MusicBackgroundService musicService = null;
    /**
     * Null until the first LoadSongsTask finishes; the polling loop and the side bar check for
     * that.
     */
    private SongListAdapter songAdapter;
    private SharedPreferences prefs;//用于读取播放模式

    // 更新进度条位置的Handler
    private boolean seeking = false;
    /**
     * Message code of the polling loop; it is removed together with progressUpdater so that only
     * one loop is ever pending.
     */
    private static final int SYNC_PLAYING = 0x1001;

    // 智能排序
    private PinyinConverter pinyinConverter;
    private SongComparator songComparator;
    /**
     * Latest song build task; it is cancelled when the loader resets.
     */
    private LoadSongsTask loadTask;
    private SideBar sideBar;
    private TextView dialogText;

    // 后台播放服务连接对象
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The loader starts only now because showSongs hands its list to musicService, which
            // must be set by then.
            musicService = ((MusicBackgroundService.MusicServiceBinder) binder).getService();

            // 初始化音乐列表
            getLoaderManager().initLoader(0, null, MusicPlayerFragment.this);

            // 将服务链在蓝牙连接中
            BluetoothLink bluetoothLink = bluetoothManager.getLink();
            // Lets the Bluetooth link reach the player; skipped when no link exists yet.
            if (bluetoothLink != null && musicService != null) {
                bluetoothLink.setMusicService(musicService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clicks, broadcasts and the polling loop see null from here on and skip their service
            // calls.
            musicService = null;
        }
    };

    // --------------------------------------------------------
    // 内部类定义
    // 进度条更新Handler
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SYNC_PLAYING:
                    // 用户操作seekBar时禁止更改
                    if (!seeking && (musicService != null)
                            && (MusicBackgroundService.MusicServiceBinder.isPrepared())) {
                        // Scales the position to the seek bar's range: with max 10000, position
                        // 30000 of duration 120000 gives 2500.
                        long pos = musicService.getCurrentPosition();
                        long duration = musicService.getDuration();
                        // The product is computed as a long, so a large position cannot overflow
                        // before the division.
                        int progress = (int) (pos * progressSeekBar.getMax() / duration);
                        progressSeekBar.setProgress(progress);
                        if (songAdapter != null) {
                            // Marks the row at the service's current index, which matches because
                            // the adapter list is also the service's playlist.
                            songAdapter.setSelectedPosition(musicService.getCurrentIndex());
                        }
                    }

                    // pause按钮和paly按钮互斥
                    if (musicService != null) {
                        // Button visibility is synced even when the service is not prepared, and a
                        // visibility is changed only if it differs.
                        if (musicService.isPlaying()) {// 进入播放状态
                            if (playButton.getVisibility() == View.VISIBLE) {
                                playButton.setVisibility(View.INVISIBLE);
                            }
                            if (pauseButton.getVisibility() != View.VISIBLE) {
                                pauseButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (pauseButton.getVisibility() == View.VISIBLE) {
                                pauseButton.setVisibility(View.INVISIBLE);
                            }
                            if (playButton.getVisibility() != View.VISIBLE) {
                                playButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Re-arms the loop: progressUpdater sends SYNC_PLAYING again after 1000, so
                    // each tick schedules the next until stopProgressUpdates removes both.
                    progressHandler.postDelayed(progressUpdater, 1000);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 自动更新进度条的任务
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = SYNC_PLAYING;//发消息更新进度条；
            // A fresh Message each run; the Handler was created with the fragment on the main
            // thread, so the update runs there.
            progressHandler.sendMessage(msg);
        }
    };

    // 播放项改变广播接收器，用于更新列表显示位置
    private final BroadcastReceiver mediaChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits the actions, so this check only confirms the single action
            // this receiver registers for.
            if (intent.getAction().equals("com.example.app.server.music.media.change")) {
                // A missing extra counts as row 0.
                int pos = intent.getIntExtra("position", 0);
                int firstIndex = musicList.getFirstVisiblePosition();
                int lastIndex = musicList.getLastVisiblePosition();
                // 居中播放项位置
                if (pos <= firstIndex || pos >= lastIndex) {
                    // Recentres when the row is at or past a visible edge. With first 10 and last
                    // 19, pos 25 gives 25 − 9/2 = 21 at the top, putting 25 near the middle; pos 3
                    // gives −1, which is clamped to 0.
                    int offset = pos - (lastIndex - firstIndex) / 2;
                    offset = offset < 0 ? 0 : offset;
                    musicList.setSelection(offset);
                }
            }
        }
    };

    // 控制广播接收器，控制歌曲的播放和暂停
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Before the service is bound, or after it disconnects, there is nothing to control.
            if (musicService == null) return;
            // play.pause toggles on the current playing state; the other actions map one to one
            // onto service calls, and any other action does nothing.
            if ("music.action.play.pause".equals(action)) {
                // 播放/暂停
                if (musicService.isPlaying()) {
                    musicService.pause();
                } else {
                    musicService.play();
                }
            } else if ("music.action.next".equals(action)) {
                // 下一首
                musicService.next();
            } else if ("music.action.prev".equals(action)) {
                // 上一首
                musicService.prev();
            } else if ("music.action.pause".equals(action)) {
                // 暂停
                musicService.pause();
            } else if ("music.action.play".equals(action)) {
                // 播放
                musicService.play();
            }
        }
    };

    // --------------------------------------------------------
    // 接口函数
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        pinyinConverter = PinyinConverter.getInstance();
        songComparator = new SongComparator();

        // 第三个Fragment
        View view = inflater.inflate(R.layout.third_fragment_music,
                container, false);

        // The views must exist before the receivers are registered, since mediaChangeReceiver uses
        // musicList.
        initViews(view);

        // 注册广播接收器
        registerReceivers();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // BIND_AUTO_CREATE creates the service when needed; onDestroyView unbinds the same
        // connection object, pairing each bind with one unbind.
        super.onActivityCreated(savedInstanceState);

        // 配置列表
        musicList.setOnItemClickListener(this);

        // 启动后台音频服务
        getActivity().bindService(new Intent(getActivity(),
                MusicBackgroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroyView() {
        // Undoes onActivityCreated's bind and onCreateView's registrations, so both of those must
        // keep running once per view.
        super.onDestroyView();

        // 与音频后台服务解除绑定
        getActivity().unbindService(serviceConnection);

        // 注销广播接收器
        unregisterReceivers();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST
        };

        // Same query as the song picker: music rows with a non-empty title, in default order.
        // Titles made only of spaces pass here and are dropped in buildSongList.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "=1";
        selection = selection + " AND " + MediaStore.Audio.Media.TITLE + " != ''";

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        return new CursorLoader(getActivity(), uri, projection, selection,
                null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the current list untouched.
        if (data == null) return;

        // initialize the column indexes
        idColumn = data.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        titleColumn = data.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        artistColumn = data.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
        albumColumn = data.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);

        this.cursor = data;

        // Every finished load starts a fresh task over the new cursor; the task, not this method,
        // fills the list.
        loadTask = new LoadSongsTask();
        loadTask.execute();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // cancel(true) may interrupt the build, and a cancelled AsyncTask skips onPostExecute, so
        // its list is never shown.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each button's call is skipped until the service is bound.
            case R.id.play:
                if (musicService != null) {
                    musicService.play();// 播放
                }
                break;
            case R.id.pause:
                if (musicService != null) {
                    musicService.pause();// 暂停
                }
                break;
            case R.id.prev:
                if (musicService != null) {
                    musicService.prev();// 上一首
                }
                break;
            case R.id.next:
                if (musicService != null) {
                    musicService.next();// 下一首
                }
                break;
            case R.id.play_model:
                // 更改播放模式：顺序 -> 随机 -> 单曲循环 -> 列表循环 -> 顺序
                Drawable background = null;
                // Cycles 11234 → 12341 → 12312 → 12123 → 11234; each branch shows the icon of the
                // mode it switches to, matching updatePlayModeIcon. An unlisted mode leaves both
                // mode and icon unchanged, as does a tap before the service is bound.
                if (musicService == null) break;
                switch (musicService.getPlayMode()) {
                    case 11234:
                        background = getActivity().getResources()
                                .getDrawable(R.drawable.play_mode_random);
                        musicService
                                .setPlayMode(12341);
                        break;
                    case 12341:
                        background = getActivity().getResources()
                                .getDrawable(R.drawable.play_mode_alway_one);
                        musicService
                                .setPlayMode(12312);
                        break;
                    case 12312:
                        background = getActivity().getResources()
                                .getDrawable(R.drawable.play_mode_loop);
                        musicService
                                .setPlayMode(12123);
                        break;
                    case 12123:
                        background = getActivity().getResources()
                                .getDrawable(R.drawable.play_mode_asc);
                        musicService
                                .setPlayMode(11234);
                        break;
                }
                if (background != null) {
                    // The icon is swapped at once for the new mode, without rereading preferences.
                    playModeButton.setBackgroundDrawable(background);
                }
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows exist only after showSongs sets songAdapter, so songAdapter is non-null whenever a
        // row can be clicked.
        if (musicService != null) {
            songAdapter.setSelectedPosition(position);
            musicService.setPosition(position);
            musicService.startPlayback();
        }
    }

    @Override
    public void onResume() {
        // The polling loop runs only between onResume and onPause.
        super.onResume();

        // 开始进度条动画
        startProgressUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();

        // 结束进度条动画
        stopProgressUpdates();
    }

    // --------------------------------------------------------
    // UI函数
    // 从游标创建歌曲列表
    private synchronized ArrayList<SongItem> buildSongList(Cursor data) {
        // Synchronized on the fragment, so overlapping tasks build one at a time. Rows are read in
        // cursor order and then sorted by songComparator, so the list follows the comparator's
        // order, not the cursor's.
        ArrayList<SongItem> songList = new ArrayList<SongItem>();
        int size = data.getCount();
        SongItem one;
        try {
            for (int i = 0; i < size; i++) {
                // Stops early if the loader closed the cursor mid-build; the rows gathered so far
                // are still sorted and returned.
                if (data.isClosed()) {
                    break;
                }

                data.moveToPosition(i);
                String title = data.getString(titleColumn);
                if (title == null || "".equals(title.trim())) {// 过滤空歌曲名称
                    continue;
                }

                one = new SongItem();
                one.setId(data.getLong(idColumn));
                one.setTitle(title);
                // Rows without an artist still produce an item; only the title is checked.
                one.setArtist(data.getString(artistColumn));

                String pinyin = pinyinConverter.convert(title.trim());
                // The sort letter is the upper-cased first character of the title's pinyin: a
                // pinyin starting with 'b' files under B, while a digit or symbol goes under '#'.
                String letter = pinyin.substring(0, 1).toUpperCase();

                // 正则表达式，判断首字母是否是英文字母
                if (letter.matches("[A-Z]")) {
                    one.setSortLetter(letter.toUpperCase());
                } else {
                    one.setSortLetter("#");
                }

                // 保存歌曲
                songList.add(one);
            }
        } catch (Exception e) {
            // Any exception, such as an empty pinyin making substring throw, ends the scan but
            // keeps the partial list.
            e.printStackTrace();
        }

        // 排序
        Collections.sort(songList, songComparator);

        return songList;
    }

    private void initViews(View view) {
        playButton = (Button) view.findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = (Button) view.findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        nextButton = (Button) view.findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        prevButton = (Button) view.findViewById(R.id.prev);
        prevButton.setOnClickListener(this);
        playModeButton = (Button) view.findViewById(R.id.play_model);
        // Sets the icon from the saved mode and also attaches this click listener, so the mode
        // button gets its listener only through that call.
        updatePlayModeIcon();

        // title
        setupTitle(view, R.string.text_title_music, false, true);

        musicList = (ListView) view.findViewById(R.id.music_list);
        loadingBar = (ProgressBar) view.findViewById(R.id.filled_data_progressbar);

        dialogText = (TextView) view.findViewById(R.id.dialog);
        sideBar = (SideBar) view.findViewById(R.id.sidrbar);
        sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                if (s == null || songAdapter == null) return;

                // A result of -1 leaves the list where it is.
                int position = songAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    musicList.setSelection(position);
                }
            }
        });

        progressSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 操作seekBar时停止进度条动画
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing the flag lets the next tick overwrite the bar again.
                seeking = false;
                if (musicService != null) {
                    // 跳转
                    long duration = musicService.getDuration();
                    // The bar's max must be 10000 for this to invert the polling loop's scaling:
                    // progress 2500 of duration 120000 gives 30000. progress is widened to long
                    // before the multiplication.
                    long pos = seekBar.getProgress() * duration / 10000;
                    musicService.seekTo(pos);
                }
            }
        });
    }

    /**
     * 注册广播接收器，用于更新UI和控制音乐播放
     */
    private void registerReceivers() {
        // 播放项改变
        IntentFilter playListFilter = new IntentFilter();
        playListFilter.addAction("com.example.app.server.music.media.change");
        // Registered whenever the view is built and unregistered in onDestroyView(); each registration needs
        // exactly one matching unregister, or unregisterReceiver throws.
        getActivity().registerReceiver(mediaChangeReceiver, playListFilter);

        // 音乐控制
        IntentFilter controlFilter = new IntentFilter();
        controlFilter.addAction("music.action.play.pause");// 播放暂停
        controlFilter.addAction("music.action.next");// 下一首播放
        controlFilter.addAction("music.action.prev");// 前一首播放
        controlFilter.addAction("music.action.pause");// 暂停
        controlFilter.addAction("music.action.play");// 开始
        getActivity().registerReceiver(controlReceiver, controlFilter);
    }

    private void unregisterReceivers() {
        getActivity().unregisterReceiver(mediaChangeReceiver);
        getActivity().unregisterReceiver(controlReceiver);
    }

    private void startProgressUpdates() {
        // Clears any pending runnable and message first, so repeated resumes never run two loops;
        // the first tick comes after 10.
        progressHandler.removeCallbacks(progressUpdater);
        progressHandler.removeMessages(SYNC_PLAYING);
        progressHandler.postDelayed(progressUpdater, 10);
    }

    private void stopProgressUpdates() {
        // Removing both the runnable and the message breaks the loop, since each tick only
        // re-posts the next one.
        progressHandler.removeCallbacks(progressUpdater);
        progressHandler.removeMessages(SYNC_PLAYING);

    }

    private void updatePlayModeIcon() {

        // Called from initViews after the button lookup; the guard covers a lookup that returned
        // null.
        if (playModeButton == null) {
            return;
        }

        // background
        Drawable background = null;
        // Reads the mode from preferences on each call, defaulting to 11234; a value outside the
        // four cases keeps the current background.
        prefs = getActivity().getSharedPreferences("playModelSetting", Context.MODE_PRIVATE);
        int modeValue = prefs.getInt("playModel", 11234);
        switch (modeValue) {
            case 11234:
                background = getActivity().getResources().getDrawable(R.drawable.play_mode_asc);
                break;
            case 12123:
                background = getActivity().getResources().getDrawable(R.drawable.play_mode_loop);
                break;
            case 12312:
                background = getActivity().getResources().getDrawable(R.drawable.play_mode_alway_one);
                break;
            case 12341:
                background = getActivity().getResources().getDrawable(R.drawable.play_mode_random);
                break;
        }

        if (background != null) {
            playModeButton.setBackgroundDrawable(background);
        }

        playModeButton.setOnClickListener(this);
    }

    // 加载歌曲异步任务
    class LoadSongsTask extends AsyncTask<Void, Void, ArrayList<SongItem>> {

        @Override
        protected ArrayList<SongItem> doInBackground(Void... params) {
            // Runs off the main thread on the cursor from the latest onLoadFinished.
            return buildSongList(cursor);
        }

        /**
         * 构建完成
         *
         * @param songList 歌曲数据
         */
        @Override
        protected void onPostExecute(ArrayList<SongItem> songList) {
            showSongs(songList);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the main thread before the build, so the bar shows while songs
            // load.
            loadingBar.setVisibility(View.VISIBLE);
        }

        protected void showSongs(ArrayList<SongItem> songList) {
            // Each finished build replaces the adapter rather than updating it; the playing row is
            // marked again on the next polling tick.
            loadingBar.setVisibility(View.GONE);
            songAdapter = new SongListAdapter(getActivity(), songList);
            musicList.setAdapter(songAdapter);
            // The service gets the same sorted list the adapter shows, which keeps click positions
            // and playlist indexes aligned.
            musicService.setPlayList(songList);
        }
    }
}

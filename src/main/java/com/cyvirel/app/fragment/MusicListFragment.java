/*
 * Song picker page. A CursorLoader queries the device's music from MediaStore. When the load
 * finishes, the column indexes go into static fields that MusicCursorAdapter reads, the song ids
 * are collected in cursor order for the listener, and the cursor is swapped into the adapter.
 * Tapping a row closes the page and reports the row position.
 */
package com.cyvirel.app.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvirel.app.R;

import java.util.ArrayList;

/**
 * 此类描述的是：音乐列表界面
 * <p/>
 */
public class MusicListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView musicList;

    // 歌曲列表的列索引
    public static int idColumn;
    /**
     * Static and rewritten on every finished load; MusicCursorAdapter reads titleColumn and
     * artistColumn from here.
     */
    public static int titleColumn;
    public static int artistColumn;
    public static int albumColumn;

    // media object
    private MusicCursorAdapter adapter;

    private Cursor cursor;

    /**
     * Both callbacks are skipped while this is null.
     */
    private MusicListListener listener = null;

    // --------------------------------------------------------
    // 内部类定义
    public static interface MusicListListener {
        public abstract void onSongSelected(int songIndex);
        public abstract void onSongIdsLoaded(ArrayList<Long> ids);
    }

    // --------------------------------------------------------
    // UI函数
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        // 第二个Fragment
        View view = inflater.inflate(R.layout.second_music_player_list, container, false);
        setupTitle(view, R.string.text_title_music, true, false);
        musicList = (ListView) view.findViewById(R.id.music_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 列表adapter
        adapter = new MusicCursorAdapter(getActivity(), R.layout.second_music_player_list_all_item, null, new String[] {},
                new int[] {}, 0);

        // 配置列表
        musicList.setOnItemClickListener(this);
        // The adapter starts with no cursor and empty from/to arrays; rows appear once
        // onLoadFinished swaps a cursor in.
        musicList.setAdapter(adapter);

        // media object loader
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST
        };

        // Keeps only rows flagged as music with a non-empty title, in the default sort order; that
        // order fixes the positions used by onItemClick and the id list.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "=1";
        selection = selection + " AND " + MediaStore.Audio.Media.TITLE + " != ''";

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        return new CursorLoader(getActivity(), uri, projection, selection,
                null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ArrayList<Long> ids = new ArrayList<Long>();

        // A null result returns before the adapter is touched, so any previous cursor stays shown;
        // getColumnIndexOrThrow below throws if a projected column is absent.
        if (data == null) return;

        // initialize the column indexes
        idColumn = data.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        titleColumn = data.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        artistColumn = data.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
        albumColumn = data.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);

        this.cursor = data;

        // load song ids
        for (int i = 0 ; i < this.cursor.getCount(); i++) {
            this.cursor.moveToPosition(i);
            ids.add(this.cursor.getLong(idColumn));
        }

        // 通知赋值
        if (ids.size() > 0) {
            if (listener != null) {
                listener.onSongIdsLoaded(ids);
            }
        }

        // swapCursor does not close the old cursor; the loader owns it.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            navigator.closeCurrentPage();
            // position is the row in the sorted cursor, which is the same index as in the ids list
            // given to onSongIdsLoaded.
            listener.onSongSelected(position);
        }
    }
}

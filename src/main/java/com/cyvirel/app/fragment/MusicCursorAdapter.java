/*
 * List adapter that fills each music row with the title and artist, read at MusicListFragment's
 * static column indexes, and colours the selected row's title differently. MusicListFragment gives
 * the base adapter no column mapping, so all row text comes from getView.
 */
package com.cyvirel.app.fragment;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvirel.app.R;

/**
 * 此类描述的是：自定义音乐列表adapter
 * <p/>
 */
public class MusicCursorAdapter extends SimpleCursorAdapter {
    /**
     * -1 matches no row, so by default every title gets the default colour.
     */
    private int selectedPosition = -1;//选中的项
    private Context context;
    public MusicCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // current item
        Cursor cursor = (Cursor)getItem(position);
        // The cursor is shared by all rows, so it is moved to this row before any column is read.
        cursor.moveToPosition(position);

        if (view != null) {
            // Uses the column indexes MusicListFragment stores when its load finishes, so these
            // reads are only valid after that.
            String name = cursor.getString(MusicListFragment.titleColumn);
            String artist = cursor.getString(MusicListFragment.artistColumn);

            TextView musicName = (TextView)view.findViewById(R.id.music_name);
            musicName.setText(name);

            TextView musicArtist = (TextView)view.findViewById(R.id.music_artist);
            musicArtist.setText(artist);

            // 改变当前被选中行歌曲的颜色
            if(position == selectedPosition){
                // Both branches set a colour because recycled row views keep the colour of their
                // previous row.
                musicName.setTextColor(context.getResources().getColor(R.color.music_item_text_color_selected));
            }else{
                musicName.setTextColor(context.getResources().getColor(R.color.music_item_text_color_default));
            }
        }

        return view;
    }

}

/*
 * Binds a caller-owned song list to list rows, colours the title of the one selected row, and
 * finds where a letter's section starts. The list is held by reference rather than copied, so it
 * should already be sorted by SongComparator for section lookups to land on the start of a
 * section.
 */
package com.cyvirel.sort;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvirel.app.R;

import java.util.List;

/**
 * Rows of the sorted song list; the selected row's title is marked in its own colour.
 */
public class SongListAdapter extends BaseAdapter {
    private final Context context;
    private final List<SongItem> songs;
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;

    public SongListAdapter(Context context, List<SongItem> songs) {
        this.context = context;
        this.songs = songs;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return songs.get(position).getId();
    }

    public void setSelectedPosition(int position) {
        // Redraws only when the selection actually moves.
        if (selectedPosition != position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    /**
     * The first row filed under the letter, or -1 when none is.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < songs.size(); i++) {
            // The section is a char code: 'B' (66) matches the first song whose sort letter starts
            // with B.
            if (songs.get(i).getSortLetter().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.second_music_player_list_all_item, parent, false);
        }
        SongItem song = songs.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.music_name);
        name.setText(song.getTitle());
        // The colour is reset on every bind, so a recycled row never keeps the selected colour of
        // the row it last showed.
        name.setTextColor(context.getResources().getColor(position == selectedPosition
                ? R.color.music_item_text_color_selected : R.color.music_item_text_color_default));
        ((TextView) convertView.findViewById(R.id.music_artist)).setText(song.getArtist());
        return convertView;
    }
}

/*
 * Plain holder of one song's id, title, artist and index letter, filled through setters.
 */
package com.cyvirel.sort;

/**
 * One song of the play list, with the letter it sorts and indexes under.
 */
public class SongItem {
    private long id;
    private String title;
    private String artist;
    /**
     * Read by SongComparator for ordering and by SongListAdapter, which matches its first char
     * against a section.
     */
    private String sortLetter;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }
}

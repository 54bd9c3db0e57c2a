/*
 * Sorts by sort letter in string order, except that any "#" entry goes after every other one and
 * two "#" entries compare equal.
 */
package com.cyvirel.sort;

import java.util.Comparator;

/**
 * Orders songs by sort letter, with "#" after every letter.
 */
public class SongComparator implements Comparator<SongItem> {
    @Override
    public int compare(SongItem a, SongItem b) {
        boolean aOther = "#".equals(a.getSortLetter());
        boolean bOther = "#".equals(b.getSortLetter());
        if (aOther || bOther) {
            return Boolean.compare(aOther, bOther);
        }
        return a.getSortLetter().compareTo(b.getSortLetter());
    }
}

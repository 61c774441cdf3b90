/*
 * Orders song rows by their titles in SongListView.songData using String.compareTo, which is
 * case-sensitive and compares char values.
 */
package com.belletro.piano.menu;

import java.util.Comparator;

public class TitleComparator implements Comparator {
	public int compare(Object a, Object b) {
		return compareTitles((SongRowView)a, (SongRowView)b);
	}

	public int compareTitles(SongRowView a, SongRowView b) {
		return SongListView.songData.titles[a.songIndex].compareTo(SongListView.songData.titles[b.songIndex]);
	}
}

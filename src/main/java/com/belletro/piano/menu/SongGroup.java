/*
 * Holds one category's header view, its rows sorted by title, and the visibility, visible-row
 * count and top offset that SongListView.filter fills in.
 */
package com.belletro.piano.menu;

import android.content.Context;

import java.util.ArrayList;

public class SongGroup {
		final SongListView owner;
		GroupHeaderView header;
		ArrayList<SongRowView> rows;
		boolean visible;
		int visibleCount;
		int top;

		public SongGroup(SongListView owner, Context context) {
			this.owner = owner;
			this.rows = new ArrayList<SongRowView>();
			header = new GroupHeaderView(owner, context);
		}
	}

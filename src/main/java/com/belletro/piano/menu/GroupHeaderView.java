package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/** Section header View used for a group of songs
*/
public class GroupHeaderView extends View {
	final SongListView owner;

	String title = "";
	boolean selected;

	public GroupHeaderView(SongListView owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	/**
	 * The selected flag only controls the top divider, and filter sets it on every visible header
	 * but the first. The title's y is headerHeight/2 + headerBaseline.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Group is selected, draw a line at the top
		if(selected) canvas.drawRect(SongListView.topDividerRect, SongListView.dividerPaint);

		canvas.drawRect(SongListView.bottomDividerRect, SongListView.dividerPaint);

		canvas.drawText(title, SongListView.paddingLeft, SongListView.headerHeight/2 + SongListView.headerBaseline, SongListView.headerPaint);
	}
}

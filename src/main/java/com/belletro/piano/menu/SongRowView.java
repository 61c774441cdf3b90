/*
 * Shows one song of SongListView.songData as a row with its title, artist, difficulty and a
 * favorite star. It also draws a pressed background and a separator when those flags are set. A
 * touch-down records whether the press began on the star's hit area. On release, a row press loads
 * the song through Playback, and a star press toggles the favorite only if the finger is still on
 * the star.
 */
package com.belletro.piano.menu;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.belletro.piano.DeviceUtils;
import com.belletro.piano.MainActivity;
import com.belletro.piano.Playback;

/** Song row class
 */
public class SongRowView extends View {

	final int songIndex;
	final SongListView owner;

	/**
	 * filter sets this to false on the last visible row of each group.
	 */
	boolean separatorVisible;
	/**
	 * Set by SongListView.filter; rows with it false are hidden and skipped when laying out.
	 */
	boolean matches;
	// 0: pressed the row's text, 1 pressed star icon
	byte pressState=-1;


	public SongRowView(SongListView owner, int songIndex) {
		super(DeviceUtils.activity);
		this.owner=owner;
		this.songIndex = songIndex;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(DeviceUtils.pointInView(event.getX(), event.getY(), this)) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: 
				// 1 when the down lands inside favoriteHitRect, which is in row coordinates left
				// of the difficulty label; 0 otherwise.
				pressState = (byte) (DeviceUtils.pointInRect(event.getX(), event.getY(), SongListView.favoriteHitRect) ? 1 : 0);
				invalidate(); 
				return true;
			case MotionEvent.ACTION_UP: 
				if(pressState==0) {					
					// Pressed on the song row
					MainActivity.mainMenu.songBrowser.searchIcon.setEnabled(false);
					Playback.loadSong(null, SongListView.songData.titles[songIndex], SongListView.songData.artists[songIndex], songIndex, false, false);
				} else if(pressState==1 && DeviceUtils.pointInRect(event.getX(), event.getY(), SongListView.favoriteHitRect)) {
					// Toggle song favorite: only if the player is still on the icon
					SongListView.toggleFavorite(songIndex);
				}
				// Pressed state no longer relevant
				pressState = -1;
				invalidate();
				return true;
			case MotionEvent.ACTION_CANCEL:
				pressState=-1;
				invalidate();
				return true;
			}
		} else {
			// A touch outside the row clears the press, so no stale pressed background is drawn.
			pressState=-1;
			invalidate();
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Show the pressed state if relevant
		if(pressState==0) {
			// Only a press on the text shows the background; a star press does not.
			canvas.drawRect(SongListView.headerRect, SongListView.headerBackgroundPaint);
		}
		// Show the separator if relevant
		if(separatorVisible) canvas.drawRect(SongListView.separatorRect, SongListView.highlightPaint);
		// Draw the text
		canvas.drawText(SongListView.songData.titles[songIndex], SongListView.titleX, SongListView.titleBaseline, SongListView.titlePaint);
		canvas.drawText(SongListView.songData.artists[songIndex], SongListView.titleX, SongListView.subtitleBaseline, SongListView.subtitlePaint);
		
		// Difficulty
		canvas.drawText(
				SongListView.difficultyNames[SongListView.songData.difficulties[songIndex]], 
				SongListView.difficultyX, SongListView.rowHeight / 2f + SongListView.textHeight / 2,
				SongListView.subtitlePaint);
		
		// Star icon
		canvas.drawBitmap(MainMenuView.atlasBitmap, 
				SongListView.songData.favorites[songIndex] ? MainMenuView.favOnRect : MainMenuView.favOffRect,  
				SongListView.favoriteIconRect, SongListView.iconPaint);
	}
}

package com.belletro.piano.menu;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.belletro.piano.DeviceUtils;
import com.belletro.piano.PlaybackEngine;
import com.belletro.piano.PracticeMode;
import com.belletro.piano.Playback;

/** View for a track table row (inside the track list)
 */
public class TrackRowView extends View {
	final TrackListView owner;
	
	// Whether this row is selected and whether it is pressed
	boolean selected = false;
	boolean pressed;
	
	// Whether to show a divider at the bottom of the row
	boolean divider;
	
	// Whether to show the gradient badge for this track
	boolean showBadge;
	
	// Index of the track
	public int trackIndex;
	
	// Title and subtitle lines
	String title;
	String subtitle;
	
	public TrackRowView(TrackListView owner) {
		super(DeviceUtils.activity);
		this.owner = owner;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The hit test compares against the scroll offsets and excludes the edges. Outside these
		// bounds the press is cleared and the event is reported as not handled.
		if(event.getX() > getScrollX() && event.getX() < getScrollX() + getWidth() && 
				event.getY() > getScrollY() && event.getY() < getScrollY() + getHeight()) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				invalidate();
				return true;
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				// In practice mode the track is loaded, otherwise the playlist is built
				if(Playback.songMode==2) {
					PracticeMode.loadTrack(trackIndex);
				} else {
					PlaybackEngine.buildPlaylist(trackIndex);
				}
				pressed = false;
				invalidate();
				return true;
			}
		} else {
			pressed = false;
			invalidate();
		}
		return false;
	}
	
	/**
	 * A selected row draws the top line. When it is also pressed, the fill starts one line lower
	 * (selectedPressRect) so that line stays visible.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the selected background if relevant
		if(selected) {
			canvas.drawRect(owner.topDividerRect, owner.selectedPaint);
			if(pressed) canvas.drawRect(owner.selectedPressRect, owner.pressPaint);
		} else if(pressed) {
			canvas.drawRect(owner.pressRect, owner.pressPaint);
		}
		// Bottom divider
		if(divider) canvas.drawRect(owner.bottomDividerRect, owner.selectedPaint);
		// Badge colors cycle every 7 tracks, so track 7 reuses tile 0. With a badge, the text
		// moves right by marginX + gap + iconSize.
		if(showBadge) {
			// Draw the icon badge
			canvas.drawBitmap(
					TrackListView.gradientSheet, 
					owner.badgeRects[trackIndex%7],
					owner.badgeRect,
					owner.iconPaint);
			
			// Draw the text
			canvas.drawText(title, owner.marginX + owner.gap + owner.iconSize, owner.textBaselines[0], 
					owner.titlePaint);
			canvas.drawText(subtitle, owner.marginX + owner.gap + owner.iconSize, owner.textBaselines[1], 
					owner.subtitlePaint);
		} else {
			
			// Draw the text
			canvas.drawText(title, MainMenuView.spacing * 2 + LabelView.padding, owner.textBaselines[0], owner.titlePaint);
			canvas.drawText(subtitle, MainMenuView.spacing * 2 + LabelView.padding, owner.textBaselines[1], owner.subtitlePaint);
		}
		
		// Draw the play icon
		canvas.drawBitmap(MainMenuView.atlasBitmap, MainMenuView.playRect, owner.playRect, owner.iconPaint);
	}
}

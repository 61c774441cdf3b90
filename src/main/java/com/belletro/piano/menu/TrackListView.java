package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ScrollView;

import com.belletro.piano.Colors;
import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;
import com.belletro.piano.PositionLayoutParams;
import com.belletro.piano.Playback;
import com.belletro.piano.midi.TrackNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Class of the track list
 */
public final class TrackListView extends ScrollView {
	// Inner layout holding the rows, the ScrollView's only child
	public FixedSizeLayout content;
	
	/**
	 * Read at construction, so MainMenuView.rowHeight must already be set.
	 */
	int rowHeight = MainMenuView.rowHeight;
	
	final Rect[] badgeRects = new Rect[7];
	Rect badgeRect;
	Rect pressRect;
	Rect selectedPressRect;
	Rect playRect;
	
	Paint pressPaint;
	Paint titlePaint;
	Paint subtitlePaint;
	Paint selectedPaint;
	Paint iconPaint;
	
	Rect topDividerRect;
	Rect bottomDividerRect;
	
	int marginX;
	int gap;
	int iconSize;
	int iconPadding;
	
	// Bunch of tracks
	public static ArrayList<TrackRowView> tracks;

	/**
	 * All row geometry is computed once here from rowHeight and cellSize[0]. Example with 100 px
	 * rows: title 35 px, subtitle 25 px, spacing 17 px, bottom baseline at 83.
	 */
	public TrackListView(Context context) {
		super(context);
		content = new FixedSizeLayout(context);
		this.addView(content);
		tracks = new ArrayList<TrackRowView>();
		final int line = DeviceUtils.dpToPixels(.5f);
		
		pressPaint = new Paint();
		pressPaint.setColor(Colors.SHADE_70);
		pressRect = new Rect(0, 0, DeviceUtils.cellSize[0], rowHeight - line);
		selectedPressRect = new Rect(0, line, DeviceUtils.cellSize[0], rowHeight - line);
		
		titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final float textSize = rowHeight * 0.35f;
		final float subtitleTextSize = rowHeight * 0.25f;
		final float spacing = rowHeight * 0.17f;
		titlePaint.setTextSize(textSize);
		subtitlePaint.setTextSize(subtitleTextSize);
		// Calculate the baselines of the top and bottom line
		textBaselines[0] = spacing + DeviceUtils.textHeight(titlePaint);
		textBaselines[1] = rowHeight - spacing;
		titlePaint.setColor(MainMenuView.titleColor);
		subtitlePaint.setColor(MainMenuView.subtitleColor);
		
		selectedPaint = new Paint();
		selectedPaint.setColor(MainMenuView.faintColor);
		
		iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		marginX = DeviceUtils.dpToPixels(10);
		gap = DeviceUtils.dpToPixels(7);
		final int lineMargin = DeviceUtils.dpToPixels(4);
	
		topDividerRect = new Rect(lineMargin, 0, DeviceUtils.cellSize[0] - lineMargin, line);
		bottomDividerRect = new Rect(lineMargin, rowHeight - line, DeviceUtils.cellSize[0] - lineMargin, rowHeight);
		
		iconSize = (int) (rowHeight * 0.8f);
		iconPadding = (int) (rowHeight * 0.1f);
		final int playIconSize = (int) (rowHeight * 0.7f);
		final int playIconPadding = (int) (rowHeight * 0.15f);
		badgeRect = new Rect(marginX, iconPadding, marginX + iconSize, rowHeight - iconPadding);
		// The play icon is 0.7 rowHeight square, 0.15 rowHeight from the top and bottom, with its
		// right edge 2*marginX from the view's right edge.
		playRect = new Rect(DeviceUtils.cellSize[0] - marginX*2 - playIconSize, playIconPadding, DeviceUtils.cellSize[0] - marginX*2, rowHeight - playIconPadding);
	
		// Create the gradients
		buildGradients();
	}
	
	// staging bitmap for gradient building
	static final Bitmap gradientSheet = Bitmap.createBitmap(896, 128, Bitmap.Config.ARGB_8888);
	float[] textBaselines = new float[2];
	/**
	 * Seven 128x128 tiles side by side fill the 896x128 sheet, and badgeRects[i] is tile i. The
	 * sheet is static, so each new list redraws the same bitmap.
	 */
	private void buildGradients() {
		// Draw all 7 gradients onto the bitmap
		Canvas canvas = new Canvas();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		int[][] colors = new int[7][2];
		canvas.setBitmap(gradientSheet);
		
		// Load the color samples
		try {
			InputStream gradientFile = DeviceUtils.assets.open("gfx/clr_fn.png");
			// Figure out the colors
			Bitmap colorBitmap = BitmapFactory.decodeStream(gradientFile);
			gradientFile.close();
			// Sample the image to get the colors
			for(int i=0; i<7; i++) {
				// Samples x = 2, 4, ..., 14 on row 0; the end color is the sample brightened by
				// -50.
				colors[i][0] = colorBitmap.getPixel(i*2 + 2, 0);
				colors[i][1] = Colors.brighten(colors[i][0], -50);
			}
		} catch(IOException e) { /* nothing happens, we'll do OK */ }

		// If the image can't be opened, the colors stay 0, which is fully transparent in ARGB, so
		// the badges draw nothing.
		RectF rect = new RectF();
		rect.bottom = 128;
		rect.top = 0;
		for(int i=0; i<7; i++) {
			paint.setShader(new LinearGradient(i*128, 0, i*128 + 128, 0, colors[i][0], colors[i][1], Shader.TileMode.CLAMP));
			// Doing rounded rects
			rect.left = i*128;
			rect.right = i*128 + 128;
			// A corner radius of 25.6 is 20% of the 128 px tile.
			canvas.drawRoundRect(rect, 25.6f, 25.6f, paint);
			badgeRects[i] = new Rect(i*128, 0, i*128 + 128, 128);
		}
	}

	/**
	 * Needs Playback.trackCount >= 1, since the first row is marked selected. Rows stack at y = i
	 * * rowHeight. tracks is static and cleared here, so it only holds the latest list's rows.
	 */
	public void populate() {
		// Clear all existing rows
		tracks.clear();
		content.removeAllViews();
		
		// Build the list
		int d = 0, i, c = Playback.trackCount;
		TrackRowView track;
		// Add tracks with note counts to the list
		for(i=0; i<c; i++) {
			track = new TrackRowView(this);
			track.divider = true;
			// Badges appear only when Playback.songMode is 2, the same test TrackRowView uses to
			// choose PracticeMode.
			track.showBadge = Playback.songMode == 2;

			// Show the track's name on the first line and note count on second
			track.title = TrackNames.names[Playback.trackRanges.get(i).program];
			track.subtitle = String.valueOf(Playback.trackRanges.get(i).noteCount) + " notes";
			track.trackIndex = i;
			// Set the size
		    track.setLayoutParams(
		    		new PositionLayoutParams(
		    				0, // always starts at the left
		    				d, // each is placed right after the one before it
		    				DeviceUtils.cellSize[0], // all fill the available space horizontally
		    				rowHeight)); // a row's height
		    // Add it to the list
		    tracks.add(track);
		    content.addView(track);
		    // Position in the list for the next item
		    d += rowHeight;
		}
		tracks.get(0).selected = true;
		// With exactly two tracks, the channel names are replaced: the first row becomes the right
		// hand and the second the left hand.
		if(Playback.trackCount == 2) {
			tracks.get(0).title = "Right hand";
			tracks.get(1).title = "Left hand";	
		}
	}

}

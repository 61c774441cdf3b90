/*
 * Builds and lays out the song detail panel, then refreshes it for each chosen song. The
 * constructor creates the widgets and wires each button to its action, and layoutButtons positions
 * the labels and both button rows from MainMenuView's shared metrics. updateSong sets the texts,
 * enables buttons by Playback.songMode, sizes the track list to fill the gap between the labels
 * and the buttons, repopulates it and scrolls it to the top. DeleteAction reads recordingPath, and
 * DifficultyAction calls refreshDifficulty, which highlights the button matching
 * MainActivity.maxTouches.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.view.View;

import com.belletro.piano.Colors;
import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;
import com.belletro.piano.MainActivity;
import com.belletro.piano.Playback;
import com.belletro.piano.PositionLayoutParams;

/**
 * Panel for the selected song. It holds title and subtitle labels, the track list, four
 * difficulty buttons, and a bottom row of Play all, Preview and Delete.
 */
public class SongMenu extends FixedSizeLayout {
	
	final MenuButton[] difficultyButtons = new MenuButton[4];
	public TrackListView trackList;
	LabelView titleLabel;
	LabelView subtitleLabel;
	MenuButton previewButton;
	MenuButton previewAllButton;
	MenuButton deleteButton;
	
	/**
	 * File removed by the Delete button; while it is null, pressing Delete does nothing.
	 */
	public String recordingPath;
	
	public SongMenu(Context context) {
		super(context);
		
		trackList = new TrackListView(context);
		addView(trackList);
		
		titleLabel = new LabelView(this, "");
		subtitleLabel = new LabelView(this, "");
		
		titleLabel.textPaint.setColor(MainMenuView.titleColor);
		subtitleLabel.textPaint.setColor(MainMenuView.subtitleColor);
		
		difficultyButtons[0] = new MenuButton(context, "Easy", this, null, null);
		difficultyButtons[1] = new MenuButton(context, "Medium", this, null, null);
		difficultyButtons[2] = new MenuButton(context, "Intermediate", this, null, null);
		difficultyButtons[3] = new MenuButton(context, "Hard", this, null, null);
		
		for (byte i = 0; i < 4; i++) {
			difficultyButtons[i].setTextSize(MainMenuView.titleTextSize * 0.8f);
			difficultyButtons[i].fixedLayout = true;
			// Button i stores difficulty i + 1, so Easy is 1 and Hard is 4, which matches the
			// maxTouches - 1 index used by refreshDifficulty.
			difficultyButtons[i].action = new DifficultyAction(this, (byte) (i + 1));
		}
		// The third button starts highlighted until refreshDifficulty recolors the buttons from
		// maxTouches.
		difficultyButtons[2].textPaint.setColor(Colors.BLUE);
		
		previewButton = new MenuButton(context, "Preview", this, null, null);
		previewAllButton = new MenuButton(context, "Play all", this, null, null);
		deleteButton = new MenuButton(context, "Delete", this, null, null);
		
		previewButton.fixedLayout = true;
		previewAllButton.fixedLayout = true;
		deleteButton.fixedLayout = true;
		
		deleteButton.action = new DeleteAction(this, context);
		previewButton.action = new PreviewAction(this);
		previewAllButton.action = new PlayAllAction(this);
		
		layoutButtons();
	}
	
	public void layoutButtons() {
		final int margin = MainMenuView.spacing;
		final int h = MainMenuView.rowHeight;
		int y = margin;
		// With rowHeight 180, labelHeight is 108 and sublabelHeight is 88 (108 × 0.82, truncated).
		final int labelHeight = (int) (h * 0.6f);
		final int sublabelHeight = (int) (labelHeight * 0.82);
		
		PositionLayoutParams labelParams = new PositionLayoutParams(margin * 2, y, DeviceUtils.cellSize[0], labelHeight);
		titleLabel.setLayoutParams(labelParams);
		titleLabel.setTextSize(MainMenuView.titleTextSize);
		
		// The subtitle top is margin plus sublabelHeight, for example 18 + 88 = 106.
		y = margin + sublabelHeight;
		PositionLayoutParams subParams = new PositionLayoutParams(margin * 2, y, DeviceUtils.cellSize[0], sublabelHeight);
		subtitleLabel.setLayoutParams(subParams);
		subtitleLabel.setTextSize(MainMenuView.subtitleTextSize);
		
		// Four buttons share the width with five margins around them: a width of 1080 and a margin
		// of 18 give 247 each, at x 18, 283, 548 and 813. The row sits one margin above the bottom
		// row.
		final int buttonWidth = (DeviceUtils.cellSize[0] - margin * 5) / 4;
		final int buttonHeight = (int) (h * 0.8f);
		y = DeviceUtils.cellSize[1] - (margin * 2 + h + buttonHeight);
		
		for (byte i = 0; i < 4; i++)
			difficultyButtons[i].setBounds(i * buttonWidth + margin * (i + 1), y, buttonWidth, buttonHeight);
		
		// Three buttons with four margins: a width of 1080 and a margin of 18 give 336 each, at x
		// 18, 372 and 726.
		final int thirdWidth = (DeviceUtils.cellSize[0] - margin * 4) / 3;
		
		int bottomY = DeviceUtils.cellSize[1] - margin - h;
		previewAllButton.setBounds(margin, bottomY, thirdWidth, h);
		previewButton.setBounds(margin + thirdWidth + margin, bottomY, thirdWidth, h);
		deleteButton.setBounds(margin * 2 + thirdWidth * 2 + margin, bottomY, thirdWidth, h);
	}
	
	// updates the labels, buttons and track list for the selected song
	public void updateSong(String title, String subtitle, boolean canDelete) {
		
		// Enables Preview only when songMode is 2 and Play all only when it is 3. Any other value
		// disables both.
		deleteButton.setEnabled(canDelete);
		
		previewAllButton.setEnabled(Playback.songMode == 3);
		previewButton.setEnabled(Playback.songMode == 2);
		
		titleLabel.setText(title);
		subtitleLabel.setText(subtitle);
		
		final int margin = MainMenuView.spacing;
		final int h = MainMenuView.rowHeight;
		final int labelHeight = (int) (h * 0.6f);
		final int sublabelHeight = (int) (labelHeight * 0.82);
		// Top of the track list, just under both labels; for example 108 + 88 = 196.
		final int y = labelHeight + sublabelHeight;
		final int buttonHeight = (int) (h * 0.8f);
		PositionLayoutParams trackParams;
		
		// Difficulty buttons are shown only when songMode is 3. The track list then also leaves room
		// for their row and one more margin.
		if (Playback.songMode == 3) {
			for (int i = 0; i < 4; i++)
				difficultyButtons[i].setVisibility(View.VISIBLE);
			
			// The height leaves room for the bottom row, the difficulty row and three margins:
			// with a cell height of 1920, h 180, buttonHeight 144 and margin 18, the list is 1346
			// tall and ends at 1542, one margin above the difficulty row at 1560.
			trackParams = new PositionLayoutParams(0, y, DeviceUtils.cellSize[0], DeviceUtils.cellSize[1]
			              - (margin * 3 + y + h + buttonHeight));
		}
		
		else {
			for (int i = 0; i < 4; i++)
				difficultyButtons[i].setVisibility(View.GONE);
			
			// Without the difficulty row: 1920 − (36 + 196 + 180) = 1508, so the list ends at
			// 1704, one margin above the bottom row at 1722.
			trackParams = new PositionLayoutParams(0, y, DeviceUtils.cellSize[0], DeviceUtils.cellSize[1]
			              - (margin * 2 + y + h));
		}
		
		trackList.setLayoutParams(trackParams);
		trackList.populate();
		
		// Posted rather than called directly, so the scroll runs after this call returns, once the
		// new items are in the list.
		trackList.post(new ScrollToTopTask(this));
	}
	
	public void refreshDifficulty() {
		for (byte i = 0; i < 4; i++)
			difficultyButtons[i].textPaint.setColor(Colors.GRAY_195);
		// maxTouches must be 1 to 4 here, or the index falls outside the four buttons.
		difficultyButtons[MainActivity.maxTouches - 1].textPaint.setColor(Colors.BLUE);
		for (byte i = 0; i < 4; i++)
			difficultyButtons[i].invalidate();
	}
}

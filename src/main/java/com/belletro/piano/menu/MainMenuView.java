/*
 * Root of the in-app menu: three stacked full-cell panels (list, song browser, song menu), of
 * which setMode shows one and records it in mode, while leaveMenu hides the whole view and sets
 * mode back to 0. The static loadAtlas fills the shared icon rects, colors, text sizes and layout
 * metrics that the panels and MenuButton read, so it has to run before the constructor; otherwise
 * those statics are still 0 or null when the children lay themselves out. setMode pauses or
 * settles playback and blocks piano touches, and leaveMenu reverses this and forces a relayout
 * when the visible key count changed while the menu was open.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import com.belletro.piano.Colors;
import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;
import com.belletro.piano.MainActivity;
import com.belletro.piano.PianoKeys;
import com.belletro.piano.Playback;
import com.belletro.piano.PlayToggleView;
import com.belletro.piano.PositionLayoutParams;
import com.belletro.piano.PracticeMode;
import com.belletro.piano.gl.SpriteAtlas;

import java.io.IOException;
import java.io.InputStream;

/**
 * Root menu view holding three full-size panels. Only the panel for the current mode is visible: 1
 * is the list, 2 the song browser, 3 the song menu, and 0 means the menu is closed.
 */
public class MainMenuView extends FixedSizeLayout {
	
	// icons
	public static Rect backRect;
	public static Rect cancelRect;
	public static Rect closeAdRect;
	public static Rect favOnRect, favOffRect;
	public static Rect fileRect;
	public static Rect folderRect;
	public static Rect stopRect;
	public static Rect funcButtonDefaultRect;
	public static Rect funcButtonPauseRect;
	public static Rect funcButtonRec1Rect, funcButtonRec2Rect;
	public static Rect playRect;
	public static Rect recordRect;
	public static Rect searchRect;
	public static Rect starOnRect;
	public static Rect toggleOnRect, toggleOffRect;
	
	// layout metrics and text sizes
	static int edgePadding;
	/**
	 * Pixel height of one menu row (60 dp); it also sizes MenuButton.iconRect and both of
	 * SongMenu's button rows.
	 */
	public static int rowHeight;
	static int contentWidth;
	public static float baseTextSize;
	public static float smallTextSize;
	public static float titleTextSize, subtitleTextSize;
	public static int spacing;
	
	public static Typeface typeface;
	public static Bitmap atlasBitmap;
	
	static int titleColor, subtitleColor;
	static int dividerColor, faintColor;
	
	public MenuPanel list;
	public SongBrowser songBrowser;
	public SongMenu songMenu;
	
	public int mode = 0;
	/**
	 * Visible key count captured when the list panel opens; leaveMenu compares it with the current
	 * count to decide whether the keyboard needs a new layout. Only mode 1 updates it.
	 */
	int savedCount;
	
	public MainMenuView(Context context) {
		super(context);
		
		setBackgroundColor(Colors.SHADE_30);
		// One params object is shared by all three panels, so each covers the whole cell from the
		// origin.
		PositionLayoutParams layoutParams = new PositionLayoutParams(0, 0, DeviceUtils.cellSize[0], DeviceUtils.cellSize[1]);
		
		list = new MenuPanel(context);
		list.setLayoutParams(layoutParams);
		addView(list);
		
		songBrowser = new SongBrowser(context);
		songBrowser.setLayoutParams(layoutParams);
		addView(songBrowser);
		
		songMenu = new SongMenu(context);
		songMenu.setLayoutParams(layoutParams);
		addView(songMenu);
		
		// The browser and song menu start hidden, so the list is the only panel visible at first.
		songBrowser.setVisibility(View.GONE);
		songMenu.setVisibility(View.GONE);
		
		list.layout((byte) 0);
	}
	
	public static void loadAtlas() {
		
		// Try-with-resources closes the stream; a failed open leaves atlasBitmap as it was, which
		// is null on a first call.
		try (InputStream in = DeviceUtils.assets.open("gfx/menu_atlas.png")) {
			atlasBitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {}
		
		// Each record is split on spaces into a quoted name and four integer fields x, y, width
		// and height, which become a Rect from (x, y) to (x + w, y + h); for example x 10, y 20, w
		// 32, h 32 gives Rect(10, 20, 42, 52). Names not listed below are ignored, and a name that
		// appears twice keeps its last rect.
		final String[] recordStrings = DeviceUtils.splitRecords(DeviceUtils.readAsset("gfx/menu_atlas.xml"));
		
		for (byte i = 0; i < recordStrings.length; i++) {
			String[] dataStrings = recordStrings[i].split(" ");
			int x = SpriteAtlas.parseIntField(dataStrings[1]);
			int y = SpriteAtlas.parseIntField(dataStrings[2]);
			int w = SpriteAtlas.parseIntField(dataStrings[3]);
			int h = SpriteAtlas.parseIntField(dataStrings[4]);
			
			String name = SpriteAtlas.extractQuoted(dataStrings[0]);
			if (name.equals("back"))
				backRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("cancel"))
				cancelRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("closead"))
				closeAdRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("fav_off"))
				favOffRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("fav_on"))
				favOnRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("file"))
				fileRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("folder"))
				folderRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("func_button_default"))
				funcButtonDefaultRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("func_button_pause"))
				funcButtonPauseRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("func_button_rec1"))
				funcButtonRec1Rect = new Rect(x, y, x + w, y + h);
			else if (name.equals("func_button_rec2"))
				funcButtonRec2Rect = new Rect(x, y, x + w, y + h);
			else if (name.equals("play"))
				playRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("record"))
				recordRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("search"))
				searchRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("star_on"))
				starOnRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("stop"))
				stopRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("toggle_on"))
				toggleOnRect = new Rect(x, y, x + w, y + h);
			else if (name.equals("toggle_off"))
				toggleOffRect = new Rect(x, y, x + w, y + h);
		}
		
		PlayToggleView.loadSprites();
		
		titleColor = Colors.gray(225);
		subtitleColor = Colors.gray(180);
		dividerColor = Colors.gray(200);
		faintColor = Colors.gray(160);
		
		spacing = DeviceUtils.dpToPixels(6f);
		
		// The highlight paint is static on HighlightButton, so every highlight button shares this
		// one color and 15 dp text size.
		HighlightButton.highlightPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		HighlightButton.highlightPaint.setColor(Colors.BLUE);
		HighlightButton.highlightPaint.setTextSize(DeviceUtils.dpToPixels(15));
		
		// Title and subtitle sizes scale with density, while baseTextSize is a fixed 20 pixels;
		// each smaller size is three quarters of its base.
		titleTextSize = DeviceUtils.dpToPixels(20);
		subtitleTextSize = titleTextSize * 0.75f;
		baseTextSize = 20f;
		smallTextSize = baseTextSize * 0.75f;
		
		edgePadding = DeviceUtils.dpToPixels(8f);
		// Width left for content after padding on both sides; a 1080 pixel cell with 24 pixel
		// padding gives 1032.
		contentWidth = DeviceUtils.cellSize[0] - edgePadding * 2;
		rowHeight = DeviceUtils.dpToPixels(60);
		
		typeface = Typeface.createFromAsset(DeviceUtils.assets, "ar.ttf");
		
		// Icon square for non-fixed MenuButtons: it starts largeInset from the left, is inset by
		// smallInset top and bottom, and its side is rowHeight minus both insets. With rowHeight
		// 180, smallInset 30 and largeInset 42 it is Rect(42, 30, 162, 150), so it depends on
		// rowHeight being set just above.
		MenuButton.iconRect = new Rect(MenuButton.largeInset, MenuButton.smallInset,
				MenuButton.largeInset + (rowHeight - MenuButton.smallInset * 2), rowHeight - MenuButton.smallInset);
	}
	
	public void setMode(final int m) {
		// Piano input is switched off here, and only leaveMenu switches it back on, so touches on
		// the keys are ignored for as long as any panel is shown.
		MainActivity.touchEnabled = false;
		MainActivity.clearTouches();
		PianoKeys.tapCount = 0;
		
		// Playback is settled according to its mode: mode 0 is paused, modes 3 and 4 are put into
		// state 1 with continuous rendering stopped, and any other mode only has its held keys
		// cleared, on the right keyboard too when layoutMode is 1.
		if (Playback.mode == 0)
			Playback.pauseOrResume(true);
		
		else if (Playback.mode == 3 || Playback.mode == 4) {
			Playback.setState((byte) 1, true);
			MainActivity.setRenderContinuous(false);
		}

		else {
			MainActivity.leftKeyboard.clearKeyStates(true);
			if (PianoKeys.layoutMode == 1)
				MainActivity.rightKeyboard.clearKeyStates(true);
		}
		
		DeviceUtils.setImmersive(true);
		
		// All panels are hidden first, so switching modes never leaves two visible; a mode outside
		// 1 to 3 leaves all of them hidden.
		mode = m;
		list.setVisibility(View.GONE);
		songBrowser.setVisibility(View.GONE);
		songMenu.setVisibility(View.GONE);
		
		if (mode == 1) {
			savedCount = PianoKeys.visibleKeys;
			list.updateKeyCountControls();
			list.setVisibility(View.VISIBLE);
		}
		
		else if (mode == 2) {
			songBrowser.searchIcon.setEnabled(true);
			
			// When currentCategory is above 8, the file browser is reloaded on every entry so its
			// listing matches the files present now.
			if (MainActivity.mainMenu.songBrowser.currentCategory > 8)
				MainActivity.mainMenu.songBrowser.fileBrowser.reload(getContext());
			
			songBrowser.setVisibility(View.VISIBLE);
		}
		
		else if (mode == 3)
			songMenu.setVisibility(View.VISIBLE);
		
		// hide the overlay while the menu is shown
		MainActivity.overlayView.paused = true;
		MainActivity.overlayView.setVisibility(View.GONE);

		MainActivity.mainMenu.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Calls onRelease on every list item's action and redraws the item so each one can reset its
	 * state; resetScroll also scrolls the list back to its origin.
	 */
	public void refreshItems(boolean resetScroll) {
		for (int i = 0; i < list.items.size(); i++) {
			list.items.get(i).action.onRelease();
			list.items.get(i).invalidate();
		}
		if (resetScroll)
			list.scrollTo(0,0);
	}
	
	/**
	 * inactive skips both re-reading the layout setting and resuming playback.
	 */
	public void leaveMenu(boolean inactive) {
		DeviceUtils.setImmersive(false);
		
		if (!inactive)
			if (Playback.mode == -1)
				PianoKeys.readLayoutSetting();
		
		// The key count may have changed through the list's controls; setting layoutChanged and
		// resizing, then interrupting the render thread, makes it redo the layout. When
		// Playback.mode is 3 and layoutMode is 2, a new scroll target is chosen first.
		if (savedCount != PianoKeys.visibleKeys) {
			PianoKeys.layoutChanged = true;
			
			if (Playback.mode == 3) {
				if (PianoKeys.layoutMode == 2)
					PracticeMode.chooseScrollTarget();
			}
			
			MainActivity.resizing = true;
			MainActivity.renderThread.interrupt();
		}
		
		MainActivity.mainMenu.setVisibility(View.GONE);
		// The overlay is shown again only if it has something visible, but it is unpaused in
		// either case.
		if (MainActivity.overlayView.visibleCount > 0)
			MainActivity.overlayView.setVisibility(View.VISIBLE);
		MainActivity.overlayView.paused = false;
		
		mode = 0;
		
		if (!inactive && Playback.mode != -1)
			Playback.resume();

		MainActivity.touchEnabled = true;
	}
	
	/**
	 * A failure steps back one level, song menu (3) to browser (2) and browser to list (1), while
	 * success always goes to the list. With success false in mode 1 or 0, nothing changes.
	 * DeleteAction calls this with false from the song menu, which lands on the browser.
	 */
	public void returnToPrevious(boolean success) {
		if (!success) {
			if (mode == 2)
				setMode(1);
			else if (mode == 3)
				setMode(2);
		}
		else
			setMode(1);
	}
}

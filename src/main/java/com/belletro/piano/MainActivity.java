/*
 * Sets up the piano screen and holds its views, renderer, keyboards and menus in static fields
 * that other classes read and change directly. onCreate builds a root FixedSizeLayout holding a GL
 * container with the GL surface, overlay, play toggle and main menu, restores preferences, then
 * starts the render thread. layoutScreen recomputes sizes from DeviceUtils when the screen
 * changes, and onTouchEvent packs pointer positions into touchPositions, then interrupts the
 * render thread. Each lifecycle callback does its own work first and then forwards to Kiwi.
 */
package com.belletro.piano;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amazon.android.Kiwi;
import com.belletro.piano.gl.BoardRenderer;
import com.belletro.piano.gl.SpriteAtlas;
import com.belletro.piano.menu.MainMenuView;
import com.belletro.piano.menu.SongBrowser;
import com.belletro.piano.menu.SongListView;
import com.belletro.piano.midi.MidiSession;

public final class MainActivity extends Activity {
	/**
	 * When false, onTouchEvent still consumes events but records nothing; onPause clears it, and
	 * onResume sets it only while the main menu is hidden.
	 */
	public static boolean touchEnabled = true;
	public static boolean pendingReset = false;
	public static boolean inSession = false;
	
	static GLSurfaceView glView;
	
	static FixedSizeLayout rootLayout, glContainer;
	public static AdController adController;
	public static SharedPreferences prefs;

	public static PianoKeys leftKeyboard, rightKeyboard;
	static BoardRenderer renderer;

	static PercentScrollView speedWheel;

	public static PlayToggleView playToggle;
	public static MainMenuView mainMenu;
	public static PlayerOverlay overlayView;

	static boolean isWide;
	
	/**
	 * Raised on each down, lowered on pointer up, and reset to 0 by clearTouches on a final up or
	 * cancel.
	 */
	public static int touchCount;
	/**
	 * Indexed by pointer id, one packed int per pointer, or -1 when that slot is free.
	 */
	public static final int[] touchPositions = new int[10];
	public static boolean paused;
	/**
	 * Restored from preferences with a default of 4 and saved on pause.
	 */
	public static byte maxTouches;
	public static long frameTime;
	public static Thread renderThread;
	public static boolean resizing = false;
	public static boolean showAdvancedControls;
	static long pendingTime;
	public static long lastUpdate;
	
	/**
	 * Frees all 10 slots with -1 and zeroes the count; used on pause, on resume and when the last
	 * finger lifts.
	 */
	public static void clearTouches() {
		for(byte i = 0; i < 10; i++) {
			touchPositions[i] = -1;
		}
		
		touchCount = 0;
	}
	
	/**
	 * Subtracts scrollOffset from both the real display size (giving pixelSize) and displaySize
	 * (giving cellSize), then sizes the GL views and panel limits from pixelSize. With initial
	 * true only that part runs; otherwise it also flags the layout change, wakes the render thread
	 * and re-lays out every menu page at cellSize.
	 */
	public static void layoutScreen(boolean initial) {
		DeviceUtils.pixelSize[0] = DeviceUtils.realDisplaySize[0] - DeviceUtils.scrollOffset[0];
		DeviceUtils.pixelSize[1] = DeviceUtils.realDisplaySize[1] - DeviceUtils.scrollOffset[1];
		DeviceUtils.cellSize[0] = DeviceUtils.displaySize[0] - DeviceUtils.scrollOffset[0];
		DeviceUtils.cellSize[1] = DeviceUtils.displaySize[1] - DeviceUtils.scrollOffset[1];
		
		DeviceUtils.logError("new screen: " + DeviceUtils.pixelSize[0] + ", " + DeviceUtils.pixelSize[1] +
				 " - kb_state: " + PianoKeys.layoutMode);
		
		// The GL container is shifted by scrollOffset, so its children use coordinates relative to
		// the drawable area.
		glContainer.setLayoutParams(new PositionLayoutParams(
				DeviceUtils.scrollOffset[0], DeviceUtils.scrollOffset[1], 
				DeviceUtils.pixelSize[0], DeviceUtils.pixelSize[1]));
		
		// a taller panel limit on small devices
		if(DeviceUtils.screenDiagonal() < 6.0d) {
			PianoKeys.panelHeightLimits[1] = (int)(DeviceUtils.pixelSize[1] * 0.5f); // rel scale: 160%
		} else {
			PianoKeys.panelHeightLimits[1] = (int)(DeviceUtils.pixelSize[1] * 0.44f); // rel scale: 146%
		}
		// For a 1000 px tall area, limit 0 is 160 px and limit 1 is 500 px under a 6 inch diagonal,
		// or 440 px otherwise.
		PianoKeys.panelHeightLimits[0] = (int)(DeviceUtils.pixelSize[1] * 0.16f); // rel scale: 60%
		
		// A 1000 px tall area gives a minimum gutter of 8 px.
		PianoKeys.minGutterHeight = (int)(DeviceUtils.pixelSize[1] * 0.008f);

		// Example: a 2000 px wide area gives a note left margin of 24 px.
		NoteRenderer.noteLeft = DeviceUtils.pixelSize[0] * 0.012f;

		glView.setLayoutParams(new PositionLayoutParams(0, 0, DeviceUtils.pixelSize[0], DeviceUtils.pixelSize[1]));
		
		// During the call from onCreate, renderThread and mainMenu are not yet built, so this
		// branch must be skipped there.
		if(initial == false) {
			PianoKeys.layoutChanged = true;
			resizing = true;
			// Interrupting wakes the render thread if it is sleeping or waiting, so the new layout
			// is drawn without delay.
			renderThread.interrupt();
			PositionLayoutParams matchParams = new PositionLayoutParams(0, 0, 
					DeviceUtils.cellSize[0], DeviceUtils.cellSize[1]);
			mainMenu.list.setLayoutParams(matchParams);
			mainMenu.songBrowser.setLayoutParams(matchParams);
			mainMenu.songMenu.setLayoutParams(matchParams);
			mainMenu.songMenu.layoutButtons();
			
			// Style 0 is used unless layoutMode is 2 or 3 and Playback.state is not -1; then mode
			// 2 maps to style 1 and mode 3 to style 2.
			if((PianoKeys.layoutMode != 2 && PianoKeys.layoutMode != 3) || Playback.state == -1) {
				mainMenu.list.layout((byte)0);
			} else if(PianoKeys.layoutMode == 2){
				mainMenu.list.layout((byte)1);
			} else {
				mainMenu.list.layout((byte)2);
			}
			
			// The browser pages sit below the header and take the rest of the height.
			PositionLayoutParams browserParams = new PositionLayoutParams(0, SongBrowser.headerHeight, 
					DeviceUtils.cellSize[0], DeviceUtils.cellSize[1] - SongBrowser.headerHeight);
			mainMenu.songBrowser.songList.setLayoutParams(browserParams);
			mainMenu.songBrowser.fileBrowser.setLayoutParams(browserParams);
			mainMenu.songBrowser.searchResults.setLayoutParams(browserParams);
			
			// The file list starts another 55 dp lower and shrinks by the same amount.
			int topHeight = DeviceUtils.dpToPixels(55.0f);
			mainMenu.songBrowser.fileBrowser.list.setLayoutParams(new PositionLayoutParams(0, topHeight, 
					DeviceUtils.cellSize[0], DeviceUtils.cellSize[1] - SongBrowser.headerHeight - topHeight));
			
			int marginTop = MainMenuView.spacing;
			int buttonHeight = MainMenuView.rowHeight;
			int labelHeight = (int)(buttonHeight * 0.6f);
			int noteHeight = (int)(labelHeight * 0.82);
			// Example: spacing 10 and rowHeight 50 give labelHeight 30 and noteHeight 24, so
			// upPadding is 30 + 30 + 24 + 50 + 40 = 174 and leftPadding is 20 + 30 + 24 + 50 =
			// 124.
			int upPadding = marginTop * 3 + labelHeight + noteHeight + buttonHeight + (int)(buttonHeight * 0.8f);
			int leftPadding = marginTop * 2 + labelHeight + noteHeight + buttonHeight;
			
			// Both boards start below the label and note rows. When songMode is 3 the board gives up
			// the larger upPadding height.
			if(Playback.songMode == 3) {
				PositionLayoutParams boardParams = new PositionLayoutParams(0, labelHeight + noteHeight, 
						DeviceUtils.cellSize[0], DeviceUtils.cellSize[1] - upPadding);
				mainMenu.songMenu.trackList.setLayoutParams(boardParams);
			} else {
				PositionLayoutParams boardParams = new PositionLayoutParams(0, labelHeight + noteHeight, 
						DeviceUtils.cellSize[0], DeviceUtils.cellSize[1] - leftPadding);
				mainMenu.songMenu.trackList.setLayoutParams(boardParams);
			}
		}
	}
	
	/**
	 * WHEN_DIRTY draws only when a render is requested; continuous mode redraws every frame.
	 */
	public static void setRenderContinuous(boolean isRepeat) {
		glView.setRenderMode(isRepeat ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : 
				GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	/**
	 * GONE also drops the wheel from FixedSizeLayout's measure and layout passes, not just from
	 * drawing.
	 */
	public static void setSpeedWheelVisible(boolean isVisible) {
		speedWheel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Places the scroll menu at the right edge below the track bar, at most 150 dp tall and 0.45
	 * times that wide. It reads BoardRenderer.topBarsHeight, so it must run after onCreate sets it.
	 */
	static void createSpeedWheel() {
		float halfScreen = DeviceUtils.pixelSize[1] / 2 - BoardRenderer.topBarsHeight;
		float edgePadding = DeviceUtils.dpToPixels(10.0f);
		int heightPx;
		// Example: 800 px height, topBarsHeight 100, 2 px per dp. Half is 300, minus 40 is 260, which
		// is below 300, so the menu is 260 tall, 117 wide, 120 from the top.
		if(halfScreen - edgePadding*2 > DeviceUtils.dpToPixels(150.0f)) {
			heightPx = DeviceUtils.dpToPixels(150.0f);
		} else {
			heightPx = (int)(halfScreen - edgePadding*2);
		}
		int topPx = (int)(BoardRenderer.topBarsHeight + edgePadding);

		int widthPx = (int)(heightPx * 0.45f);
		// The right edge of the wheel sits 20 dp in from the right side of the drawable area.
		int leftPx = DeviceUtils.pixelSize[0] - widthPx - DeviceUtils.dpToPixels(20.0f);
		speedWheel = new PercentScrollView(glContainer, leftPx, topPx, widthPx, heightPx);
		speedWheel.setRange(150, 10);
		speedWheel.listener = new ControlAdapter();
		setSpeedWheelVisible(false);
	}

	/**
	 * Order matters: display metrics and atlases load first, window features are requested before
	 * setContentView as Android requires, layoutScreen runs once glContainer and glView exist, and
	 * the render thread starts only after preferences are restored.
	 */
	private void onCreateMainActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DeviceUtils.initDisplay(this);
		MainMenuView.loadAtlas();
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Settings live in a private SharedPreferences file under this fixed name, so changing the
		// string loses saved settings.
		final String packageName = "com.example.piano";
		prefs = this.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		
		// set volume control stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Samples load here, before any PlayThread can be created, since each voice reads
		// sampleStart, sampleEnd and sampleData.
		PlayThread.loadSamples();
		SpriteAtlas.loadAtlasLayout("gfx/gl_atlas.xml");

		rootLayout = new FixedSizeLayout(this);

		glContainer = new FixedSizeLayout(this);
		rootLayout.addView(glContainer);
		
		glView = new GLSurfaceView(this);
		// An OpenGL ES 2.0 context with 8 bits per RGBA channel and no depth or stencil buffer.
		glView.setEGLContextClientVersion(2);
		glView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        renderer = new BoardRenderer();
        glView.setRenderer(renderer);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glContainer.addView(glView);
        
        // Passing true keeps layoutScreen to the sizes it can set before the menus and render
        // thread exist.
        layoutScreen(true);
        
        PianoKeys.initKeyTables();
                
        leftKeyboard = new PianoKeys((byte)0);
        rightKeyboard = new PianoKeys((byte)1);
                
        setContentView(rootLayout);
 
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// topBarsHeight is the bar plus track height (2 dp + 45 dp). createSpeedWheel uses it, so these
		// assignments must stay above that call.
		BoardRenderer.barHeight = DeviceUtils.dpToPixels(2.0f);
		BoardRenderer.trackHeight = DeviceUtils.dpToPixels(45.0f);
		BoardRenderer.topBarsHeight = BoardRenderer.barHeight + BoardRenderer.trackHeight;
        
		createSpeedWheel();

		PracticeMode.track = new NoteRenderer();
		Playback.start();
		
		overlayView = new PlayerOverlay();
		overlayView.setLayoutParams(new PositionLayoutParams(
				0, 0, DeviceUtils.pixelSize[0], DeviceUtils.pixelSize[1]));
		glContainer.addView(overlayView);
		
		playToggle = new PlayToggleView();
		glContainer.addView(playToggle);
		
		playToggle.setLayoutParams(new PositionLayoutParams(
				0, 0, playToggle.size, playToggle.size));
		
		mainMenu = new MainMenuView(this);
		mainMenu.setLayoutParams(new PositionLayoutParams(0, 0, 
				DeviceUtils.pixelSize[0], DeviceUtils.pixelSize[1]));
		glContainer.addView(mainMenu);
		// The menu starts hidden; onResume checks this visibility to decide whether to re-enable
		// touch.
		mainMenu.setVisibility(View.GONE);
		
		// Needs both keyboards and mainMenu, so it must come after they are created.
		restorePreferences();
		PianoKeys.layoutChanged = true;
		
		renderThread = new RenderThread(this);
		renderThread.start();
		
		// Added last to rootLayout, the ad container is drawn above the GL container.
		adController = new AdController(this);
		rootLayout.addView(adController.container);
	}
	
	/**
	 * Touch is disabled and cleared first so no stale pointers stay packed. If Playback.mode is
	 * not -1, the song is paused and marked unloaded; otherwise any held keys on both keyboards
	 * are cleared.
	 */
	private void onPauseMainActivity() {
		super.onPause();
		touchEnabled = false;
		clearTouches();
		savePreferences();
		adController.pauseBanner();
		glView.onPause();
		
		if(Playback.mode != -1) {
			Playback.loaded = false;
			Playback.pauseOrResume(true);
		} else {
			leftKeyboard.clearKeyStates(true);
			rightKeyboard.clearKeyStates(true);
		}
	}
	
	/**
	 * Forces landscape and clears touches. Only while the main menu is hidden does it re-read the
	 * keyboard layout setting, re-enable touch and wake the render thread.
	 */
	private void onResumeMainActivity() {
		super.onResume();
		SongListView.dirty = true;
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		clearTouches();
		glView.onResume();
		
		if(mainMenu.getVisibility() == View.GONE) {
			PianoKeys.readLayoutSetting();
			touchEnabled = true;
			renderThread.interrupt();
			DeviceUtils.setImmersive(false);
		}
		
		adController.onResume();
		adController.showBanner();
	}
	
	/**
	 * Defaults depend on isWide: 10 visible white keys and a right keyboard start of 12 on wide
	 * screens, 14 and 8 otherwise, so the right keyboard defaults to one screenful below the left
	 * keyboard's start of 22.
	 */
	void restorePreferences() {
		maxTouches = (byte)prefs.getInt("magicMaxTouches", 4);
		
		if(isWide) {
			PianoKeys.visibleKeys = (byte)prefs.getInt("WKOnScreen", 10);
		} else {
			PianoKeys.visibleKeys = (byte)prefs.getInt("WKOnScreen", 14);
		}
		
		PianoKeys.showLabels = prefs.getBoolean("showLabels", false);
		showAdvancedControls = prefs.getBoolean("showAdvancedControls", true);
		// Only modes 0 and 1 come from storage, as a boolean, so layout modes 2 and 3 are not
		// restored.
		PianoKeys.layoutMode = prefs.getBoolean("doubleModeIsOn", false) ? 
				(byte)1 : (byte)0;
		
		leftKeyboard.setScrollStart((byte)prefs.getInt("mainKeyboardGlobalWKX", 22));

		if(isWide) {
			rightKeyboard.setScrollStart((byte)prefs.getInt("secondKeyboardGlobalWKX", 
					22 - 10));
		} else {
			rightKeyboard.setScrollStart((byte)prefs.getInt("secondKeyboardGlobalWKX", 
					22 - 14));
		}
		
		mainMenu.refreshItems(false);
		mainMenu.songMenu.refreshDifficulty();
	}
	
	/**
	 * Writes the same keys restorePreferences reads; doubleModeIsOn comes from the menu toggle
	 * rather than from layoutMode. commit writes synchronously before returning.
	 */
	void savePreferences() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("magicMaxTouches", maxTouches);
		editor.putInt("WKOnScreen", PianoKeys.visibleKeys);
		editor.putInt("mainKeyboardGlobalWKX", leftKeyboard.scrollFirstKey);
		editor.putInt("secondKeyboardGlobalWKX", rightKeyboard.scrollFirstKey);
		editor.putBoolean("showLabels", PianoKeys.showLabels);
		editor.putBoolean("showAdvancedControls", showAdvancedControls);
		editor.putBoolean("doubleModeIsOn", mainMenu.list.doubleToggle.checked);
		editor.commit();
	}

	/**
	 * Kiwi gets the result first; super runs only when Kiwi reports it did not handle it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateMainActivity(savedInstanceState);
		
		Kiwi.onCreate(this, false);
	}

	/**
	 * A null result means Kiwi does not own this id, so the default dialog handling applies.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog result = Kiwi.onCreateDialog(this, id);
		
		if(result != null) {
			return result;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog result = Kiwi.onCreateDialog(this, id);
		
		if(result != null) {
			return result;
		}

		return super.onCreateDialog(id, args);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	/**
	 * Back steps out of the menu: above level 1 it returns to the previous page, at level 1 it
	 * leaves the menu, and both consume the key. At level 0 it resets the ad state, closes any
	 * open MIDI session and stops the play toggle blinking, then passes the key to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mainMenu.mode > 1) {
				mainMenu.returnToPrevious(false);
				return true;
			} else if(mainMenu.mode == 1) {
				mainMenu.leaveMenu(false);
				return true;
			} else {
				adController.resetState();
				
				if(inSession) {
					MidiSession.close();
					inSession = false;
			        playToggle.blinkThread.requestStop();
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		onPauseMainActivity();
		
		Kiwi.onPause(this);
	}
	
	@Override
	public void onResume() {
		onResumeMainActivity();
		
		Kiwi.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}
	
	/**
	 * Always returns true, consuming the event even when touch is disabled. The pointer index
	 * comes from the action bits and names the pointer that went down or up.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(touchEnabled) {
			byte index, action;
			action = (byte)(event.getAction() & MotionEvent.ACTION_MASK);
			index = (byte)((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);

			// in layout mode 3 each new touch takes a free playback engine slot
			if(PianoKeys.layoutMode == 3 && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
				// The first free of the 10 engine slots gets the x plus scrollOffset and the event
				// returns at once, so the touch is not packed and the render thread is not woken.
				// If all 10 are pressed it falls through to normal handling.
				for(byte i = 0; i < 10; i++) {
					if(PlaybackEngine.pressed[i] == false) {
						PlaybackEngine.targets[i] = (int)event.getX(index) + DeviceUtils.scrollOffset[0];
						PlaybackEngine.pressed[i] = true;
						return true;
					}
				}
			}
			
			if(action == MotionEvent.ACTION_MOVE) {
				int x, y;
				
				for(int p = 0; p < event.getPointerCount(); p++) {
					// Moves update every current pointer, made relative to the drawable area by
					// subtracting scrollOffset.
					x = (int)event.getX(p) - DeviceUtils.scrollOffset[0];
					y = (int)event.getY(p) - DeviceUtils.scrollOffset[1];
					
					// x in the low 16 bits, y above them
					touchPositions[event.getPointerId(p)] = x | (y << 16);
				}
			} else if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
				int x, y;
				
				x = (int)event.getX(index) - DeviceUtils.scrollOffset[0];
				y = (int)event.getY(index) - DeviceUtils.scrollOffset[1];
				
				// Example: x 300 and y 200 pack to 300 + 200 * 65536 = 13107500.
				touchPositions[event.getPointerId(index)] = x | (y << 16);
				touchCount++;
			} else if(action == MotionEvent.ACTION_POINTER_UP) {
				// Only the lifted pointer is freed; the final ACTION_UP clears every slot instead.
				touchPositions[event.getPointerId(index)] = -1;
				touchCount--;
			} else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				clearTouches();
			}

			// Wakes the render thread after each recorded touch change.
			renderThread.interrupt();
		}

		return true;
	}
}

package com.belletro.piano.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.belletro.piano.Colors;
import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;
import com.belletro.piano.MainActivity;
import com.belletro.piano.PositionLayoutParams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;

/** Custom ViewGroup for the list of songs.
 */
public final class SongListView extends ScrollPanel {

	/**
	 * When true, filter ignores its text and shows only favorites, and scrolling leaves the
	 * category highlight alone.
	 */
	boolean searching = false;

	// Ordered collections of the song rows and headers (one header per group)
	public SongGroup[] groups;

	// Index of the first visible group
	public int selectedGroup;

	// Time of the last scroll event
	long lastScrollTime;
	/**
	 * 1000/30 is 33 ms, which fits in a byte, so the category highlight updates at most about 30
	 * times a second.
	 */
	final byte scrollThrottleMs = 1000/30; // 30 fps
	
	// Whether the list has been scrolled
	boolean scrolled = false;
	
	boolean enabled = true;

	public static boolean dirty; // set when the favorites have changed
	
	FixedSizeLayout listContainer;

	public SongListView(Context context) {
		super(context);
		listContainer = new FixedSizeLayout(context);
		this.addView(listContainer);
	}
	
	
	public static SongData songData;
	/**
	 * Each favorite is stored with its song index as the string key and the same index as an
	 * Integer value. Needs loadSongs first; every stored value must be an Integer in
	 * 0..songCount-1.
	 */
	public static void loadFavorites() {
		// Load "is favorite" booleans for the songs
		SharedPreferences favorites = DeviceUtils.activity.getSharedPreferences("com.belletro.piano_favorites", 0);
		Object[] songIndices = favorites.getAll().values().toArray();
		favoriteCount = songIndices.length;
		for(int i=0; i<favoriteCount; i++) {
			songData.favorites[(Integer)songIndices[i]] = true;
		}
	}
	/**
	 * Flips, saves and counts one favorite, then keeps the favorites category button (category 8)
	 * and the visible rows in step. Needs createGroups first, because the row is found through
	 * groupIds and positions.
	 */
	public static void toggleFavorite(int songIndex) {
		// Update the current value of favorite and save to preferences accordingly
		songData.favorites[songIndex] = ! songData.favorites[songIndex];
		SharedPreferences.Editor favorites = DeviceUtils.activity.getSharedPreferences("com.belletro.piano_favorites", 0).edit();
		if(songData.favorites[songIndex]) {
			favorites.putInt(String.valueOf(songIndex), songIndex);
		} else {
			favorites.remove(String.valueOf(songIndex));
		}
		// commit writes synchronously, so the change is saved before the UI is updated.
		favorites.commit();
		if(songData.favorites[songIndex]) {
			// First favorite: enable the favorites category button
			if(favoriteCount==0 && MainActivity.mainMenu.songBrowser.currentCategory!=8) {
				MainActivity.mainMenu.songBrowser.categoryStrip.keys[8].setEnabled(true);
			}
			// Incremented after the check, so the check sees the count from before this song was
			// added.
			favoriteCount++;
		} else {
			favoriteCount--;
		}
		// Redraw the row's star
		SongRowView favoriteRow = MainActivity.mainMenu.songBrowser.songList.groups
				[songData.groupIds[songIndex]]
				.rows.get(songData.positions[songIndex]);
		favoriteRow.invalidate();
		if(favoriteCount==0) {
			// If the list has just become empty, select the first category and disable the empty category
			if(MainActivity.mainMenu.songBrowser.currentCategory==8) {
				MainActivity.mainMenu.songBrowser.selectCategory(DeviceUtils.activity, 0);
				MainActivity.mainMenu.songBrowser.scrollToCategory(0);
			}
			MainActivity.mainMenu.songBrowser.categoryStrip.keys[8].setEnabled(false);
			MainActivity.mainMenu.songBrowser.categoryStrip.keys[8].setHighlighted(false);
		} else if(MainActivity.mainMenu.songBrowser.currentCategory==8) {
			// Current category is favorites: refresh to remove the item
			MainActivity.mainMenu.songBrowser.searchResults.filter("");
		}
		dirty = true;
	}
	
	
	static int rowHeight;
	static int headerHeight;
	static int titleX;
	static int paddingLeft;
	static float titleTextSize;
	static float titleBaseline;
	static float subtitleTextSize;
	static float subtitleBaseline;
	static int difficultyX;
	
	static int textHeight;
	static float headerBaseline;
	
	static int lineThickness;
	static int separatorRuleSize;
	static Rect bottomDividerRect;
	static Rect topDividerRect;
	
	static Rect headerRect;
	static Rect separatorRect;
	static float separatorSpacing;
	
	static Paint headerBackgroundPaint;
	static Paint highlightPaint;
	static Paint titlePaint;
	static Paint subtitlePaint;
	static Paint iconPaint;
	static Paint headerPaint;
	static Paint dividerPaint;
	
	static Rect favoriteIconRect;
	static Rect favoriteHitRect;
	
	static final String[] difficultyNames = {"Easy", "Medium", "Hard"};
	static int favoriteCount; // number of favorite songs
	
	/**
	 * Must run before any row or header is drawn, because onDraw reads only these statics. Example
	 * with 62 dp rows: title size 18.6 dp, baseline 15.5 + 9.3 = 24.8 dp; subtitle size 15.5 dp,
	 * baseline 43.4 + 7.75 = 51.15 dp.
	 */
	public static void initMetrics() {
		headerHeight = DeviceUtils.dpToPixels(45);
		
		final int lineInset = DeviceUtils.dpToPixels(5);
		lineThickness = DeviceUtils.dpToPixels(1);
		
		final int headerPadding = DeviceUtils.dpToPixels(8);
		separatorRuleSize = DeviceUtils.dpToPixels(.5f);
		
		bottomDividerRect = new Rect(lineInset, headerHeight - lineThickness,
					DeviceUtils.cellSize[0] - lineInset, headerHeight);
		topDividerRect = new Rect(lineInset, 0, DeviceUtils.cellSize[0] - lineInset, lineThickness);
	
		titleX = DeviceUtils.dpToPixels(12);
		paddingLeft = DeviceUtils.dpToPixels(8);
		rowHeight = DeviceUtils.dpToPixels(62);
		separatorSpacing = rowHeight / 10f;
		// Show text over about 30% of the row height
		titleTextSize = rowHeight * .3f;
		// Second line is a bit smaller
		subtitleTextSize = rowHeight / 4f;
		// Baselines: a fixed fraction of the row height from the top, plus half the text size
		titleBaseline = rowHeight * .25f
				+ titleTextSize / 2;
		subtitleBaseline = rowHeight * .7f
				+ subtitleTextSize / 2;
		highlightPaint = new Paint();
		titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		highlightPaint.setColor(MainMenuView.faintColor);
		iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		titlePaint.setTextSize(titleTextSize);
		subtitlePaint.setTextSize(subtitleTextSize);
		textHeight = ((int) DeviceUtils.textHeight(subtitlePaint));
		titlePaint.setColor(MainMenuView.titleColor);
		subtitlePaint.setColor(MainMenuView.subtitleColor);
		// Reserves 1.5 times the width of "Medium", the longest of the three names, from the right
		// edge.
		difficultyX = (int) (DeviceUtils.cellSize[0]
				- subtitlePaint.measureText(difficultyNames[1], 0, 6)*1.5f);
		// Favorite icon area, placed 1.15 row heights left of the difficulty label
		final int favoriteX = (int) (difficultyX - rowHeight*1.15f);
		// Example with 62 px rows: the padding is 11 px, so the star is 40 px square, centered in
		// a 62 px hit square.
		final int favoriteIconPadding = (int) (rowHeight * 0.19f);
		favoriteIconRect = new Rect(favoriteX + favoriteIconPadding,
				favoriteIconPadding,
				favoriteX + rowHeight - favoriteIconPadding,
				rowHeight - favoriteIconPadding);
		favoriteHitRect = new Rect(favoriteX, 0, favoriteX + rowHeight, rowHeight);
		
		headerBackgroundPaint = new Paint();
		headerBackgroundPaint.setColor(Colors.SHADE_70);
		// Stops separatorRuleSize short of the row bottom, so the pressed fill leaves the
		// separator line showing.
		headerRect = new Rect(0, 0, DeviceUtils.cellSize[0], rowHeight - separatorRuleSize);
		separatorRect = new Rect(headerPadding, rowHeight - separatorRuleSize,
				DeviceUtils.cellSize[0] - headerPadding, rowHeight);
		dividerPaint = new Paint();

		headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		headerPaint.setTextSize(headerHeight*  0.5f);
		headerPaint.setColor(Colors.GRAY_195);
		// Half the text height; GroupHeaderView adds it to headerHeight/2 to center the title
		// vertically.
		headerBaseline = DeviceUtils.textHeight(headerPaint) / 2;
		
		dividerPaint.setColor(MainMenuView.dividerColor);
	}
	

	/**
	 * File layout, read in this order: an int song count, then per song a length byte and UTF-8
	 * title, a length byte and UTF-8 artist, a difficulty byte, a group byte, then size, tempo and
	 * length ints. An IOException ends loading early and keeps whatever was read.
	 */
	public static void loadSongs() {
		try (InputStream in = DeviceUtils.assets.open("songs.p")) {
			
			final Charset utf8 = Charset.forName("UTF-8");
	
			// Read the number of songs for initializing the array
			songData = new SongData(DeviceUtils.readInt(in));
			
			// Scratch buffer for reading strings; their lengths are stored in a single byte
			byte[] stringBuffer = new byte[255];
			// Read songs into the array
			for(int i=0; i<songData.songCount; i++) {
				// A length byte is 0..255, so the 255-byte buffer holds any string.
				int length = in.read();
				in.read(stringBuffer, 0, length);
				songData.titles[i] = new String(stringBuffer, 0, length, utf8);
				length = in.read();
				in.read(stringBuffer, 0, length);
				songData.artists[i] = new String(stringBuffer, 0, length, utf8);
				// The difficulty indexes difficultyNames (0..2) and the group id indexes groups
				// (0..7).
				songData.difficulties[i] = (byte) in.read();
				songData.groupIds[i] = (byte) in.read();
				songData.sizes[i] = DeviceUtils.readInt(in);
				songData.offsets[i] = DeviceUtils.readInt(in);
				songData.compressedSizes[i] = DeviceUtils.readInt(in);
			}
		} catch (IOException e) {
			// The song list is bundled with the app
		}
	}

	/** Performs the filtering on the list and updates group and row states/layouts
	 */
	public int filter(String filterText) {
		// Returns the number of visible songs. The first pass sets each row's matches flag and
		// hides rows that don't match; the layout pass below then shows and positions the matches.
		// selectedGroup ends as the first group with a visible row, or -1.
		if (searching) {
			// Favorites mode: only favorite songs are shown
			this.selectedGroup = -1;

			for (int i=0; i < this.groups.length; ++i) {
				SongGroup group = this.groups[i];

				// Only groups with rows are updated
				if(group.rows.size()>0) {
					// Remembered so the last visible row of the group can drop its separator.
					int lastVisibleRow = 0;
					group.visibleCount = 0;
					for (int j = 0; j < group.rows.size(); ++j) {
						SongRowView row = group.rows.get(j);

						if (songData.favorites[row.songIndex]) {
							row.matches = true;
							row.separatorVisible = true;
							lastVisibleRow = j;
							group.visibleCount++;
						} else {
							row.matches = false;
							row.setVisibility(GONE);
						}
					}

					// Hide the separator of the last visible row if the group is visible
					if(group.visibleCount==0) {
						group.visible = false;
						group.header.setVisibility(GONE);
					} else {
						group.visible = true;
						group.rows.get(lastVisibleRow).separatorVisible = false;
						
						group.header.title = SongBrowser.categories[i] +
								" (" + String.valueOf(group.visibleCount) + ")";
						
						// Select the first group that contains a favorite
						if(selectedGroup==-1) this.selectedGroup=i;
					}
				}
			}

		} else if (filterText.equals("")) {
			// Nothing in the filter text: all songs are visible and the first group is selected
			this.selectedGroup = 0;

			for (int i=0; i < this.groups.length; ++i) {
				SongGroup group = this.groups[i];
				group.visibleCount = group.rows.size();

				for (int j = 0; j < group.rows.size(); ++j) {
					SongRowView row = group.rows.get(j);
					row.matches = true;
					row.separatorVisible = true;
				}
				group.visible = true;
				group.rows.get(group.visibleCount-1).separatorVisible = false;
				group.header.title = SongBrowser.categories[i] +
						" (" + String.valueOf(group.visibleCount) + ")";
			}

		} else {
			// Not an empty filter and not the favorites mode: look for matching songs
			// The first group with a match gets selected
			this.selectedGroup = -1;
			
			// Split the filter text on spaces to make searches easier
			String[] terms = DeviceUtils.stripAccents(filterText).split(" ");
			// Runs of spaces leave empty terms. An empty term is contained in every key, so it
			// never blocks a match.
			for (int i=0; i < terms.length; ++i) {
				// Trim the term in case it's empty in an ugly way
				terms[i] = terms[i].trim();
			}
			
			// A boolean array that tracks if a match was found on a term. 
			boolean[] TermFound = new boolean[terms.length];
			
			// Iterate all groups
			for (int i=0; i < this.groups.length; ++i) {
				SongGroup group = this.groups[i];
				group.visibleCount = 0;

				// Iterate all elements inside the group looking for songs that match
				int lastVisibleRow=0;
				for (int j = 0; j < group.rows.size(); ++j) {
					SongRowView row = group.rows.get(j);
					
					// Reset all terms as not found
					for (int k = 0; k < TermFound.length; ++k) {
						TermFound[k] = false;
					}
					// Count down the non-matching search terms 
					int total = terms.length;
					// Get the lower case search key for this song
					String key = songData.searchKey(row.songIndex);

					// A song matches only when every term is in its key. Example: "bach easy"
					// matches only songs whose key contains both "bach" and "easy".
					for (int k = 0; k < terms.length; ++k) {
						// If the song key contains the search term and it hasn't already been found, 
						// count down the search terms
						if (key.contains(terms[k]) && ! TermFound[k]) {
							total--;
							TermFound[k] = true;
						}
					}
					
					// Found a song with all search terms in its key?
					if (total <= 0) {
						// Song matched: set it as visible
						row.matches = true;
						row.separatorVisible = true;
						lastVisibleRow = j;
						group.visibleCount++;
					} else {
						row.matches = false;
						row.setVisibility(GONE);
					}
				}
				// Make sure header is updated and separator for last item in the list is hidden
				if(group.visibleCount==0) {
					group.visible = false;
					group.header.setVisibility(GONE);
				} else {
					group.visible = true;
					group.rows.get(lastVisibleRow).separatorVisible = false;
					
					group.header.title = SongBrowser.categories[i] +
							" (" + String.valueOf(group.visibleCount) + ")";
					// Select the first group that contains a song
					if(selectedGroup==-1) this.selectedGroup=i;
				}
			}
		}
		
		// Lay out the visible headers and rows one below the other
		int totalSongs = 0;
		// Starts one line thickness above zero, so the first header sits that much higher.
		int d = -lineThickness;
		int currentSelectedGroup=0;
		for(int i=0; i<groups.length; ++i) {
			final SongGroup group = groups[i];
			if(group.visible) {
				// Add the group header at this location
				group.top = d;
				group.header.setVisibility(VISIBLE);
				group.header.setLayoutParams(
						new PositionLayoutParams(0, d, DeviceUtils.cellSize[0], headerHeight));
				d += headerHeight;
				// False for the first visible header and true for the later ones, so every header
				// but the first draws its top divider.
				group.header.selected = currentSelectedGroup++ != 0;
				
				// Update the song children visibility as well
				int currentSong=0;
				for(int k=0; k<group.rows.size(); ++k) {
					final SongRowView row = group.rows.get(k);
					if(row.matches) {
						row.setVisibility(VISIBLE);
						// The last visible row is separatorRuleSize shorter, matching its hidden
						// separator. With 62 px rows and a 1 px rule it takes 61 px.
						if(currentSong<group.visibleCount-1) {
							row.setLayoutParams(
									new PositionLayoutParams(0, d, DeviceUtils.cellSize[0], rowHeight));
							d += rowHeight;
							totalSongs++;
							currentSong++;
						} else {
							row.setLayoutParams(
									new PositionLayoutParams(0, d, DeviceUtils.cellSize[0],
											rowHeight - separatorRuleSize));
							d += rowHeight - separatorRuleSize;
							totalSongs++;
						}
					}
				}
			}
		}
		
		return totalSongs;
	}

	/**
	 * Builds 8 groups, one per category index 0..7. Needs loadSongs first, and every groupId must
	 * be in 0..7. Headers are added to the container before any row.
	 */
	public void createGroups(Context context) {
		this.groups = new SongGroup[8];

		for (int i=0; i < 8; ++i) {
			groups[i] = new SongGroup(this, context);
			// Add the group header at this location
			this.listContainer.addView(groups[i].header);
		}
		
		for(int i=0; i<songData.songCount; i++) {			
			SongRowView row = new SongRowView(this, i);
			
			this.groups[this.songData.groupIds[i]].rows.add(row);
		}

		for (int i=0; i < 8; ++i) {
			// Sort entries by name
			Collections.sort(this.groups[i].rows, new TitleComparator());

			for (int j=0; j < groups[i].rows.size(); ++j) {
				View row = (View)this.groups[i].rows.get(j);
				this.listContainer.addView(row);
				// Set the song's index inside the group
				songData.positions[groups[i].rows.get(j).songIndex]=j;
			}
		}
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if(!searching) {
			scrolled = true;
			// lastScrollTime holds the earliest time of the next allowed update, not the time of
			// the last one.
			if(SystemClock.uptimeMillis() > lastScrollTime) {
				MainActivity.mainMenu.songBrowser.updateCategoryHighlight();
				lastScrollTime = SystemClock.uptimeMillis() + scrollThrottleMs;
			}
		}
	}
}

package com.belletro.piano.menu;

import com.belletro.piano.DeviceUtils;

/**
 * Parallel arrays indexed by song index, all of length songCount.
 */
public class SongData {

	final int songCount;
	final String[] titles;
	final String[] artists;
	final byte[] difficulties;
	final byte[] groupIds;
	boolean[] favorites;
	// Track index in its group
	int[] positions;
	public final int[] offsets;
	public final int[] compressedSizes;
	public final int[] sizes;
	
	
	public SongData(int size) {
		songCount = size;
		offsets = new int[songCount];
		compressedSizes = new int[songCount];
		sizes = new int[songCount];
		titles = new String[songCount];
		artists = new String[songCount];
		difficulties = new byte[songCount];
		groupIds = new byte[songCount];
		favorites = new boolean[songCount];
		positions = new int[songCount];
	}

	/**
	 * Accent-stripped, lowercased "title artist difficulty", so a search can match any of the
	 * three. difficulties[i] must be 0..2.
	 */
	public String searchKey(int i) {
		// Get the lower case search key for this song
		String key = DeviceUtils.stripAccents(titles[i].toLowerCase() + " " + artists[i].toLowerCase());
		// Add the difficulty name as well to make sure you can search by level
		key +=  " " + SongListView.difficultyNames[difficulties[i]].toLowerCase();
		return key;
	}
}

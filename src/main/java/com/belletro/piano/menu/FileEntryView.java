/*
 * One row of the file list. It draws a press highlight, an optional bottom divider, a folder or
 * file icon and the entry name, using paints and rectangles shared by its FileListView. Releasing
 * a touch inside the row opens a directory in the owning FileBrowser. A file is instead loaded as
 * a song through Playback.loadSong.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belletro.piano.Playback;

import java.io.File;

public class FileEntryView extends View {

    final FileListView owner;
    final File file;

    String label;
    Rect iconRect;
    boolean pressed;
    boolean hasDivider;

    public FileEntryView(FileListView parent, Context context, File entry) {
        super(context);

        owner = parent;
        label = entry.getName();
        // The icon is chosen once here, while the release handler rechecks isDirectory each time.
        iconRect = entry.isDirectory() ? MainMenuView.folderRect : MainMenuView.fileRect;
        file = entry;
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Any event outside the bounds clears the highlight and returns false.
		if (event.getX() > getScrollX() && event.getX() < getScrollX() + getWidth()
                && event.getY() > getScrollY() && event.getY() < getScrollY() + getHeight()) {
			int actionType = event.getAction() & MotionEvent.ACTION_MASK;
			switch (actionType) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
	            invalidate();
				return true;
			case MotionEvent.ACTION_UP:
                if (file.isDirectory()) {
                    owner.browser.currentPath = file.getPath();
                	owner.browser.reload(getContext());
                } else {
                	// parent is the path up to and including the last separator. For example,
                	// "/sdcard/Music/a.mid" gives "/sdcard/Music/". Comparing it with
                	// recordingsDir plus "/" detects files directly inside the recordings folder.
                	String parent = file.getPath().substring(0, file.getPath().length() - file.getName().length());
                	boolean isRecordingsDir = parent.equals(SongBrowser.recordingsDir + "/");
                    // Recordings are titled "Recording" instead of by their folder path.
                    Playback.loadSong(
                    	file.getPath(), 
                    	file.getName(), 
                    	isRecordingsDir ? "Recording" : parent, 
                    	0,
                    	true,
                    	isRecordingsDir
                    );
                }
                pressed = false;
                invalidate();
				return true;
			case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                return true;
			}
		} else {
			pressed = false;
			invalidate();
		}
		// Other actions inside the bounds, such as moves, leave pressed unchanged and return
		// false.
		return false;
	}

    @Override
	protected void onDraw(Canvas canvas) {
        if (pressed) {
            canvas.drawRect(owner.pressedRect, owner.pressedPaint);
        }
        if (hasDivider) {
	        canvas.drawRect(owner.dividerRect, owner.dividerPaint);
        }
        canvas.drawBitmap(MainMenuView.atlasBitmap, iconRect, owner.iconRect, owner.iconPaint);
        // The text x sits past the padding, the icon and both icon margins. Its y adds
        // textBaseline to the vertical centre of a row that is margin tall.
        canvas.drawText(
        	label, 
        	owner.padding + owner.iconSize + owner.iconMargin * 2, 
        	owner.browser.margin / 2 + owner.textBaseline, 
        	owner.textPaint
        );
    }
}

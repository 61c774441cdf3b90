/*
 * Draws falling note panels and edge arrows for a window of notes with OpenGL ES 2.0. The arrays
 * sized by allocate are parallel per note index. The window scans stop at their first match, so
 * they give a contiguous window only when notes are ordered by tick. updateLayout derives the
 * vertical scale and lookahead from the keyboard scroll, and updateVisibleRange finds
 * [firstVisible, endVisible) by scanning. advanceWindow moves each bound by at most one per call.
 * drawHighlights draws panels for notes within the visible key columns and drawNotes draws arrows
 * for notes off either side. Both cache the bound texture coordinates and colour uniform to skip
 * repeated GL calls.
 */
package com.belletro.piano;

import android.opengl.GLES20;

import com.belletro.piano.gl.BoardRenderer;
import com.belletro.piano.gl.SpriteAtlas;

public class NoteRenderer {

	/***
	 * NoteRenderer
	 * 
	 * Renders the visible notes and the arrows of notes outside the shown key range
	 * using the OpenGL pipeline.
	 * 
	 */

	public int count;
	/**
	 * Arrow width and height in pixels, shared by all instances; drawNotes also uses half of it to
	 * centre arrows vertically.
	 */
	static float noteSize;
	float offset;
	static float noteLeft;
	public byte noteTracks[], noteShapes[], noteColors[];
	public float[] noteLengths;
	public int[] noteDurations, noteOffTicks, noteOnTicks;

	public byte noteKeys[];
	byte leftEdge[], rightEdge[];
	boolean useFirstShape;
	/**
	 * Inclusive start of the drawn window.
	 */
	public int firstVisible = 0;
	/**
	 * Exclusive end of the drawn window.
	 */
	public int endVisible = 0;
	float topOffset;
	float baseY, zoom;
	/**
	 * When set, drawHighlights recomputes noteLengths for the window before drawing.
	 */
	boolean dirty;
	float tmpY;
	byte currentShape, currentColor;
	private int lookahead;
	boolean initialized;

	public void updateLayout() {

		baseY = (MainActivity.leftKeyboard.scrollY + PianoKeys.gutterHeight * 0.1875f + BoardRenderer.lineThickness * 0.16666667f);
		// Equals 2 * (H - scrollY) / H for pixel height H; e.g. scrollY 0 gives 2 and scrollY H/2
		// gives 1.
		zoom = -(((float) MainActivity.leftKeyboard.scrollY - DeviceUtils.pixelSize[1]) * 2f) / DeviceUtils.pixelSize[1];
		// Pixel length of tempoScale ticks, since panel lengths are duration / tempoScale *
		// offset.
		offset = baseY * zoom;

		topOffset = (Math.abs(zoom - 1) / 2f + 0.5f) * Math.abs(MainActivity.leftKeyboard.scrollY * 2 - DeviceUtils.pixelSize[1]) + offset;
		// ticks of look-ahead for the visible note window
		lookahead = (int) (Playback.tempoScale * (((MainActivity.leftKeyboard.scrollY / ((float) (zoom * DeviceUtils.pixelSize[1]))) - 0.5f)) + Playback.tempoScale);

		// Scale changed, so the stored panel lengths are stale.
		dirty = true;
	}

	/**
	 * Empties the window and replaces every array with a zeroed one; callers fill the note data
	 * before the range methods run.
	 */
	public void allocate(int count) {

		this.count = count;
		this.endVisible = 0;
		this.firstVisible = 0;
		this.noteTracks = new byte[count];
		this.noteColors = new byte[count];
		this.noteShapes = new byte[count];
		this.noteDurations = new int[count];
		this.noteLengths = new float[count];
		this.noteOnTicks = new int[count];
		this.noteKeys = new byte[count];
		this.noteOffTicks = new int[count];
		this.leftEdge = new byte[count];
		this.rightEdge = new byte[count];

	}

	public void updateVisibleRange() {

		// look for current window
		for (int i = 0; i < count; i++) {
			// First note whose off tick is still ahead; if none is, firstVisible keeps its
			// previous value.
			if (Playback.position < noteOffTicks[i]) {
				firstVisible = i;
				break;
			}
		}

		// Needs count >= 1. Once position has passed the last on tick minus lookahead, every note
		// has entered, so the window runs to count.
		if (Playback.position <= noteOnTicks[count - 1] - lookahead) {
			for (int j = firstVisible; j < count; j++) {
				// First note that is not yet within the lookahead.
				if (Playback.position < noteOnTicks[j] - lookahead) {
					endVisible = j;
					break;
				}
			}
		} else {
			endVisible = count;
		}

		// Key states are forced only while PracticeMode.touchActive is set.
		if (PracticeMode.touchActive) {
			// set the key state of the notes at the current position
			for (int i = firstVisible; i < endVisible; i++) {
				// Notes whose range from noteOnTicks to noteOffTicks contains the position get
				// their key state forced.
				if (Playback.position >= noteOnTicks[i] && Playback.position <= noteOffTicks[i]) {
					MainActivity.leftKeyboard.setKeyStateForced(noteKeys[i], noteColors[i]);
				}
			}
		}

		dirty = true;
	}

	/**
	 * Computes note i's column span for the visibility tests in drawNotes and drawHighlights;
	 * noteKeys and noteShapes must be set first.
	 */
	public void updateNoteBounds(int i) {
		// For column 10: shape 0 gives 9, shape 1 gives 10. rightEdge is always column + 1.
		leftEdge[i] = (byte) (PianoKeys.keyColumn[noteKeys[i]] - (1 - noteShapes[i]));
		rightEdge[i] = (byte) (PianoKeys.keyColumn[noteKeys[i]] + 1);
	}

	public void advanceWindow() {

		// Each bound moves by at most one per call, so a large jump in position needs repeated
		// calls or updateVisibleRange.
		if (firstVisible < count && Playback.position > noteOffTicks[firstVisible]) {
			firstVisible++;
		}
		if (endVisible < count && Playback.position + lookahead > noteOnTicks[endVisible]) {
			// The length is computed as a note enters the window, so drawHighlights has it without
			// waiting for dirty.
			noteLengths[endVisible] = noteDurations[endVisible] / Playback.tempoScale * offset;
			endVisible++;
		}
	}

	public void drawNotes() {
		currentShape = -1;
		// Walks the window from last to first.
		for (int i = endVisible - 1; i >= firstVisible; --i) {
			// With startIndex other than -2, only notes whose track equals it are drawn.
			if (Playback.startIndex != -2 && Playback.startIndex != noteTracks[i]) {
				continue;
			}
			// Note lies entirely right of the visible keys.
			if (leftEdge[i] >= MainActivity.leftKeyboard.scrollEndKey) {
				// arrow on the right edge
				tmpY = (((BoardRenderer.progressValue - noteOnTicks[i]) / Playback.tempoScale * offset) + topOffset - noteSize / 2);
				// tmpY is the arrow top, centred on the note start; only arrows above scrollY are
				// drawn.
				if (tmpY < MainActivity.leftKeyboard.scrollY) {
					// useFirstShape true means right-arrow coordinates ([1]) are bound; they are
					// rebound when the side or shape changes.
					if (!useFirstShape || currentShape != noteShapes[i]) {
						currentShape = noteShapes[i];
						GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.fnArrowBuffers[currentShape][1]);
						useFirstShape = true;
					}
					// The colour uniform is set only on change, tracked in currentColor.
					if (currentColor != noteColors[i]) {
						GLES20.glUniform1f(BoardRenderer.colorLocation, currentColor = noteColors[i]);
					}
					BoardRenderer.drawRect(DeviceUtils.pixelSize[0] - noteSize - noteLeft, tmpY, noteSize, noteSize);
				}

			} else if (rightEdge[i] <= MainActivity.leftKeyboard.scrollFirstKey) {
				// arrow on the left edge
				tmpY = (((BoardRenderer.progressValue - noteOnTicks[i]) / Playback.tempoScale * offset) + topOffset - noteSize / 2);
				if (tmpY < MainActivity.leftKeyboard.scrollY) {
					// useFirstShape false marks left-arrow coordinates ([0]) as bound.
					if (useFirstShape || currentShape != noteShapes[i]) {
						currentShape = noteShapes[i];
						GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.fnArrowBuffers[currentShape][0]);
						useFirstShape = false;
					}
					if (currentColor != noteColors[i]) {
						GLES20.glUniform1f(BoardRenderer.colorLocation, currentColor = noteColors[i]);
					}
					BoardRenderer.drawRect(noteLeft, tmpY, noteSize, noteSize);
				}

			}
		}
		// Leaves the uniform at 0 and in step with currentColor, so later passes compare against a
		// known value.
		if (currentColor != 0) {
			GLES20.glUniform1f(BoardRenderer.colorLocation, currentColor = 0);
		}
	}

	public void drawHighlights() {

		// Lengths are recomputed once after a layout or range change, not every frame.
		if (dirty) {
			dirty = false;

			for (int i = firstVisible; i < endVisible; i++) {
				noteLengths[i] = noteDurations[i] / Playback.tempoScale * offset;
			}
		}

		// -1 forces the texture coordinates to be bound for the first drawn note.
		currentShape = -1;
		// Panels are drawn for notes not yet ended at progressValue and overlapping the visible
		// key columns.
		for (int i = firstVisible; i < endVisible; i++) {

			// render key gradients for notes:
			if (BoardRenderer.progressValue < noteOffTicks[i] && leftEdge[i] < MainActivity.leftKeyboard.scrollEndKey && rightEdge[i] > MainActivity.leftKeyboard.scrollFirstKey) {
				if (currentShape != noteShapes[i]) {
					currentShape = noteShapes[i];
					GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.fnBuffers[currentShape]);
				}
				if (currentColor != noteColors[i]) {
					GLES20.glUniform1f(BoardRenderer.colorLocation, currentColor = noteColors[i]);
				}
				// Same y formula as the arrows without centring; x comes from the key's left
				// position and width from the shape's key width.
				BoardRenderer.drawPanel(MainActivity.leftKeyboard.keyLeftPos[noteKeys[i]], ((((BoardRenderer.progressValue - noteOnTicks[i]) / Playback.tempoScale)
						* offset) + topOffset), PianoKeys.keyWidths[noteShapes[i]], noteLengths[i]);
			}

		}
		if (currentColor != 0) {
			GLES20.glUniform1f(BoardRenderer.colorLocation, currentColor = 0);
		}

	}
}

package com.belletro.piano.gl;

import android.opengl.GLES20;

import com.belletro.piano.DeviceUtils;
import com.belletro.piano.NoteSequence;
import com.belletro.piano.PianoKeys;
import com.belletro.piano.Playback;
import com.belletro.piano.PlaybackEngine;

import java.nio.FloatBuffer;

/**
 * Draws the hit line, each note's glow bar and indicator, and the note squares, all sized from the
 * screen pixels.
 */
public class KeyRenderer {
    public static float keyWidth;
    public static float keyHeight;
    public static float barWidth;
    public static float lineHeight;

    public static float glowWidth;

    static final FloatBuffer quad = BoardRenderer.createQuadBuffer();

    public static void layout() {
        // Thresholds are fractions of screen width, rising from 25% to 75%.
        PianoKeys.horizontalPadding = (int) (DeviceUtils.pixelSize[0] * 0.1f);
        PlaybackEngine.thresholds[0] = DeviceUtils.pixelSize[0] * 0.25f;
        PlaybackEngine.thresholds[1] = DeviceUtils.pixelSize[0] * 0.30f;
        PlaybackEngine.thresholds[2] = DeviceUtils.pixelSize[0] * 0.60f;
        PlaybackEngine.thresholds[3] = DeviceUtils.pixelSize[0] * 0.75f;

        // Example for 1920x1080: keyWidth 57.6, glowWidth 161.28, barWidth 134.4, keyHeight 756,
        // lineHeight 21.6.
        keyWidth = DeviceUtils.pixelSize[0] * 0.03f;
        glowWidth = keyWidth * 2.8f;
        barWidth = DeviceUtils.pixelSize[0] * 0.07f;
        keyHeight = DeviceUtils.pixelSize[1] * 0.7f;
        lineHeight = DeviceUtils.pixelSize[1] * 0.02f;

        // The line is centred at keyHeight - keyWidth/2, the same centre as a note square whose
        // y is keyHeight. Example: y = 756 - (21.6+57.6)/2 = 716.4.
        BoardRenderer.fillQuad(quad, 0, keyHeight - (lineHeight + keyWidth) * 0.5f, DeviceUtils.pixelSize[0], lineHeight);
    }

    /**
     * Advances a note's animation and draws its full-height bar, centred on note.x. Values
     * ease toward a target by a fraction scaled by smoothedDelay, so the speed follows frame time.
     */
    private static void drawNote(int lane, NoteSequence note) {
        if (note.muted) return;
        if (note.state == 1) {
            note.gain += (-1 - note.gain) * 0.004f * BoardRenderer.smoothedDelay;
            note.phase += (-0.26f - note.phase) * 0.007f * BoardRenderer.smoothedDelay;

            // Mute happens once, because muted notes return early, so remaining drops once
            // per note.
            if (note.gain < 0.05f && note.phase < 0.05f) {
                note.muted = true;
                PlaybackEngine.playlist.remaining[lane]--;
            }
        } else {
            // At progress equal to the group's tick, y is keyHeight. Each unit of (progress -
            // tick)/tempoScale moves the note one keyHeight.
            note.y = (BoardRenderer.progressValue - PlaybackEngine.playlist.groupTicks[lane]) / Playback.tempoScale * keyHeight + keyHeight;
            if (note.state == 0) {
                note.glowSize += (glowWidth - note.glowSize) * 0.01f * BoardRenderer.smoothedDelay;
                // Clamped so easing cannot overshoot the glow size or 0.26 alpha.
                if (note.glowSize > glowWidth) note.glowSize = glowWidth;

                note.phase += (0.26f - note.phase) * 0.007f * BoardRenderer.smoothedDelay;
                if (note.phase > 0.26f) note.phase = 0.26f;
            }
        }

        if (note.state == 0 || note.state == 1) {
            GLES20.glUniform1f(BoardRenderer.alphaLocation, note.phase);
            BoardRenderer.drawRect(note.x - barWidth * 0.5f, 0, barWidth, DeviceUtils.pixelSize[1]);
        }
    }

    /**
     * Texture coordinates are two floats per vertex, an 8-byte stride. The drawNote pass must run
     * first: the later passes read the y, glowSize and gain it updates this frame.
     */
    public static void draw() {
        GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.magicBottomBuffer);
        BoardRenderer.drawQuad(quad);

        GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.magicFnLightBuffer);
        for (int lane = PlaybackEngine.playlist.playCount; lane < PlaybackEngine.playlist.activeIndex; lane++) {
            for (byte j = 0; j < PlaybackEngine.playlist.groupSizes[lane]; j++) {
                drawNote(lane, PlaybackEngine.playlist.groups[lane][j]);
            }
        }

        // Indicator glows are drawn only for notes in state 0, sized by their eased glowSize.
        GLES20.glUniform1f(BoardRenderer.alphaLocation, 0.7f);
        GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.magicFnIndicatorBuffer);
        for (int lane = PlaybackEngine.playlist.playCount; lane < PlaybackEngine.playlist.activeIndex; lane++) {
            for (byte j = 0; j < PlaybackEngine.playlist.groupSizes[lane]; j++) {
                if (!PlaybackEngine.playlist.groups[lane][j].muted && PlaybackEngine.playlist.groups[lane][j].state == 0) {
                    BoardRenderer.drawRect(PlaybackEngine.playlist.groups[lane][j].x - PlaybackEngine.playlist.groups[lane][j].glowSize * 0.5f,
                                           PlaybackEngine.playlist.groups[lane][j].y - (PlaybackEngine.playlist.groups[lane][j].glowSize + keyWidth) * 0.5f,
                                           PlaybackEngine.playlist.groups[lane][j].glowSize, PlaybackEngine.playlist.groups[lane][j].glowSize);
                }
            }
        }

        GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.magicFnBuffer);
        for (int lane = PlaybackEngine.playlist.activeIndex - 1; lane >= PlaybackEngine.playlist.playCount; lane--) {
            // Colour index is 7 plus the lane's note count, plus 4 unless the group is done.
            // Example: 2 notes, not done, gives 13.
            GLES20.glUniform1f(BoardRenderer.colorLocation, 7 + PlaybackEngine.playlist.groupSizes[lane] + (PlaybackEngine.playlist.groupDone[lane] ? 0 : 4));
            for (byte j = 0; j < PlaybackEngine.playlist.groupSizes[lane]; j++) {
                if (!PlaybackEngine.playlist.groups[lane][j].muted) {
                    GLES20.glUniform1f(BoardRenderer.alphaLocation, PlaybackEngine.playlist.groups[lane][j].gain);
                    BoardRenderer.drawRect(PlaybackEngine.playlist.groups[lane][j].x - keyWidth * 0.5f,
                                           PlaybackEngine.playlist.groups[lane][j].y - keyWidth,
                                           keyWidth, keyWidth);
                }
            }
        }

        // Resets alpha and colour so later draws are not tinted by the last note.
        GLES20.glUniform1f(BoardRenderer.alphaLocation, 1f);
        GLES20.glUniform1f(BoardRenderer.colorLocation, 0f);
    }
}

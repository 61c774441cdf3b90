/*
 * Models one or two on-screen piano keyboards with 52 white keys (ids 0..51) and 36 black keys
 * (ids 52..87). Static tables map each key id to its chromatic position, white column and group,
 * and static sizes are shared by both panels. Each instance holds one panel's scroll window,
 * quads, touch hit ranges and per-key press, sound and display state. layoutKeys sizes the panels
 * from the screen, and layoutVisibleKeys turns a scroll start into quads and hit ranges.
 * processTouches maps pointers to keys or to scroll, zoom and double-tap gestures, updateKeysLoop
 * starts or stops PlayThread voices and queues MidiEvents, and drawPressedKeys renders from
 * stateOutput and stateColor, which are accessed under per-key keyLocks.
 */
package com.belletro.piano;

import android.opengl.GLES20;
import android.os.SystemClock;

import com.belletro.piano.gl.BoardRenderer;
import com.belletro.piano.gl.SpriteAtlas;
import com.belletro.piano.midi.MidiEvent;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Piano keyboard panel: static key tables, panel layout, touch handling,
 * OpenGL drawing and per-key press/sound state.
 */
public class PianoKeys {
    // --- static layout constants ---
    private static final float[] layoutRatios = {0.15f, 0.1f};
    /**
     * 0 is one panel, 1 is two stacked panels, 2 sizes a single panel from the zoom level with a
     * gutter above the keys, and 3 makes layoutKeys skip all sizing.
     */
    public static byte layoutMode;

    // --- panel state ---
    static float[] keyWidths = new float[2];
    /**
     * Like keyWidths, index 0 holds the black-key size and index 1 the white-key size, in pixels.
     */
    static int[] keyHeights = new int[2];
    /**
     * Fraction by which each key height falls short of its texture's aspect height; a positive
     * value shifts the texture borders in updateKeyBorders.
     */
    static float[] layoutScales = new float[2];
    /**
     * Number of white keys spread across the screen width; pinch zoom keeps it between 7 and 52
     * and setScrollStart clamps against it.
     */
    public static byte visibleKeys;
    /**
     * Half-open range [start, end) of sorted positions that computeKeyWidths lays out with equal
     * widths.
     */
    public static byte[] visibleKeyRange = new byte[2];
    /**
     * Horizontal shift of a black key away from its column boundary, 10% of a white key width,
     * applied with the sign in keyNudge.
     */
    static int blackKeyOffset;
    /**
     * Height of the overview strip above the keys in modes 0 and 1.
     */
    static int panelHeight;
    /**
     * Maximum distance in pixels on each axis between two taps for them to count as a double tap.
     */
    public static int tapSlop;
    public static int minGutterHeight;
    /**
     * Strip above the keys in mode 2, at least minGutterHeight high.
     */
    static int gutterHeight;
    /**
     * Overview scale in modes 0 and 1: totalWidth is the screen width and keyStep is the width one
     * white key takes in the overview, totalWidth / 52.
     */
    static float totalWidth, keyStep;
    /**
     * Number of taps recorded in the current double-tap sequence; it indexes touchHistoryX and
     * touchHistoryY.
     */
    public static int tapCount;
    /**
     * Mode 2 sizing: index 0 is the panel height per 52 visible keys and index 1 the maximum panel
     * height.
     */
    public static final int[] panelHeightLimits = new int[2];
    public static boolean layoutChanged;
    /**
     * Set by setScrollStart whenever the scroll start changes and on pinch-to-drag transitions;
     * while true, lifting a finger is not recorded as a tap, so a drag never ends as a tap.
     */
    static boolean needsRedraw;
    static float markerOffset;
    static float blackKeyWidth;
    static float markerWidth;
    // Touch count of the previous frame, used for gesture edge detection.
    static int lastTouchCount, firstTouchX;
    // Two-finger scroll anchor (-1 = not set).
    static int anchorKey;
    // First visible key when a one-finger scroll started (-1 = none).
    static byte firstTouchKey;
    /**
     * Left and right margin that computeKeyWidths leaves outside the key row.
     */
    public static int horizontalPadding;
    /**
     * Positions of the first and second tap of a double-tap sequence.
     */
    static final int[] touchHistoryX = new int[2];
    static final int[] touchHistoryY = new int[2];
    /**
     * When false, updateOverlays hides both overlay parts.
     */
    public static boolean showLabels = false;

    // --- per-key data arrays (global, shared across both panels) ---
    public static final byte[] nextKeyId = new byte[88];
    /**
     * Group index per white key, from 0 to 8; black keys stay 0.
     */
    public static final byte[] keyOctave = new byte[88];
    /**
     * True for the first white key of each new group, as computed at the end of initKeyTables.
     */
    public static final boolean[] keyHasLabel = new boolean[52];
    /**
     * Marks white keys whose right edge has no black key on it: for key 1, black keys sit on
     * columns 1 and 3 but not 2. Only these keys get a keyLabelBuffers quad.
     */
    public static final boolean[] blackKeyFlags = new boolean[52];
    /**
     * Neighbour chain in sorted order: prevKeyId and nextKeyId give the key ids one sorted
     * position below and above.
     */
    public static final byte[] prevKeyId = new byte[88];
    /**
     * Chromatic position 0..87 of a key id; adding 21 gives the note numbers 21..108 used in
     * MidiEvents.
     */
    public static final byte[] keyPosition = new byte[88];
    /**
     * For white keys the key id itself; for black keys the white column whose left boundary the
     * key is centred on.
     */
    public static final byte[] keyColumn = new byte[88];
    public static final byte[] keyShape = new byte[88];
    /**
     * -1, 0 or +1, multiplied by blackKeyOffset when placing a black key.
     */
    public static final byte[] keyNudge = new byte[88];
    /**
     * Quad over the mode 2 gutter, drawn with the felt texture during playback.
     */
    static final FloatBuffer gridBuffer = BoardRenderer.createQuadBuffer();
    /**
     * Separator quads for white keys flagged in blackKeyFlags, allocated only for those keys in
     * initKeyTables; other entries stay null.
     */
    static final FloatBuffer[] keyLabelBuffers = new FloatBuffer[52];
    /**
     * Inverse of keyPosition: the key id at each chromatic position.
     */
    public static final byte[] sortedKeyIds = new byte[88];
    /**
     * One monitor per key id, guarding stateOutput, stateFlags and stateColor so a draw never sees
     * a half-written key state.
     */
    public static final Object[] keyLocks = new Object[88];
    /**
     * Time of the first tap lift in uptimeMillis, or -1 when no double tap is in progress.
     */
    static long lastTapTime = -1;
    // --- instance fields ---
    private final float[] keyScales;
    /**
     * Positions of up to two touches above the keys in the current update, filled by recordTouch.
     */
    private int[] touchX;
    private int[] touchY;
    /**
     * Integer hit ranges, inclusive at both ends, that processTouches compares the touch x
     * against.
     */
    public final int[] keyLeftEdges;
    public final int[] keyRightEdges;
    /**
     * Float left and right x of each key in screen pixels after scrolling; keys left of the window
     * get negative values.
     */
    public final float[] keyLeftPos;
    public final float[] keyRightPos;
    /**
     * Slot of this key's current PlayThread voice, or -1 for none; keyPlayEpoch holds the slot id
     * seen at start so releaseKey can tell whether the slot was reused.
     */
    public final byte[] keyPlayId;
    public final int[] keyPlayEpoch;
    /**
     * Request to start a new voice on the next updateKeysLoop or updateKeysAndSound.
     */
    public final boolean[] keyNeedsPlay;
    /**
     * Held by a non-touch source such as updateKeyState; a partial clearKeyStates leaves these
     * keys down.
     */
    public final boolean[] keyHeld;
    /**
     * 1 while the key is pressed; 0 makes the update loop release a sounding voice.
     */
    public final byte[] keyState;
    /**
     * True while a voice started for this key has not been released by the update loop.
     */
    public final boolean[] keySounding;
    /**
     * Velocity used for the next voice; 127 is the reset value.
     */
    public final byte[] keyVelocity;
    /**
     * Latched keys keep their colour when released during playback.
     */
    public final boolean[] keyLatched;
    public final boolean[] keyPendingRelease;
    /**
     * bufMain is the strip along the top edge of the keys, bufLeft and bufRight the dimmed
     * overview areas outside the visible range, and bufFrame the overview strip.
     */
    final FloatBuffer bufMain;
    final FloatBuffer bufLeft;
    final FloatBuffer bufRight, bufFrame;
    /**
     * Quad per key id, filled by layoutVisibleKeys for visible keys only.
     */
    public final FloatBuffer[] keyBuffers;
    /**
     * Marker quads for black keys, indexed by key id minus 52.
     */
    final FloatBuffer[] labelBuffers;
    /**
     * Outside playback, the stateFlags value last copied into stateOutput, so the copy happens
     * only on change.
     */
    public final byte[] lastState;
    /**
     * 1 pressed, 0 not pressed.
     */
    public final byte[] stateFlags;
    /**
     * Colour index passed to the shader uniform; 0 means uncoloured.
     */
    public final byte[] stateColor;
    public final byte[] stateOutput;
    /**
     * Marks a latched held key touched while keyPendingRelease was set; pressKey accepts a new
     * press while it is true.
     */
    public final boolean[] pendingRelease;
    /**
     * Half-open range of black key ids overlapping the screen, found by layoutVisibleKeys.
     */
    public byte firstVisibleKey;
    public byte endVisibleKey;
    /**
     * keysTop is the top of the keys, keysBottom the bottom of the black keys, and viewBottom the
     * bottom of this panel.
     */
    public int keysTop;
    public int keysBottom;
    public int viewBottom;
    /**
     * Overview x range of the visible window: highlightX is the left and highlightY the right
     * edge.
     */
    public float highlightX;
    public float highlightY;
    /**
     * Requested first visible white key, clamped by setScrollStart; scrollFirstKey and
     * scrollEndKey are the window actually laid out.
     */
    byte scrollStart;
    byte scrollFirstKey;
    byte scrollEndKey;
    /**
     * Top of this panel in screen pixels; touches above it are outside the panel.
     */
    int scrollY;
    /**
     * Touches recorded above the keys this update, at most 2.
     */
    int touchCount;
    /**
     * Pinch start values: baseSpread is the finger distance and baseZoom the visibleKeys value,
     * with -1 in baseSpread meaning no pinch in progress.
     */
    int baseSpread, baseZoom;
    /**
     * When true, the next updateKeysLoop runs layoutVisibleKeys and clears it.
     */
    public boolean needsLayout;
    /**
     * MidiEvents for note starts and releases, appended while MainActivity.inSession is set.
     */
    public ArrayList pendingEvents;
    private byte lastStateIndex;  // Last texture coordinate set bound
    byte lastColor;  // Last colour uniform written to shader
    byte panelIndex;  // Panel index (0 or 1)

    /**
     * side becomes panelIndex, which selects this panel's overlay pad and tags its MidiEvents.
     * Every key starts released with velocity 127 and keyPlayId -1, so releaseKey has no voice to
     * stop.
     */
    public PianoKeys(byte side) {
        keyScales = new float[]{0.025f, 0.017f, 0.02f};
        touchX = new int[2];
        touchY = new int[2];
        keyLeftEdges = new int[88];
        keyRightEdges = new int[88];
        keyLeftPos = new float[88];
        keyRightPos = new float[88];
        keyPlayId = new byte[88];
        keyPlayEpoch = new int[88];
        keyNeedsPlay = new boolean[88];
        keyHeld = new boolean[88];
        keyState = new byte[88];
        keySounding = new boolean[88];
        keyVelocity = new byte[88];
        keyLatched = new boolean[88];
        keyPendingRelease = new boolean[88];
        bufMain = BoardRenderer.createQuadBuffer();
        bufLeft = BoardRenderer.createQuadBuffer();
        bufRight = BoardRenderer.createQuadBuffer();
        bufFrame = BoardRenderer.createQuadBuffer();
        keyBuffers = new FloatBuffer[88];
        labelBuffers = new FloatBuffer[36];
        lastState = new byte[88];
        stateFlags = new byte[88];
        stateColor = new byte[88];
        stateOutput = new byte[88];
        pendingRelease = new boolean[88];
        panelIndex = side;
        for (byte i = 0; i < 88; i++) {
            keyBuffers[i] = BoardRenderer.createQuadBuffer();
            keyState[i] = 0;
            keyNeedsPlay[i] = false;
            keyHeld[i] = false;
            keyVelocity[i] = 127;
            keyLatched[i] = false;
            stateFlags[i] = 0;
            keyPlayId[i] = -1;
        }
        for (byte i = 0; i < 36; i++) {
            labelBuffers[i] = BoardRenderer.createQuadBuffer();
        }
        pendingEvents = new ArrayList();
    }

    /**
     * Must run before layoutVisibleKeys or drawKeys, which fill and draw the keyLabelBuffers quads
     * allocated here. White keys take ids 0..51 in left-to-right order; their column equals the id
     * and their sorted position skips one for each black key between them.
     */
    public static void initKeyTables() {
        // Populate 88-entry permutation: sortedKeyIds[sortedIndex]=keyId, plus per-key tables.
        setKeyTable(0, 0, 0, 0, 0, 1);
        setKeyTable(1, 1, 0, 2, 0, 1);
        setKeyTable(2, 2, 0, 3, 1, 1);
        setKeyTable(3, 3, 0, 5, 1, 1);
        setKeyTable(4, 4, 0, 7, 1, 1);
        setKeyTable(5, 5, 0, 8, 1, 1);
        setKeyTable(6, 6, 0, 10, 1, 1);
        setKeyTable(7, 7, 0, 12, 1, 1);
        setKeyTable(8, 8, 0, 14, 1, 1);
        setKeyTable(9, 9, 0, 15, 2, 1);
        setKeyTable(10, 10, 0, 17, 2, 1);
        setKeyTable(11, 11, 0, 19, 2, 1);
        setKeyTable(12, 12, 0, 20, 2, 1);
        setKeyTable(13, 13, 0, 22, 2, 1);
        setKeyTable(14, 14, 0, 24, 2, 1);
        setKeyTable(15, 15, 0, 26, 2, 1);
        setKeyTable(16, 16, 0, 27, 3, 1);
        setKeyTable(17, 17, 0, 29, 3, 1);
        setKeyTable(18, 18, 0, 31, 3, 1);
        setKeyTable(19, 19, 0, 32, 3, 1);
        setKeyTable(20, 20, 0, 34, 3, 1);
        setKeyTable(21, 21, 0, 36, 3, 1);
        setKeyTable(22, 22, 0, 38, 3, 1);
        setKeyTable(23, 23, 0, 39, 4, 1);
        setKeyTable(24, 24, 0, 41, 4, 1);
        setKeyTable(25, 25, 0, 43, 4, 1);
        setKeyTable(26, 26, 0, 44, 4, 1);
        setKeyTable(27, 27, 0, 46, 4, 1);
        setKeyTable(28, 28, 0, 48, 4, 1);
        setKeyTable(29, 29, 0, 50, 4, 1);
        setKeyTable(30, 30, 0, 51, 5, 1);
        setKeyTable(31, 31, 0, 53, 5, 1);
        setKeyTable(32, 32, 0, 55, 5, 1);
        setKeyTable(33, 33, 0, 56, 5, 1);
        setKeyTable(34, 34, 0, 58, 5, 1);
        setKeyTable(35, 35, 0, 60, 5, 1);
        setKeyTable(36, 36, 0, 62, 5, 1);
        setKeyTable(37, 37, 0, 63, 6, 1);
        setKeyTable(38, 38, 0, 65, 6, 1);
        setKeyTable(39, 39, 0, 67, 6, 1);
        setKeyTable(40, 40, 0, 68, 6, 1);
        setKeyTable(41, 41, 0, 70, 6, 1);
        setKeyTable(42, 42, 0, 72, 6, 1);
        setKeyTable(43, 43, 0, 74, 6, 1);
        setKeyTable(44, 44, 0, 75, 7, 1);
        setKeyTable(45, 45, 0, 77, 7, 1);
        setKeyTable(46, 46, 0, 79, 7, 1);
        setKeyTable(47, 47, 0, 80, 7, 1);
        setKeyTable(48, 48, 0, 82, 7, 1);
        setKeyTable(49, 49, 0, 84, 7, 1);
        setKeyTable(50, 50, 0, 86, 7, 1);
        setKeyTable(51, 51, 0, 87, 8, 1);
        // Ids 52..87 are black keys. column is the white column whose left boundary the key is
        // centred on, and blackKeyDir nudges it by ±blackKeyOffset.
        setKeyTable(52, 1, 1, 1, 0, 0);
        // Example: key 53 sits on column 3 with direction -1, so its centre is 3 white widths from
        // the window's left edge minus blackKeyOffset.
        setKeyTable(53, 3, -1, 4, 0, 0);
        setKeyTable(54, 4, 1, 6, 0, 0);
        setKeyTable(55, 6, -1, 9, 0, 0);
        setKeyTable(56, 7, 0, 11, 0, 0);
        setKeyTable(57, 8, 1, 13, 0, 0);
        setKeyTable(58, 10, -1, 16, 0, 0);
        setKeyTable(59, 11, 1, 18, 0, 0);
        setKeyTable(60, 13, -1, 21, 0, 0);
        setKeyTable(61, 14, 0, 23, 0, 0);
        setKeyTable(62, 15, 1, 25, 0, 0);
        setKeyTable(63, 17, -1, 28, 0, 0);
        setKeyTable(64, 18, 1, 30, 0, 0);
        setKeyTable(65, 20, -1, 33, 0, 0);
        setKeyTable(66, 21, 0, 35, 0, 0);
        setKeyTable(67, 22, 1, 37, 0, 0);
        setKeyTable(68, 24, -1, 40, 0, 0);
        setKeyTable(69, 25, 1, 42, 0, 0);
        setKeyTable(70, 27, -1, 45, 0, 0);
        setKeyTable(71, 28, 0, 47, 0, 0);
        setKeyTable(72, 29, 1, 49, 0, 0);
        setKeyTable(73, 31, -1, 52, 0, 0);
        setKeyTable(74, 32, 1, 54, 0, 0);
        setKeyTable(75, 34, -1, 57, 0, 0);
        setKeyTable(76, 35, 0, 59, 0, 0);
        setKeyTable(77, 36, 1, 61, 0, 0);
        setKeyTable(78, 38, -1, 64, 0, 0);
        setKeyTable(79, 39, 1, 66, 0, 0);
        setKeyTable(80, 41, -1, 69, 0, 0);
        setKeyTable(81, 42, 0, 71, 0, 0);
        setKeyTable(82, 43, 1, 73, 0, 0);
        setKeyTable(83, 45, -1, 76, 0, 0);
        setKeyTable(84, 46, 1, 78, 0, 0);
        setKeyTable(85, 48, -1, 81, 0, 0);
        setKeyTable(86, 49, 0, 83, 0, 0);
        setKeyTable(87, 50, 1, 85, 0, 0);
        // Wire doubly-linked neighbor chain for fast sortedIndex traversal
        for (int i = 0; i < 88; i++) {
            // Each key id gets its own lock object here, so stateOutput and related arrays must
            // not be touched under a lock before this runs.
            keyLocks[i] = new Object();
            // At both ends of the chain, prev and next point to the only neighbour, so walking
            // past an end turns back instead of leaving the array.
            if (i == 0) {
                prevKeyId[sortedKeyIds[i]] = sortedKeyIds[i + 1];
                nextKeyId[sortedKeyIds[i]] = sortedKeyIds[i + 1];
            } else if (i == 87) {
                prevKeyId[sortedKeyIds[i]] = sortedKeyIds[i - 1];
                nextKeyId[sortedKeyIds[i]] = sortedKeyIds[i - 1];
            } else {
                prevKeyId[sortedKeyIds[i]] = sortedKeyIds[i - 1];
                nextKeyId[sortedKeyIds[i]] = sortedKeyIds[i + 1];
            }
        }
        // Flagged ids 1, 4, 8, 11, … follow a +3, +4 pattern, matching the white columns after
        // which no black key follows in the black-key table above.
        blackKeyFlags[1] = true;
        blackKeyFlags[4] = true;
        blackKeyFlags[8] = true;
        blackKeyFlags[11] = true;
        blackKeyFlags[15] = true;
        blackKeyFlags[18] = true;
        blackKeyFlags[22] = true;
        blackKeyFlags[25] = true;
        blackKeyFlags[29] = true;
        blackKeyFlags[32] = true;
        blackKeyFlags[36] = true;
        blackKeyFlags[39] = true;
        blackKeyFlags[43] = true;
        blackKeyFlags[46] = true;
        blackKeyFlags[50] = true;
        // keyOctave rises by one per group of white keys. A key is marked when its group differs
        // from the counter. Key 0 (group 0) is not marked, while keys 2, 9, 16, … and 51 are.
        byte labelIdx = 0;  // Group index expected next
        // Keys are visited in id order, so labelIdx only moves forward; this relies on keyOctave
        // never falling as k rises.
        for (byte k = 0; k < 52; k++) {
            // Allocate a separator buffer only for flagged keys
            if (blackKeyFlags[k]) {
                keyLabelBuffers[k] = BoardRenderer.createQuadBuffer();
            }
            // Mark the first key of each new group
            if (keyOctave[k] != labelIdx) {
                keyHasLabel[k] = true;
                labelIdx = (byte) (labelIdx + 1);
            }
        }
    }

    // Populate one key slot in tables
    public static void setKeyTable(int keyId, int column, int blackKeyDir, int sortedPos, int octave, int shape) {
        // sortedKeyIds and keyPosition are written as inverses, so every sorted position must be
        // set exactly once for the mapping to be complete.
        sortedKeyIds[sortedPos] = (byte) keyId;
        keyPosition[keyId] = (byte) sortedPos;
        keyShape[keyId] = (byte) shape;
        keyOctave[keyId] = (byte) octave;
        keyColumn[keyId] = (byte) column;
        keyNudge[keyId] = (byte) blackKeyDir;
    }

    // Draw the separator quads of the flagged white keys visible on the left keyboard
    public static void drawKeys() {
        // The texture pointer is set once, and every separator quad below shares it.
        GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.bgLineBuffer);
        // Only the left keyboard's window is used, so separators are drawn for its scroll range
        // only.
        for (byte k = MainActivity.leftKeyboard.scrollFirstKey; k < MainActivity.leftKeyboard.scrollEndKey; k++) {
            if (blackKeyFlags[k]) {
                BoardRenderer.drawQuad(keyLabelBuffers[k]);
            }
        }
    }

    /**
     * Computes sizes shared by both panels from DeviceUtils.pixelSize, sets each panel's scrollY
     * and viewBottom, then rebuilds texture borders and static quads; layoutVisibleKeys runs later
     * because updateKeyBuffers sets needsLayout.
     */
    public static void layoutKeys() {
        // Mode 3 skips all sizing but still posts UpdateOverlaysTask.
        if (layoutMode != 3) {
            MainActivity.leftKeyboard.viewBottom = DeviceUtils.pixelSize[1];
            // Example: a 1040 px wide screen with 20 visible keys gives white keys 52 px wide,
            // black keys about 34.8 px and blackKeyOffset 5 px.
            keyWidths[1] = (float) DeviceUtils.pixelSize[0] / (float) visibleKeys;
            blackKeyOffset = (int) (keyWidths[1] * 0.1f);
            keyWidths[0] = keyWidths[1] * 0.67f;
            markerOffset = keyWidths[0] * 0.03f;
            markerWidth = keyWidths[0] * 0.1888f;
            // In mode 2 the panel grows as fewer keys are shown: a 1000 px screen,
            // panelHeightLimits[0] of 100 and 26 visible keys give 100 * 52 / 26 = 200, so scrollY
            // = 800. At 7 keys the raw height of 742 is cut to panelHeightLimits[1].
            if (layoutMode == 2) {
                // Panel height follows the zoom level, limited by panelHeightLimits[1].
                MainActivity.leftKeyboard.scrollY = DeviceUtils.pixelSize[1] - ((panelHeightLimits[0] * 52) / visibleKeys);
                if (MainActivity.leftKeyboard.scrollY < DeviceUtils.pixelSize[1] - panelHeightLimits[1]) {
                    MainActivity.leftKeyboard.scrollY = DeviceUtils.pixelSize[1] - panelHeightLimits[1];
                }
                // The gutter is 3% of the panel height but at least minGutterHeight. keyHeights[1] is the
                // white key height below it.
                gutterHeight = (int) ((MainActivity.leftKeyboard.viewBottom - MainActivity.leftKeyboard.scrollY) * 0.03f);
                if (gutterHeight < minGutterHeight) {
                    gutterHeight = minGutterHeight;
                }
                keyHeights[1] = (MainActivity.leftKeyboard.viewBottom - MainActivity.leftKeyboard.scrollY) - gutterHeight;
                MainActivity.leftKeyboard.keysTop = MainActivity.leftKeyboard.scrollY + gutterHeight;
                // The gutter quad covers the full width from scrollY down to keysTop.
                BoardRenderer.fillQuad(gridBuffer, 0, MainActivity.leftKeyboard.scrollY, DeviceUtils.pixelSize[0], gutterHeight);
                // Scale line thickness with the key width.
                BoardRenderer.lineThickness = 12f * (keyWidths[1] / 128f);
                BoardRenderer.minY = BoardRenderer.lineThickness * 2;
                // Note size follows the key width.
                NoteRenderer.noteSize = keyWidths[1] * 0.45f;
                // The track is relaid out with the new line and note sizes and marked dirty so it
                // is redrawn.
                PracticeMode.track.updateLayout();
                PracticeMode.track.dirty = true;
            } else {
                // The overview strip maps all 52 white keys across the full width, so keyStep is
                // the overview width of one key.
                totalWidth = DeviceUtils.pixelSize[0];
                keyStep = totalWidth / 52f;
                if (layoutMode == 1) {
                    // Two panels: left keyboard in the bottom half, right keyboard in the top half
                    panelHeight = (int) (DeviceUtils.pixelSize[1] * layoutRatios[1]);
                    // Example: a 1000 px tall screen gives panelHeight 100 and keyHeights[1] 400,
                    // so each panel is 500 px and its keys fill the part below its strip.
                    keyHeights[1] = (DeviceUtils.pixelSize[1] / 2) - panelHeight;
                    MainActivity.leftKeyboard.scrollY = DeviceUtils.pixelSize[1] / 2;
                    MainActivity.rightKeyboard.scrollY = 0;
                    MainActivity.rightKeyboard.viewBottom = DeviceUtils.pixelSize[1] / 2;
                } else {
                    // Single panel
                    panelHeight = (int) (DeviceUtils.pixelSize[1] * layoutRatios[0]);
                    keyHeights[1] = DeviceUtils.pixelSize[1] - panelHeight;
                    MainActivity.leftKeyboard.scrollY = 0;
                }
            }
            // Black keys are 55% of the white key height.
            keyHeights[0] = (int) (keyHeights[1] * 0.55f);
            // These must run after keyWidths and keyHeights are set, since both read them. In mode
            // 2, keysTop was already set above for updateKeyBuffers.
            updateKeyBorders();
            MainActivity.leftKeyboard.updateKeyBuffers();
            if (layoutMode == 1) {
                MainActivity.rightKeyboard.updateKeyBuffers();
            }
        }
        // Posted even in mode 3, so overlay visibility is refreshed on every call.
        DeviceUtils.activity.runOnUiThread(new UpdateOverlaysTask());
    }

    public static void readLayoutSetting() {
        // Only modes 0 and 1 come from the menu toggle; this overwrites any mode 2 or 3 set
        // elsewhere.
        layoutMode = (byte) (MainActivity.mainMenu.list.doubleToggle.checked ? 1 : 0);
    }

    /**
     * Positions and shows the overlay pad of each keyboard in use; applyLayout needs keysBottom
     * and viewBottom from updateKeyBuffers, so layout must come first.
     */
    public static void updateOverlays() {
        // With showLabels false or mode 3, both overlay parts are hidden.
        if (showLabels && layoutMode != 3) {
            MainActivity.overlayView.updateTextSize();
            MainActivity.leftKeyboard.applyLayout();
            MainActivity.overlayView.setPartVisible((byte) 1, true);
            if (layoutMode == 0 || layoutMode == 2) {
                // Single keyboard: hide the second part
                MainActivity.overlayView.setPartVisible((byte) 2, false);
            } else if (layoutMode == 1) {
                // Two keyboards: apply and show the second part
                MainActivity.rightKeyboard.applyLayout();
                MainActivity.overlayView.setPartVisible((byte) 2, true);
            }
        } else {
            MainActivity.overlayView.setPartVisible((byte) 1, false);
            MainActivity.overlayView.setPartVisible((byte) 2, false);
        }
    }

    // Scroll/zoom from one- or two-finger gestures, double-tap detection when no finger is down
    private void handleTouchGesture() {
        // With one finger, scrolling runs in playback mode or when no pinch is active. Outside
        // playback, the frame a pinch drops to one finger only resets baseSpread, and scrolling
        // resumes on the next frame.
        if (touchCount == 1) {
            if (baseSpread == -1 || Playback.mode != -1) {
                // In playback with advanced controls shown, touches above topBarsHeight neither
                // scroll nor count as taps.
                if (Playback.mode != -1 && MainActivity.showAdvancedControls && this.touchY[0] < BoardRenderer.topBarsHeight) {
                    needsRedraw = true;
                    return;
                }
                // Coming from a pinch, needsRedraw is set so lifting this finger is not taken as a
                // tap.
                if (lastTouchCount == 2) {
                    this.needsRedraw = true;
                }
                updateScrollFromOneFinger();
            }
            baseSpread = -1;
        } else if (touchCount == 2) {
            // In playback with advanced controls shown, both fingers must be at or below
            // topBarsHeight to zoom.
            if (Playback.mode == -1 || !MainActivity.showAdvancedControls || this.touchY[0] >= BoardRenderer.topBarsHeight && this.touchY[1] >= BoardRenderer.topBarsHeight) {
                updateScrollFromTwoFingers();
            }
        } else if (touchCount == 0) {
            // No fingers: a pinch is over, and double-tap tracking runs only in playback mode and
            // not in states 3 or 4.
            baseSpread = -1;
            if (Playback.mode == -1 || Playback.state == 4 || Playback.state == 3) {
                return;
            }
            if (lastTouchCount == 1 && !needsRedraw) {
                // A single finger was just lifted: record the tap position
                touchHistoryX[tapCount] = this.touchX[0];
                // touchHistoryX/Y hold two entries, and tapCount indexes them.
                touchHistoryY[tapCount] = this.touchY[0];
                // lastTouchCount is only updated by processTouches in playback mode, which is also
                // the only mode that reaches this point.
                tapCount++;
            }
            // A single tap during state 2 ends that state at once. Otherwise the first lift starts
            // a 400 ms window; each update with no fingers and one tap checks it, and the sequence
            // is dropped once it expires.
            if (tapCount == 1) {
                if (Playback.state == 2) {
                    tapCount = 0;
                    Playback.setState((byte) 2, false);
                    return;
                }
                if (lastTapTime == -1) {
                    lastTapTime = SystemClock.uptimeMillis();
                } else if (SystemClock.uptimeMillis() - lastTapTime > 400) {
                    lastTapTime = -1;  // Reset timer if more than 400ms passed
                    tapCount = 0;  // Reset tap count
                }
            }
            // Double tap: two taps close together within 400ms
            if (Playback.state != 2 && tapCount == 2) {
                // A double tap needs both taps within tapSlop px on each axis, within 400 ms of
                // the first lift, and the menu closed (mainMenu.mode 0). Either way the sequence then restarts.
                if (Math.abs(this.touchHistoryX[0] - this.touchHistoryX[1]) < tapSlop && Math.abs(this.touchHistoryY[0] - this.touchHistoryY[1]) < tapSlop) {
                    // Example: taps at (300, 400) and (310, 395) with a tapSlop of 20 differ by 10
                    // and 5 px, so if the second lift comes 250 ms after the first with the menu
                    // closed, state 2 is entered.
                    if (SystemClock.uptimeMillis() - lastTapTime < 400 && MainActivity.mainMenu.mode == 0) {
                        Playback.setState((byte) 2, true);
                    }
                }
                lastTapTime = -1;
                tapCount = 0;
            }
            // Cleared at the end of each update with no fingers, so the next touch starts with tap
            // recording enabled.
            needsRedraw = false;
        }
    }

    // Shift the key texture coordinates when the key height is smaller than the full texture height
    private static void updateKeyBorders() {
        // This is the fraction by which the key height falls short of 6.07 key widths. For
        // example, keyWidths[1]=100 and keyHeights[1]=500 give (607-500)/607 ≈ 0.176, which shifts
        // the border down by 17.6% of keyRangeY. A key taller than that gives a scale of 0 or
        // less, and the base coordinates are used.
        layoutScales[1] = ((keyWidths[1] * 6.07f) - keyHeights[1]) / (keyWidths[1] * 6.07f);
        // Black keys use a 6.613 width-to-height ratio: keyWidths[0]=67 and keyHeights[0]=275 give
        // (443.1-275)/443.1 ≈ 0.379.
        layoutScales[0] = ((keyWidths[0] * 6.613f) - keyHeights[0]) / (keyWidths[0] * 6.613f);
        if (layoutScales[1] > 0) {
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[1][0], SpriteAtlas.pieceTopV[1][0] + (layoutScales[1] * SpriteAtlas.pieceHeights[1]));
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[1][1], SpriteAtlas.pieceTopV[1][1] + (layoutScales[1] * SpriteAtlas.pieceHeights[1]));
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[1][2], SpriteAtlas.pieceTopV[1][2] + (layoutScales[1] * SpriteAtlas.pieceHeights[1]));
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[1][3], SpriteAtlas.pieceTopV[1][3] + (layoutScales[1] * SpriteAtlas.pieceHeights[1]));
        } else {
            // Restore defaults if scale zero/negative
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[1][0], SpriteAtlas.pieceTopV[1][0]);
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[1][1], SpriteAtlas.pieceTopV[1][1]);
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[1][2], SpriteAtlas.pieceTopV[1][2]);
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[1][3], SpriteAtlas.pieceTopV[1][3]);
        }
        // Same for black keys
        if (layoutScales[0] > 0) {
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[0][0], SpriteAtlas.pieceTopV[0][0] + (layoutScales[0] * SpriteAtlas.pieceHeights[0]));
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[0][1], SpriteAtlas.pieceTopV[0][1] + (layoutScales[0] * SpriteAtlas.pieceHeights[0]));
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[0][2], SpriteAtlas.pieceTopV[0][2] + (layoutScales[0] * SpriteAtlas.pieceHeights[0]));
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[0][3], SpriteAtlas.pieceTopV[0][3] + (layoutScales[0] * SpriteAtlas.pieceHeights[0]));
            // Also apply to the black key marker quads
            SpriteAtlas.setBorderY(SpriteAtlas.bkShadowBuffer, SpriteAtlas.shadowV + (layoutScales[0] * SpriteAtlas.pieceHeights[0]));
        } else {
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[0][0], SpriteAtlas.pieceTopV[0][0]);
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[0][1], SpriteAtlas.pieceTopV[0][1]);
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[0][2], SpriteAtlas.pieceTopV[0][2]);
            SpriteAtlas.setBorderY(SpriteAtlas.pieceBuffers[0][3], SpriteAtlas.pieceTopV[0][3]);
            SpriteAtlas.setBorderY(SpriteAtlas.bkShadowBuffer, SpriteAtlas.shadowV);
        }
    }

    /**
     * Clamps to 0..52-visibleKeys: with 20 visible keys, 40 becomes 32 and -3 becomes 0. The lower
     * clamp runs second, so 0 wins if visibleKeys ever exceeds 52.
     */
    public void setScrollStart(byte newStart) {
        // Clamp to valid scroll range
        if (newStart > 52 - visibleKeys) {
            newStart = (byte) (52 - visibleKeys);
        }
        if (newStart < 0) {
            newStart = 0;
        }
        // Only request layout when scroll position actually changed
        if (newStart != scrollStart) {
            scrollStart = newStart;
            // needsLayout makes the next updateKeysLoop rebuild positions and quads; needsRedraw
            // tells handleTouchGesture the keyboard moved.
            needsLayout = true;
            needsRedraw = true;
        }
    }

    /**
     * Marks a key pressed in the given velocity and the current PracticeMode colour, and queues a
     * new voice for the update loop.
     */
    public void pressKey(byte keyId, byte velocity) {
        // A key that is sounding, not held and not pending release is ignored, so a voice started
        // another way is not restarted.
        if (!keySounding[keyId] || keyHeld[keyId] || pendingRelease[keyId]) {
            pendingRelease[keyId] = false;
            keyVelocity[keyId] = velocity;
            keyHeld[keyId] = true;
            synchronized (keyLocks[keyId]) {
                stateColor[keyId] = PracticeMode.colorIndex;
                stateFlags[keyId] = 1;
                // stateOutput is 0..3: bit 0 means pressed and bit 1 means coloured. It indexes
                // pieceBuffers[...][0..3], so it must stay in that range.
                stateOutput[keyId] = (byte) (stateFlags[keyId] + (stateColor[keyId] != 0 ? 2 : 0));
            }
            // keyPendingRelease lets playKey see that this key was pressed here, so a later touch
            // marks pendingRelease instead of stopping the sound.
            keyNeedsPlay[keyId] = true;
            keyPendingRelease[keyId] = true;
        }
    }

    /**
     * Applies an external note-on or note-off with a colour index.
     */
    public void updateKeyState(byte keyNum, byte velocity, byte color) {
        // A velocity of 0 means release, and it applies only to a held key. Latched keys keep the
        // velocity set by latchKey.
        if (velocity != 0) {
            keyVelocity[keyNum] = velocity;
            keyHeld[keyNum] = true;
            if (!keyLatched[keyNum]) {
                synchronized (keyLocks[keyNum]) {
                    stateColor[keyNum] = color;
                    stateFlags[keyNum] = 1;
                    // Always 3, the pressed-and-coloured texture, even when color is 0; the
                    // uniform then carries colour 0.
                    stateOutput[keyNum] = 3;
                }
            }
            keyNeedsPlay[keyNum] = true;
        } else if (keyHeld[keyNum]) {
            // Both branches release the key; only unlatched keys get their velocity reset to 127.
            if (!keyLatched[keyNum]) {
                keyVelocity[keyNum] = 127;
                keyHeld[keyNum] = false;
                keyState[keyNum] = 0;
            } else {
                keyHeld[keyNum] = false;
                keyState[keyNum] = 0;
            }
        }
    }

    /**
     * Marks a key pressed this update and starts its voice if needed; isManual is true for touches
     * and false for queued presses from the update loop.
     */
    public void playKey(byte keyId, boolean isManual) {
        // A manual touch in playback clears keyHeld. On a latched, held, unpressed key it also
        // stops the sound flag or, if keyPendingRelease is set, records pendingRelease.
        if (isManual && Playback.mode != -1) {
            if (keyLatched[keyId] && keyHeld[keyId] && stateFlags[keyId] == 0) {
                if (!keyPendingRelease[keyId]) {
                    keySounding[keyId] = false;
                } else {
                    pendingRelease[keyId] = true;
                }
            }
            keyHeld[keyId] = false;
        }
        // keyState 1 keeps the update loop from releasing this key; while a finger stays on a key,
        // this runs on each processTouches call without restarting the voice.
        keyState[keyId] = 1;
        // Only start audio if not already playing or a new play was requested
        if (!keySounding[keyId] || keyNeedsPlay[keyId]) {
            // Stop any previous voice for this key
            releaseKey(keyId);
            // Start new playback thread
            new PlayThread(keyPosition[keyId], keyVelocity[keyId]);
            // The slot and its id are read from PlayThread statics right after the constructor, so
            // no other voice may start in between.
            keyPlayId[keyId] = PlayThread.prevSlot;
            keyPlayEpoch[keyId] = PlayThread.currentSlot;
            // A note-start event is queued only for a key that was silent, so a retrigger of a
            // sounding key adds no event; the time is measured from lastUpdate.
            if (!keySounding[keyId] && MainActivity.inSession) {
                pendingEvents.add(new MidiEvent((byte) (keyPosition[keyId] + 21), this.panelIndex, (int) (MainActivity.frameTime - MainActivity.lastUpdate), (byte) 55, (byte) 0));
            }
            keyNeedsPlay[keyId] = false;
            keySounding[keyId] = true;  // Flag: voice is currently playing
        }
        // Queued presses update the display here, except for latched keys, whose latch colour
        // stays.
        if (!isManual) {
            if (!keyLatched[keyId]) {
                synchronized (keyLocks[keyId]) {
                    stateOutput[keyId] = (byte) ((stateColor[keyId] != 0 ? 2 : 0) + 1);
                    stateFlags[keyId] = 1;
                }
            }
        } else {
            // Touch path: the shown state from stateFlags and stateColor
            stateFlags[keyId] = 1;
            // Outside playback only stateFlags changes here, and updateKeysLoop later copies it
            // into stateOutput.
            if (Playback.mode != -1) {
                synchronized (keyLocks[keyId]) {
                    if (keyLatched[keyId]) {
                        stateColor[keyId] = PracticeMode.colorIndex;
                    }
                    stateOutput[keyId] = (byte) (stateFlags[keyId] + (stateColor[keyId] != 0 ? 2 : 0));
                }
            }
            // While playback is not in states 2 or 3 and startIndex is not -2, touching a latched
            // key that is neither pending nor held sets PracticeMode.cancelSeek and arms
            // keyPendingRelease at full velocity.
            if (Playback.startIndex != -2 && Playback.state != 2 && Playback.state != 3) {
                if (keyLatched[keyId] && !keyPendingRelease[keyId] && !keyHeld[keyId]) {
                    PracticeMode.cancelSeek = true;
                    keyPendingRelease[keyId] = true;
                    keyVelocity[keyId] = 127;
                }
            }
        }
    }

    // Write current touch down pos to touchX/Y arrays
    public void recordTouch(int x, int y) {
        // Only the first two touches of an update are kept, and later ones are dropped.
        if (touchCount < 2) {
            this.touchX[touchCount] = x;
            this.touchY[touchCount] = y;
            touchCount++;
        }
    }

    /**
     * keyHeld marks keys held by something other than touch. A partial clear leaves those keys
     * playing.
     */
    public void clearKeyStates(boolean clearAll) {
        byte i;
        if (!clearAll) {
            // Release only keys that are not held
            for (i = 0; i < 88; i++) {
                if (!keyHeld[i]) {
                    keyState[i] = 0;
                }
            }
        } else {
            // Full reset: all keys back to idle state
            for (i = 0; i < 88; i++) {
                keyVelocity[i] = 127;
                keyHeld[i] = false;
                keyState[i] = 0;
            }
        }
    }

    /**
     * Marks this key's voice finished at the current frame time, then forgets the slot so repeated
     * calls do nothing.
     */
    public void releaseKey(byte keyId) {
        // Stop the voice only if its slot still belongs to this key's playback
        if (this.keyPlayId[keyId] != -1 && PlayThread.slotIds[this.keyPlayId[keyId]] == this.keyPlayEpoch[keyId] && PlayThread.active[this.keyPlayId[keyId]] != null) {
            // The slot id must still match keyPlayEpoch; otherwise the slot now belongs to a later
            // voice, which is left alone.
            PlayThread.active[this.keyPlayId[keyId]].startTime = MainActivity.frameTime;
            PlayThread.active[this.keyPlayId[keyId]].finished = true;
        }
        keyPlayId[keyId] = -1;
    }

    /**
     * Sets the key to state 2: coloured but not pressed. Latched keys keep this colour through
     * releases in playback.
     */
    public void latchKey(byte keyId, byte velocity) {
        keyVelocity[keyId] = velocity;
        keyLatched[keyId] = true;
        synchronized (keyLocks[keyId]) {
            stateColor[keyId] = PracticeMode.colorIndex;
            stateFlags[keyId] = 0;
            stateOutput[keyId] = 2;
        }
    }

    /**
     * Draw order is white keys, then the top strip, then the gutter or overview, then black keys
     * on top of the white keys, then black key markers. Texture pointer and colour uniform calls
     * are made only when the value differs from the previous key.
     */
    public void drawPressedKeys() {
        byte k;
        // Reset so the first white key always binds its texture, since the previous pass left a
        // different pointer bound.
        this.lastStateIndex = (byte) -1;
        // White keys
        for (k = this.scrollFirstKey; k < this.scrollEndKey; k++) {
            synchronized (keyLocks[k]) {
                byte state = stateOutput[k];
                // Update texture coordinates only if the state changed
                if (this.lastStateIndex != state) {
                    this.lastStateIndex = state;
                    GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.pieceBuffers[1][this.lastStateIndex]);
                }
                // Update uniform only if the value changed
                byte color = stateColor[k];
                // lastColor persists between calls, so the uniform is written only when it differs
                // from what the previous key or call wrote.
                if (this.lastColor != color) {
                    this.lastColor = color;
                    GLES20.glUniform1f(BoardRenderer.colorLocation, this.lastColor);
                }
                BoardRenderer.drawQuad(this.keyBuffers[k]);
            }
        }
        // Reset uniform for next pass
        if (this.lastColor != 0) {
            this.lastColor = (byte) 0;
            GLES20.glUniform1f(BoardRenderer.colorLocation, (float) this.lastColor);
        }
        // The strip along the top of the keys is drawn over the upper ends of the white keys.
        GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.kbTopBuffer);
        BoardRenderer.drawQuad(bufMain);
        // Playback shows the gutter; otherwise the overview strip is drawn and the areas outside
        // the visible range are drawn at half opacity.
        if (Playback.mode != -1) {
            GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.feltBuffer);
            BoardRenderer.drawQuad(gridBuffer);
        } else {
            GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.kbSmallBuffer);
            BoardRenderer.drawQuad(bufFrame);
            // Regions outside the visible range at half opacity
            GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.whiteBuffer);
            GLES20.glUniform1f(BoardRenderer.alphaLocation, 0.5f);
            BoardRenderer.drawQuad(bufRight);
            BoardRenderer.drawQuad(bufLeft);
            GLES20.glUniform1f(BoardRenderer.alphaLocation, 1.0f);  // Restore alpha
        }
        // The texture pointer was changed by the strips above, so the first black key must bind
        // its texture again.
        this.lastStateIndex = (byte) -1;
        // Black keys
        for (k = this.firstVisibleKey; k < this.endVisibleKey; k++) {
            // Black keys use pieceBuffers row 0, while white keys use row 1.
            synchronized (keyLocks[k]) {
                byte state = stateOutput[k];
                if (this.lastStateIndex != state) {
                    this.lastStateIndex = state;
                    GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.pieceBuffers[0][this.lastStateIndex]);
                }
                byte color = stateColor[k];
                if (this.lastColor != color) {
                    this.lastColor = color;
                    GLES20.glUniform1f(BoardRenderer.colorLocation, this.lastColor);
                }
                BoardRenderer.drawQuad(this.keyBuffers[k]);
            }
        }
        // Markers on black keys in even states
        int i;
        // Even states 0 and 2 are not pressed, so markers along the right edge of each unpressed
        // black key are drawn, all with one texture pointer.
        GLES20.glVertexAttribPointer(BoardRenderer.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, SpriteAtlas.bkShadowBuffer);
        for (i = this.firstVisibleKey; i < this.endVisibleKey; i++) {
            synchronized (keyLocks[i]) {
                if (stateOutput[i] % 2 == 0) {
                    BoardRenderer.drawQuad(this.labelBuffers[i - 52]);
                }
            }
        }
        if (this.lastColor != 0) {
            this.lastColor = (byte) 0;
            GLES20.glUniform1f(BoardRenderer.colorLocation, (float) this.lastColor);
        }
    }

    /**
     * Nonzero velocity queues a new voice at that velocity; zero marks the key released so the
     * update loop stops its voice. Unlike updateKeyState, keyHeld and the display state are not
     * changed.
     */
    public void setKeyVelocity(byte keyId, byte velocity) {
        if (velocity != 0) {
            keyVelocity[keyId] = velocity;
            keyNeedsPlay[keyId] = true;
            return;
        }
        keyState[keyId] = 0;
    }

    /**
     * Rebuilds the window from scrollStart: each white key is keyWidths[1] wide starting at 0 for
     * scrollFirstKey, and each black key is centred on its column boundary with its nudge applied.
     */
    public void layoutVisibleKeys() {
        this.scrollFirstKey = this.scrollStart;
        this.scrollEndKey = (byte) (this.scrollFirstKey + visibleKeys);
        // Clamp scrollFirstKey to valid range when it exceeds maximum
        if (this.scrollFirstKey > 52 - visibleKeys) {
            this.scrollFirstKey = (byte) (52 - visibleKeys);
            this.scrollEndKey = (byte) (this.scrollFirstKey + visibleKeys);
        }
        // This clamp does not recompute scrollEndKey.
        if (this.scrollFirstKey < 0) {
            this.scrollFirstKey = (byte) 0;
        }
        // Compute positions for all white keys
        for (int k = 0; k < 52; k++) {
            // Positions are computed for all 52 white keys, including those off screen, so the
            // special case in processTouches can read keyLeftPos of the last key.
            this.keyLeftPos[k] = (((float) (-this.scrollFirstKey)) * keyWidths[1]) + (((float) k) * keyWidths[1]);
            this.keyRightPos[k] = this.keyLeftPos[k] + keyWidths[1];
        }
        // Compute positions/edges for visible white keys and fill their quads
        for (byte keyId = this.scrollFirstKey; keyId < this.scrollEndKey; keyId = (byte) (keyId + 1)) {
            this.keyLeftPos[keyId] = (((float) (-this.scrollFirstKey)) * keyWidths[1]) + (((float) keyId) * keyWidths[1]);
            this.keyRightPos[keyId] = this.keyLeftPos[keyId] + keyWidths[1];
            // Truncated to int for hit testing; adjacent white keys share an edge pixel, and
            // processTouches takes the lower id there.
            this.keyLeftEdges[keyId] = (int) this.keyLeftPos[keyId];
            this.keyRightEdges[keyId] = (int) this.keyRightPos[keyId];
            BoardRenderer.fillQuad(this.keyBuffers[keyId], this.keyLeftPos[keyId], this.keysTop, keyWidths[1], keyHeights[1]);
            // Separator quad centered on the key's right edge, above the keys
            if (blackKeyFlags[keyId]) {
                // The separator spans from the top of the screen down to keysTop, centred on the
                // key's right edge.
                BoardRenderer.fillQuad(keyLabelBuffers[keyId], this.keyRightPos[keyId] - (blackKeyWidth / 2f), 0, blackKeyWidth, this.keysTop);
            }
        }
        // Compute positions for black keys with offset
        for (int k = 52; k < 88; k++) {
            // Example: scrollFirstKey 10, white width 52, blackKeyOffset 5 and black width 34.84
            // put key 58 (column 10, direction -1) at 0 - 5 - 17.42 = -22.42, partly off screen.
            this.keyLeftPos[k] = (((float) (-this.scrollFirstKey)) * keyWidths[1]) + (keyWidths[1] * ((float) keyColumn[k])) + (((float) blackKeyOffset) * ((float) keyNudge[k])) - (keyWidths[0] / 2f);
            this.keyRightPos[k] = this.keyLeftPos[k] + keyWidths[0];
            // Black keys are ordered left to right by id, so the last key starting left of the
            // screen edge sets endVisibleKey to its id plus one.
            if (this.keyLeftPos[k] < ((float) DeviceUtils.pixelSize[0])) {
                this.endVisibleKey = (byte) (k + 1);
            }
        }
        // Find first black key that intersects the visible viewport
        for (int blackKeyId = 52; blackKeyId < this.endVisibleKey; blackKeyId += 1) {
            // The first black key whose right edge is past 0 starts the visible range; if none is
            // found, the previous value stays.
            if (this.keyRightPos[blackKeyId] > 0f) {
                this.firstVisibleKey = (byte) blackKeyId;
                break;
            }
        }
        // Fill black key and marker quads
        for (byte keyId = this.firstVisibleKey; keyId < this.endVisibleKey; keyId = (byte) (keyId + 1)) {
            BoardRenderer.fillQuad(this.keyBuffers[keyId], this.keyLeftPos[keyId], this.keysTop, keyWidths[0], keyHeights[0]);
            // The marker strip starts 3% of a black width left of the key's right edge and is
            // 18.88% of a black width wide.
            BoardRenderer.fillQuad(labelBuffers[keyId - 52], this.keyRightPos[keyId] - (keyWidths[0] * 0.03f), this.keysTop, keyWidths[0] * 0.1888f, keyHeights[0]);
            // Touch edges: from the previous key's right edge to halfway between this and the next key's centers
            if (keyId == this.firstVisibleKey) {
                // The first visible key's range starts at 0 and the last one's ends at the screen
                // width. Black key centres are at least 1.1 white widths apart, so each midpoint
                // lies right of the previous key's right edge; ranges overlap rather than leave
                // gaps, and processTouches picks the lower id in an overlap.
                this.keyLeftEdges[keyId] = 0;
                this.keyRightEdges[keyId] = (int) ((((this.keyLeftPos[keyId] + this.keyRightPos[keyId]) / 2f) + ((this.keyLeftPos[keyId + 1] + this.keyRightPos[keyId + 1]) / 2f)) / 2f);
            } else if (keyId == this.endVisibleKey - 1) {
                this.keyLeftEdges[keyId] = (int) this.keyRightPos[keyId - 1];
                this.keyRightEdges[keyId] = DeviceUtils.pixelSize[0];
            } else {
                this.keyLeftEdges[keyId] = (int) this.keyRightPos[keyId - 1];
                this.keyRightEdges[keyId] = (int) ((((this.keyLeftPos[keyId] + this.keyRightPos[keyId]) / 2f) + ((this.keyLeftPos[keyId + 1] + this.keyRightPos[keyId + 1]) / 2f)) / 2f);
            }
        }
        // In mode 2 there is no overview strip, so no highlight or dimmed areas are computed.
        if (layoutMode != 2) {
            this.highlightX = ((float) this.scrollFirstKey) * keyStep;
            this.highlightY = ((float) this.scrollEndKey) * keyStep;
            // Overview regions left and right of the visible range
            BoardRenderer.fillQuad(bufLeft, 0, this.scrollY, this.highlightX, panelHeight);
            BoardRenderer.fillQuad(bufRight, this.highlightY, this.scrollY, totalWidth - this.highlightY, panelHeight);
        }
        // The overlay pad is redrawn and MainActivity.resizing is set after the new positions are
        // in place.
        MainActivity.overlayView.pads[this.panelIndex].postInvalidate();
        MainActivity.resizing = true;
    }

    /**
     * velocity is stored as the colour index, and keyVelocity is not changed; the key shows as
     * pressed and coloured.
     */
    public void setKeyStateForced(byte keyId, byte velocity) {
        synchronized (keyLocks[keyId]) {
            stateColor[keyId] = velocity;
            stateFlags[keyId] = 1;  // Mark as pressed
            stateOutput[keyId] = 3;
        }
    }

    /**
     * Sorts each pointer by its y: above scrollY it is used only in playback as a gesture, between
     * scrollY and keysTop it is a gesture touch, and between keysTop and viewBottom it hits a key.
     * Gesture handling and frame bookkeeping follow.
     */
    public void processTouches() {
        // Dispatch up to 10 touch pointers (packed as y << 16 | x) to keys or gesture recording
        this.touchCount = 0;
        for (byte i = 0; i < 10; i++) {
            // Skip unused touch pointers
            if (MainActivity.touchPositions[i] != -1) {
                // x is the low 16 bits; y uses a signed shift, so the packed value must keep y
                // non-negative.
                int x = MainActivity.touchPositions[i] & 65535;
                int y = MainActivity.touchPositions[i] >> 16;
                if (y > this.scrollY) {
                    if (y > this.keysTop) {
                        if (y < this.viewBottom) {
                            // Touches right of the last key's left edge go to the last key
                            if (this.scrollEndKey == 52 && x > this.keyLeftPos[this.scrollEndKey - 1]) {
                                // With the last white key visible, any touch right of its left
                                // edge plays key 51, whatever its height, because the last visible
                                // black key's range reaches to the screen width.
                                playKey((byte) (this.scrollEndKey - 1), true);
                            } else {
                                int k;
                                // Below the black keys only white keys are checked; at or above
                                // keysBottom only black keys are, and the black ranges reach
                                // across the full width, so a touch in that band never plays a
                                // white key.
                                if (y > this.keysBottom) {
                                    // Lower portion: check visible white keys
                                    for (k = this.scrollFirstKey; k < this.scrollEndKey; k++) {
                                        if (x >= this.keyLeftEdges[k] && x <= this.keyRightEdges[k]) {
                                            playKey((byte) k, true);
                                            break;
                                        }
                                    }
                                } else {
                                    // Upper portion: check visible black keys
                                    for (k = this.firstVisibleKey; k < this.endVisibleKey; k++) {
                                        if (x >= this.keyLeftEdges[k] && x <= this.keyRightEdges[k]) {
                                            playKey((byte) k, true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Touch above the keys -> gesture recording
                        recordTouch(x, y);
                    }
                } else if (Playback.mode != -1) {
                    // Touches above the panel count for gestures only in playback mode.
                    recordTouch(x, y);
                }
            }
        }
        handleTouchGesture();
        // In playback, a drag anchor is dropped when all fingers lift or right after a pinch, and
        // the pinch anchor is dropped once fewer than two fingers remain.
        if (Playback.mode != -1) {
            if (this.touchCount == 0 || lastTouchCount == 2) {
                this.firstTouchX = -1;
                this.firstTouchKey = (byte) -1;
            }
            if (this.touchCount < 2) {
                this.anchorKey = -1;
            }
            // lastTouchCount is only updated here, in playback mode.
            this.lastTouchCount = this.touchCount;
            return;
        }
        // Outside playback firstTouchX is cleared on every update with two fingers as well, so
        // each pinch update centres on the leftmost finger afresh.
        if (this.touchCount != 1) {
            this.firstTouchX = -1;
            this.firstTouchKey = (byte) -1;
        }
    }

    /**
     * Changes visibleKeys from the change in finger distance since the pinch began, then scrolls
     * so the keyboard follows the fingers.
     */
    public void updateScrollFromTwoFingers() {
        // Update horizontal zoom (visibleKeys) based on two-finger spread
        int spread = Math.abs(this.touchX[1] - this.touchX[0]);
        if (baseSpread == -1) {
            // Remember zoom and spread at gesture start
            baseZoom = visibleKeys;
            baseSpread = spread;
        }
        byte newVisibleKeys;
        if (Playback.mode != -1) {
            // In playback, spreading the fingers shows fewer keys: 280 px more spread than at the
            // start takes 10 keys off baseZoom. The byte cast truncates toward zero.
            newVisibleKeys = (byte) (((float) baseZoom) - (((float) (spread - baseSpread)) / 28.0f));
        } else {
            // Outside playback the spread is read in overview units, so spreading by one keyStep
            // widens the window by one key.
            newVisibleKeys = (byte) (((float) baseZoom) + (((float) (spread - baseSpread)) / keyStep));
        }
        // Values outside 7..52 are ignored, leaving visibleKeys unchanged; layoutChanged records
        // the new zoom.
        if (newVisibleKeys != visibleKeys && newVisibleKeys <= 52 && newVisibleKeys >= 7) {
            visibleKeys = newVisibleKeys;
            layoutChanged = true;
        }
        if (Playback.mode != -1) {
            int centerX = (this.touchX[0] + this.touchX[1]) / 2;
            if (this.anchorKey < 0) {
                // The anchor key is fixed at the start of the pinch. Example: white width 50,
                // midpoint 500 and scrollFirstKey 10 give 500 / 50 + 1 + 10 = 21.
                this.anchorKey = ((int) (((float) centerX) / keyWidths[1])) + 1 + this.scrollFirstKey;
            }
            float midpointFraction = ((float) centerX) / ((float) DeviceUtils.pixelSize[0]);
            // Keeps the anchor at the same screen fraction: a midpoint at half the width with 10
            // visible keys sets the start to 21 - 5 = 16.
            setScrollStart((byte) (((float) this.anchorKey) - (midpointFraction * ((float) visibleKeys))));
        } else {
            // Outside playback the visible range is centred on the left finger in overview
            // coordinates.
            if (this.firstTouchX == -1) {
                if (this.touchX[0] < this.touchX[1]) {
                    this.firstTouchX = this.touchX[0];
                } else {
                    this.firstTouchX = this.touchX[1];
                }
            }
            // Example: keyStep 20, 20 visible keys and a finger at 500 give (500 - 200) / 20 = 15.
            setScrollStart((byte) ((((float) this.firstTouchX) - ((((float) visibleKeys) * keyStep) / 2f)) / keyStep));
        }
    }

    /**
     * In playback, drags the keyboard; otherwise it centres the visible range on the finger in the
     * overview strip.
     */
    public void updateScrollFromOneFinger() {
        if (Playback.mode != -1) {
            // Drag the keyboard relative to the position where the finger went down
            if (this.firstTouchX < 0) {
                // The drag remembers where the finger went down and which key was first, and
                // processTouches clears both when the fingers lift.
                this.firstTouchX = this.touchX[0];
                this.firstTouchKey = scrollFirstKey;
            }
            // The half-key offset keeps the start unchanged for moves under half a key. Example:
            // width 50, first key 10, down at 300: at 276 or 324 the start stays 10 (549 or 501
            // over 50), and moving to 200 gives 625 / 50 = 12.
            float anchorKey = (float) this.firstTouchKey + 0.5f;
            float anchorPx = anchorKey * keyWidths[1];
            float delta = (anchorPx - (float) this.touchX[0]) + firstTouchX;
            setScrollStart((byte) (delta / keyWidths[1]));
        } else {
            // Center the visible range on the finger
            setScrollStart((byte) ((((float) this.touchX[0]) - ((((float) visibleKeys) * keyStep) / 2f)) / keyStep));
        }
    }

    /**
     * Lays out keys by sorted position in visibleKeyRange, all the same width and in chromatic
     * order, between horizontalPadding margins. Example: 1080 px, padding 40 and range 39..63 give
     * 1000 / 24 ≈ 41.7 px per key. It overwrites the shared keyWidths, black keys getting half.
     */
    public void computeKeyWidths() {
        keyWidths[1] = ((float) (DeviceUtils.pixelSize[0] - (horizontalPadding * 2))) / ((float) (visibleKeyRange[1] - visibleKeyRange[0]));
        keyWidths[0] = keyWidths[1] * 0.5f;
        float x = (float) horizontalPadding;
        // Both white and black keys are placed in one row, since positions come from sortedKeyIds;
        // keys outside the range keep their old positions.
        for (byte v = visibleKeyRange[0]; v < visibleKeyRange[1]; v++) {
            byte k = sortedKeyIds[v];
            this.keyLeftPos[k] = x;
            this.keyRightPos[k] = keyWidths[1] + x;
            x += keyWidths[1];
        }
    }

    /**
     * Fills this panel's frame and top strip quads and sets keysTop and keysBottom, which
     * processTouches and applyLayout read; it must follow layoutKeys' sizing.
     */
    public void updateKeyBuffers() {
        if (layoutMode != 2) {
            // In modes 0 and 1 the keys start right below the overview strip, and mode 2 keeps the
            // keysTop set in layoutKeys.
            this.keysTop = this.scrollY + panelHeight;
            BoardRenderer.fillQuad(this.bufFrame, 0, this.scrollY, totalWidth, panelHeight);
            // Strip starting 1px above keysTop
            BoardRenderer.fillQuad(this.bufMain, 0, this.keysTop - 1, DeviceUtils.pixelSize[0], 1.0f + (((float) (this.viewBottom - this.keysTop)) * (layoutMode == 2 ? keyScales[0] : layoutMode == 1 ? keyScales[2] : keyScales[1])));
        } else {
            // In mode 2 the strip starts a quarter of the gutter above keysTop and extends down
            // 2.5% of the key height; in the other modes it starts 1 px above and uses 1.7% or 2%.
            BoardRenderer.fillQuad(this.bufMain, 0, this.keysTop - (gutterHeight / 4), DeviceUtils.pixelSize[0], (gutterHeight / 4) + ((this.viewBottom - this.keysTop) * (layoutMode == 2 ? keyScales[0] : layoutMode == 1 ? keyScales[2] : keyScales[1])));
        }
        // keysBottom marks the bottom of the black keys, the line processTouches uses to choose
        // between black and white keys.
        this.keysBottom = this.keysTop + keyHeights[0];
        // The next updateKeysLoop rebuilds the visible keys with the new sizes.
        this.needsLayout = true;
    }

    public void applyLayout() {
        // Label centered in the gap between the black keys and the panel bottom
        int labelY = this.keysBottom + ((this.viewBottom - this.keysBottom - PlayerOverlay.labelHeight) / 2);
        MainActivity.overlayView.pads[this.panelIndex].setLayoutParams(new PositionLayoutParams(0, labelY, DeviceUtils.pixelSize[0], PlayerOverlay.labelHeight));
    }

    /**
     * Only the latch flags are cleared, so latched keys keep their current colour and sound until
     * other state changes.
     */
    public void clearLatches() {
        for (byte i = 0; i < 88; i++) {
            keyLatched[i] = false;
        }
    }

    // Reset all key state and stop all voices
    public void resetKeys() {
        // Full reset: input, display and sound state all go back to idle, and each voice is
        // stopped.
        for (byte i = 0; i < 88; i++) {
            keyLatched[i] = false;
            keyVelocity[i] = 127;
            keyHeld[i] = false;
            keyState[i] = 0;
            synchronized (keyLocks[i]) {
                stateOutput[i] = 0;
                stateFlags[i] = 0;
                stateColor[i] = 0;
            }
            // Each key's voice is stopped through releaseKey, which also sets keyPlayId to -1.
            releaseKey(i);
        }
    }

    // Clear latches and display state only
    public void resetAllKeys() {
        // Unlike resetKeys, voices, keyHeld, keyState and velocities are left as they are.
        for (byte i = 0; i < 88; i++) {
            keyLatched[i] = false;
            synchronized (keyLocks[i]) {
                stateOutput[i] = 0;
                stateFlags[i] = 0;
                stateColor[i] = 0;
            }
        }
    }

    // Rebuild press/sound flags from the display state flags
    public void syncKeyStates() {
        // Latched keys end up not held and not pressed; other keys get velocity 127 and take held,
        // pressed and sounding from stateFlags, without starting or stopping any voice.
        for (byte i = 0; i < 88; i++) {
            if (keyLatched[i]) {
                keyHeld[i] = false;
                keyState[i] = 0;
            } else {
                keyVelocity[i] = 127;
                if (stateFlags[i] == 1) {
                    keyHeld[i] = true;
                    keyState[i] = 1;
                    keySounding[i] = true;
                } else {
                    keyHeld[i] = false;
                    keyState[i] = 0;
                    keySounding[i] = false;
                }
            }
        }
    }

    // Per-frame update: relayout if needed, start new notes, release lifted keys
    public void updateKeysLoop() {
        // Layout runs before key handling so that later hit tests and draws use the updated
        // positions.
        if (needsLayout) {
            layoutVisibleKeys();
            needsLayout = false;
        }
        for (byte i = 0; i < 88; i++) {
            // A queued start goes through playKey as a non-manual press; otherwise a key with
            // keyState 0 that is still sounding is released.
            if (keyNeedsPlay[i]) {
                playKey(i, false);
            } else if (keyState[i] == 0) {
                if (keySounding[i]) {
                    // While MainActivity.pendingReset is set, the voice and the release event are
                    // skipped but the key is still marked silent.
                    if (!MainActivity.pendingReset) {
                        releaseKey(i);
                        // Key-release event (pitch = keyPosition + 21)
                        if (MainActivity.inSession) {
                            // The release event carries the same pitch and panel as the start
                            // event in playKey, with a time offset from lastUpdate.
                            pendingEvents.add(new MidiEvent((byte) (keyPosition[i] + 21), this.panelIndex, (int) (MainActivity.frameTime - MainActivity.lastUpdate), (byte) 0));
                        }
                    }
                    keySounding[i] = false;
                    // Outside playback only stateFlags is cleared, and the copy below updates
                    // stateOutput; in playback a latched key keeps its colour in state 2, and
                    // others go to state 0.
                    if (Playback.mode == -1) {
                        stateFlags[i] = 0;
                    } else {
                        // Latched keys keep their color
                        synchronized (keyLocks[i]) {
                            stateColor[i] = !keyLatched[i] ? (byte) 0 : PracticeMode.colorIndex;
                            stateOutput[i] = (byte) (0 + (stateColor[i] != 0 ? 2 : 0) + 0);
                            stateFlags[i] = 0;
                        }
                    }
                }
                // Both pending flags are cleared for every idle key, so they never outlast a
                // release.
                pendingRelease[i] = false;
                keyPendingRelease[i] = false;
            }
            // Outside playback stateOutput mirrors stateFlags, written only when it changed and
            // flagged through MainActivity.resizing.
            if (Playback.mode == -1 && stateFlags[i] != lastState[i]) {
                stateOutput[i] = (byte) (lastState[i] = stateFlags[i]);
                MainActivity.resizing = true;
            }
        }
    }

    /**
     * Same starts and releases as updateKeysLoop, but without layout, display state, MIDI events
     * or the pendingReset check.
     */
    public void updateKeysAndSound() {
        for (byte keyId = 0; keyId < 88; keyId = (byte) (keyId + 1)) {
            if (keyNeedsPlay[keyId]) {
                keyState[keyId] = 1;
                // Reached only when keyNeedsPlay is true, so the previous voice is always stopped
                // and a new one started.
                if (!keySounding[keyId] || keyNeedsPlay[keyId]) {
                    releaseKey(keyId);
                    new PlayThread(keyPosition[keyId], keyVelocity[keyId]);
                    keyPlayId[keyId] = PlayThread.prevSlot;
                    keyPlayEpoch[keyId] = PlayThread.currentSlot;
                    keyNeedsPlay[keyId] = false;
                    keySounding[keyId] = true;
                }
            } else if (keyState[keyId] == 0 && keySounding[keyId]) {
                releaseKey(keyId);
                keySounding[keyId] = false;
            }
        }
    }
}

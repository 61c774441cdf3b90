/*
 * Starts the app and checks that the sprite atlas was loaded in full. It then calls
 * BoardRenderer's surface and frame methods directly, once for each layout mode from 0 to 3.
 */
package com.belletro.piano;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belletro.piano.gl.BoardRenderer;
import com.belletro.piano.gl.SpriteAtlas;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DrawingTest {

    /** Every sprite that loadAtlasLayout knows got its place from gl_atlas.xml. */
    static void assertEverySpriteLoaded() throws Exception {
        // getFields returns public fields only, so non-public sprites are not checked.
        for (Field f : SpriteAtlas.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            Object value = f.get(null);
            if (value instanceof FloatBuffer) {
                FloatBuffer b = (FloatBuffer) value;
                boolean set = false;
                // A buffer counts as placed if any of its values is non-zero; an all-zero buffer
                // fails.
                for (int i = 0; i < b.capacity(); i++) set |= b.get(i) != 0;
                assertTrue(f.getName() + " has a place in the atlas", set);
            } else if (value instanceof FloatBuffer[][] || value instanceof FloatBuffer[]) {
                // A single array is wrapped as one row so one loop handles both shapes.
                Object[] rows = value instanceof FloatBuffer[][] ? (Object[]) value : new Object[] { value };
                for (Object row : rows) for (FloatBuffer b : (FloatBuffer[]) row) assertNotNull(f.getName(), b);
            }
        }
        assertNotNull(BoardRenderer.fragmentSource);
    }

    @Test
    public void rendererRunsThroughLayoutModes0To3() throws Exception {
        App.start();
        assertEverySpriteLoaded();
        BoardRenderer renderer = MainActivity.renderer;
        // Null GL and config arguments, with an 800 by 400 surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 400);
        for (byte mode = 0; mode <= 3; mode++) {
            PianoKeys.layoutMode = mode;
            PianoKeys.layoutChanged = true;
            // The interrupt and settle let the render thread take a pass with the new mode before
            // the frame is drawn.
            MainActivity.renderThread.interrupt();
            App.settle();
            renderer.onDrawFrame(null);
        }
    }
}

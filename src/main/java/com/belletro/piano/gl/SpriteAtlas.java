/*
 * Holds texture coordinates into one atlas image and loads that image as the GL texture that every
 * quad samples. loadAtlasLayout reads a layout asset of sprite records, each a quoted name
 * followed by quoted pixel x, y, width and height. By name, it either fills one of the
 * preallocated static buffers in place or creates new buffers for key pieces, fn panels and
 * arrows. The same pass writes BoardRenderer.fragmentSource from the clr_fn position, so it must
 * run before BoardRenderer.onSurfaceCreated compiles the shader. Four-corner buffers use the
 * corner order of BoardRenderer.fillQuad, and loadAtlasTexture and deleteTexture share the texture
 * name in texNameArray.
 */
package com.belletro.piano.gl;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.belletro.piano.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class SpriteAtlas {
	/**
	 * Atlas size in pixels, used to turn pixel positions into 0..1 coordinates; loadAtlasLayout
	 * sets both to 1024 before any conversion.
	 */
	public static int atlasWidth; 
	public static int atlasHeight;

	// first index: 0 - black keys, 1 - white keys; second index: { up, down, up_l, down_l }
	public static final float[] pieceHeights = new float[2];
	/**
	 * Top v of each piece sprite, indexed like pieceBuffers; pieceHeights holds the v span of each
	 * up sprite.
	 */
	public static final float[][] pieceTopV = new float[2][4];
	/**
	 * Top v of the bk_shadow sprite.
	 */
	public static float shadowV;
	/**
	 * Each entry is created by createUvRect from the sprite of matching name.
	 */
	public static final FloatBuffer[][] pieceBuffers = new FloatBuffer[2][4];
	/**
	 * Eight-float buffers of four u,v corners, allocated once and overwritten in place by
	 * loadAtlasLayout, so references held elsewhere stay valid after a reload.
	 */
	public static final FloatBuffer kbSmallBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer playBgBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer bgLineBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer pbFullBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer pbFullMagicBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer pbEmptyBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer blackBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer magicBgBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer whiteBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer bgBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer kbTopBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer feltBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer magicBottomBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer magicFnBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer magicFnIndicatorBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer magicFnLightBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	public static final FloatBuffer bkShadowBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	/**
	 * Eight-vertex panel coordinates from createFnBuffer; index 1 comes from wk_fn and 0 from
	 * bk_fn, as in pieceBuffers.
	 */
	public static final FloatBuffer[] fnBuffers = new FloatBuffer[2];
	/**
	 * First index 1 comes from the _wk sprites and 0 from the _bk sprites.
	 */
	public static final FloatBuffer[][] fnArrowBuffers = new FloatBuffer[2][2]; //0 - left 1 - right
	  
	/**
	 * Floats 1 and 5 are the v of the top-left and top-right corners in fillUvRect's order, so
	 * this moves the top edge of a four-corner buffer.
	 */
	public static void setBorderY(FloatBuffer buffer, float y) {
		buffer.put(1, y);
		buffer.put(5, y);
	}

	/**
	 * Points all four corners at the same atlas spot one pixel in from the sprite's corner, so a
	 * quad drawn with it is one flat color; (x + 1)/1024 lies on the edge between texels x and x +
	 * 1, which linear filtering blends, both inside the sprite.
	 */
	public static void setSquareUv(FloatBuffer buffer, float x, float y) {
		float u = (x + 1f) / atlasWidth;
		float v = (y + 1f) / atlasWidth;
		buffer.put(0, u); buffer.put(1, v);
		buffer.put(2, u); buffer.put(3, v);
		buffer.put(4, u); buffer.put(5, v);
		buffer.put(6, u); buffer.put(7, v);
	}

	/**
	 * Converts a pixel rectangle to 0..1 coordinates in place: left 512, top 256, width 64 and
	 * height 32 give u 0.5 to 0.5625 and v 0.25 to 0.28125 in the 1024 atlas.
	 */
	public static void fillUvRect(FloatBuffer buffer, float left, float top, float width, float height) {
		final float uv[] = { left / atlasWidth, top / atlasHeight,
				(left + width) / atlasWidth, (top + height) / atlasHeight };

		buffer.put(0, uv[0]); buffer.put(1, uv[1]);
		buffer.put(2, uv[0]); buffer.put(3, uv[3]);
		buffer.put(4, uv[2]); buffer.put(5, uv[1]);
		buffer.put(6, uv[2]); buffer.put(7, uv[3]);
	}
	
	/**
	 * Returns the text between the first and last double quote, so a token like x="12" gives 12;
	 * with fewer than two quotes, substring throws StringIndexOutOfBoundsException.
	 */
	public static String extractQuoted(String value) {
		return value.substring(value.indexOf("\"") + 1, value.lastIndexOf("\""));
	}

	/**
	 * Throws NumberFormatException when the quoted text is not an integer.
	 */
	public static int parseIntField(String value) {
		return Integer.parseInt(extractQuoted(value));
	}
	
	/**
	 * Records are split on single spaces, so the name and four numbers must be the first five
	 * tokens and no field may contain a space. Unmatched names are ignored, and a later record
	 * with the same name overwrites an earlier one. For clr_fn, the shader multiplies the texel,
	 * when uColor exceeds 0.5, by a second sample at u = (x + 1)/1024 + uColor times 2/1024; with
	 * x 100 and uColor 1, that reads u 103/1024, two texels right of the base point. Otherwise the
	 * texel is only scaled by uAlpha.
	 */
	public static void loadAtlasLayout(String layoutRes) {
		atlasHeight = 1024;
		atlasWidth = 1024;

		String[] spriteStrings = DeviceUtils.splitRecords(DeviceUtils.readAsset(layoutRes));

		for (byte i = 0; i < spriteStrings.length; i++) {
			final String[] spriteToken = spriteStrings[i].split(" ");

			final int x = parseIntField(spriteToken[1]);
			final int y = parseIntField(spriteToken[2]);
			final int w = parseIntField(spriteToken[3]);
			final int h = parseIntField(spriteToken[4]);
			final String name = extractQuoted(spriteToken[0]);

			if (name.equals("wk_up")) { 
				pieceBuffers[1][0] = createUvRect(x, y, w, h);
				pieceTopV[1][0] = (float) y / atlasHeight;
				// V span of the up sprite: a height of 256 gives 256/1024 = 0.25; it is recomputed
				// after the loop.
				pieceHeights[1] = pieceBuffers[1][0].get(3) - pieceBuffers[1][0].get(1);
			} else if (name.equals("wk_down")) {
				pieceBuffers[1][1] = createUvRect(x, y, w, h);
				pieceTopV[1][1] = (float) y / atlasHeight;
			} else if (name.equals("bk_up")) {
				pieceBuffers[0][0] = createUvRect(x, y, w, h);
				pieceTopV[0][0] = (float) y / atlasHeight;
				pieceHeights[0] = pieceBuffers[0][0].get(3) - pieceBuffers[0][0].get(1);
			} else if (name.equals("bk_down")) {
				pieceBuffers[0][1] = createUvRect(x, y, w, h);
				pieceTopV[0][1] = (float) y / atlasHeight;
			} else if (name.equals("bk_up_l")) {
				pieceBuffers[0][2] = createUvRect(x, y, w, h);
				pieceTopV[0][2] = (float) y / atlasHeight;
			} else if (name.equals("bk_down_l")) {
				pieceBuffers[0][3] = createUvRect(x, y, w, h);
				pieceTopV[0][3] = (float) y / atlasHeight;
			} else if (name.equals("wk_up_l")) {
				pieceBuffers[1][2] = createUvRect(x, y, w, h);
				pieceTopV[1][2] = (float) y / atlasHeight;
			} else if (name.equals("wk_down_l")) {
				pieceBuffers[1][3] = createUvRect(x, y, w, h);
				pieceTopV[1][3] = (float) y / atlasHeight;
			} else if (name.equals("bk_shadow")) {
				fillUvRect(bkShadowBuffer, x, y, w, h);
				shadowV = (float) y / atlasHeight;
			} else if (name.equals("kb_small")) {
				fillUvRect(kbSmallBuffer, x, y, w, h);
			} else if (name.equals("kb_top")) {
				// Inset 16 pixels across and 3 down with zero width, so all corners share one u
				// and a quad drawn with it stretches one column of the sprite.
				fillUvRect(kbTopBuffer, x + 16, y + 3, 0, h - 6);
			} else if (name.equals("felt")) {
				// Inset 20 pixels on the left and right and 4 on the top and bottom.
				fillUvRect(feltBuffer, x + 20, y + 4, w - 40, h - 8);
			} else if (name.equals("wk_fn")) {
				fnBuffers[1] = createFnBuffer(x, y, w, h);
			} else if (name.equals("bk_fn")) {
				fnBuffers[0] = createFnBuffer(x, y, w, h);
			} else if (name.equals("magic_bottom")) {
				fillUvRect(magicBottomBuffer, x, y, w, h);
			} else if (name.equals("magic_fn")) {
				fillUvRect(magicFnBuffer, x, y, w, h);
			} else if (name.equals("magic_fn_indicator")) {
				fillUvRect(magicFnIndicatorBuffer, x, y, w, h);
			} else if (name.equals("magic_fn_light")) {
				fillUvRect(magicFnLightBuffer, x, y, w, h);
			} else if (name.equals("fn_arrow_right_wk")) {
				fnArrowBuffers[1][1] = createUvRect(x, y, w, h);
			} else if (name.equals("fn_arrow_left_wk")) {
				fnArrowBuffers[1][0] = createUvRect(x, y, w, h);
			} else if (name.equals("fn_arrow_right_bk")) {
				fnArrowBuffers[0][1] = createUvRect(x, y, w, h);
			} else if (name.equals("fn_arrow_left_bk")) {
				fnArrowBuffers[0][0] = createUvRect(x, y, w, h);
			} else if (name.equals("clr_fn")) {
				// fragment shader that tints with the clr_fn texels when uColor is set
				BoardRenderer.fragmentSource =
						"precision mediump float;\n" +

							"uniform float uAlpha;\n" +
							"uniform float uColor;\n" +
							"uniform sampler2D uAtlas;\n" +

								"varying vec2 vTexPos;\n" +

									"void main(void){\n" +
									"if(uColor > 0.5){\n" +
									"gl_FragColor = texture2D(uAtlas, vTexPos)*" +
									"texture2D(uAtlas, vec2("+ String.valueOf((x + 1f) / atlasWidth + "+" + 2f / atlasWidth + "*uColor, " + (float) (y + 1f) / atlasHeight) + "))*" +
									"uAlpha;\n" +
									"}else{\n" +
									"gl_FragColor = texture2D(uAtlas, vTexPos)*" +
									"uAlpha;\n" +
									"}\n" +
									"}";
			} else if (name.equals("clr_play_bg")) {
				// Single-color entries each point a whole buffer at one atlas spot through
				// setSquareUv.
				setSquareUv(playBgBuffer, x, y);
			} else if (name.equals("clr_bg_line")) {
				setSquareUv(bgLineBuffer, x, y);
			} else if (name.equals("clr_pb_full")) {
				setSquareUv(pbFullBuffer, x, y);
			} else if (name.equals("clr_pb_full_magic")) {
				setSquareUv(pbFullMagicBuffer, x, y);
			} else if (name.equals("clr_magic_bg")) {
				setSquareUv(magicBgBuffer, x, y);
			} else if (name.equals("clr_pb_empty")) {
				setSquareUv(pbEmptyBuffer, x, y);
			} else if (name.equals("clr_black")) {
				setSquareUv(blackBuffer, x, y);
			} else if (name.equals("clr_white")) {
				setSquareUv(whiteBuffer, x, y);
			} else if (name.equals("clr_bg")) {
				setSquareUv(bgBuffer, x, y);
			}
		}

		// Recomputed after all records are read; the layout must contain wk_up and bk_up, or these
		// null entries throw NullPointerException.
		pieceHeights[0] = pieceBuffers[0][0].get(3) - pieceBuffers[0][0].get(1);
		pieceHeights[1] = pieceBuffers[1][0].get(3) - pieceBuffers[1][0].get(1);
	}

	// The atlas texture's name, kept for deleteTexture.
	static final int[] texNameArray = new int[1];

	/**
	 * Creates the atlas texture and leaves it bound to GL_TEXTURE_2D. The mipmap minification
	 * filter needs a full mipmap chain, which glGenerateMipmap builds after the upload.
	 */
	public static void loadAtlasTexture() {
		glGenTextures(1, texNameArray, 0);
		glBindTexture(GL_TEXTURE_2D, texNameArray[0]);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

		try {
			Bitmap bm;
			InputStream inputStream = DeviceUtils.assets.open("gfx/gl_atlas.png");
			bm = BitmapFactory.decodeStream(inputStream);
			inputStream.close();

			// Room for 1024×1024 pixels at four bytes each; copyPixelsToBuffer throws if the
			// decoded bitmap needs more.
			ByteBuffer buffer = ByteBuffer.allocateDirect(1024 * 1024 * 4).order(ByteOrder.nativeOrder());

			bm.copyPixelsToBuffer(buffer);
			// copyPixelsToBuffer advances the position, and glTexImage2D reads from the current
			// position.
			buffer.position(0);

			glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bm.getWidth(), bm.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

			glGenerateMipmap(GL_TEXTURE_2D);
			// The pixels are now held by GL, so the bitmap's memory is released.
			bm.recycle();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteTexture() {
		// delete key sprite atlas texture
		glDeleteTextures(1, texNameArray, 0);
	}

	/**
	 * Builds eight vertices in four rows: top, top plus a fixed offset, bottom minus that offset,
	 * and bottom, each with left and right u. The rows match BoardRenderer.drawPanel's vertex
	 * rows, so when drawn with it the two outer bands keep a fixed slice of the sprite while the
	 * middle band stretches.
	 */
	public static FloatBuffer createFnBuffer(float left, float top, float width, float height) {
		FloatBuffer buffer = 
				ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		final float coords[] = { left / atlasWidth, top / atlasHeight,
				(left + width) / atlasWidth, (top + height) / atlasHeight };
		buffer.put(0, coords[0]); buffer.put(1, coords[1]);
		buffer.put(2, coords[2]); buffer.put(3, coords[1]);
		buffer.put(4, coords[0]); buffer.put(5, coords[1] + 0.01171875f);
		buffer.put(6, coords[2]); buffer.put(7, coords[1] + 0.01171875f);
		buffer.put(8, coords[0]); buffer.put(9, coords[3] - 0.01171875f);
		buffer.put(10, coords[2]); buffer.put(11, coords[3] - 0.01171875f);
		buffer.put(12, coords[0]); buffer.put(13, coords[3]);
		buffer.put(14, coords[2]); buffer.put(15, coords[3]);
		return buffer;
	}

	/**
	 * Returns a new buffer on each call, with corners in fillUvRect's order: top-left,
	 * bottom-left, top-right, bottom-right.
	 */
	public static FloatBuffer createUvRect(float left, float top, float width, float height) {
		FloatBuffer buffer = 
				ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		final float coords[] = { left / atlasWidth, top / atlasHeight,
				(left + width) / atlasWidth, (top + height) / atlasHeight };
		buffer.put(0, coords[0]); buffer.put(1, coords[1]);
		buffer.put(2, coords[0]); buffer.put(3, coords[3]);
		buffer.put(4, coords[2]); buffer.put(5, coords[1]);
		buffer.put(6, coords[2]); buffer.put(7, coords[3]);
		return buffer;
	}
}

/*
 * Draws the whole screen each frame through one shader program in which every quad takes its color
 * from the sprite atlas texture. onSurfaceCreated loads the atlas through SpriteAtlas, compiles
 * the fixed vertex shader with fragmentSource, links them, and stores attribute and uniform
 * locations in static fields that the static draw helpers and other renderers read.
 * onSurfaceChanged then uploads the pixel-to-clip matrix. onDrawFrame paints the background, the
 * keys or notes for the current PianoKeys.layoutMode and the progress bar, and in layout 3 it also
 * updates a smoothed frame time. The helpers share static scratch arrays and buffers, so their
 * calls must not overlap.
 */
package com.belletro.piano.gl;

import static android.opengl.GLES20.*;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.belletro.piano.MainActivity;
import com.belletro.piano.PracticeMode;
import com.belletro.piano.DeviceUtils;
import com.belletro.piano.PianoKeys;
import com.belletro.piano.Playback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class BoardRenderer implements GLSurfaceView.Renderer {

	/**
	 * Must hold shader text before onSurfaceCreated runs; SpriteAtlas.loadAtlasLayout assigns it
	 * when it reads a clr_fn record.
	 */
	public static String fragmentSource;
	/**
	 * Background quad and progress-bar quad positions, both filled in onSurfaceCreated from
	 * DeviceUtils.pixelSize and barHeight.
	 */
	private static final FloatBuffer fullQuadBuffer = createQuadBuffer();
	private static final FloatBuffer barBuffer = createQuadBuffer();

	/**
	 * Looked up in onSurfaceCreated after linking, so they hold no useful value before that and
	 * change with each new program.
	 */
	public static int positionLocation;
	public static int texCoordLocation;
	public static int atlasLocation;
	public static int alphaLocation;
	public static int colorLocation;

	/**
	 * Progress bar height in pixels, read by onSurfaceCreated to fill barBuffer, so it must be set
	 * before the surface is created; the track row drawn below the bar starts at barHeight and is
	 * trackHeight tall.
	 */
	public static int barHeight = 0;
	public static int trackHeight = 0;

	public static int topBarsHeight;
	public static int progressValue;
	public static float progressWidth;
	/**
	 * Height of the top and bottom bands that drawPanel splits a panel into; minY is the smallest
	 * height drawPanel will draw.
	 */
	public static float lineThickness = 0;
	public static float minY = 0;
	
	/**
	 * Frame timing in milliseconds, updated by onDrawFrame in layout 3 only; resetTiming restores
	 * these starting values.
	 */
	public static float smoothedDelay = 20;
	public static float targetDelay = smoothedDelay;
	public static long lastFrameTime = 0;
	public static float frameDelta = 0;
	public static long currentTime = 0;

	/**
	 * -1 marks that no program exists yet, which release checks.
	 */
	private int program = -1;
	private int vertShader;
	private int fragShader;

	/**
	 * Scratch for drawPanel: 16 floats are eight x,y vertices copied into the 64-byte
	 * vertexBuffer; quadBuffer holds the four vertices drawRect writes.
	 */
	static final float[] vertexScratch = new float[16];
	final static FloatBuffer vertexBuffer = createVertexBuffer();
	final static FloatBuffer quadBuffer = createQuadBuffer();

	/**
	 * A zero id means creation failed. On a link failure the info log is read before the program
	 * is deleted, and the shaders are left for the caller to delete.
	 */
	public static int linkProgram(int vertShader, int fragShader) {
		final int programId = glCreateProgram();

		if (programId == 0) 
			throw new RuntimeException("Error creating program!");

		glAttachShader(programId, vertShader);
		glAttachShader(programId, fragShader);

		glLinkProgram(programId);

		int[] status = new int[1];
		glGetProgramiv(programId, GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {

			final String logString = glGetProgramInfoLog(programId);
			glDeleteProgram(programId);

			throw new RuntimeException("Error in program linking: " + logString);
		}

		return programId;
	}

	/**
	 * On a compile failure the log is read first, then the shader is deleted before throwing, so
	 * no failed shader object is left behind.
	 */
	public static int compileShader(int shaderType, String shaderSource) {
		final int shaderId = glCreateShader(shaderType);

		if (shaderId == 0) 
			throw new RuntimeException("Error creating shader!");

		glShaderSource(shaderId, shaderSource);
		glCompileShader(shaderId);

		int[] status = new int[1];
		glGetShaderiv(shaderId, GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {

			final String logString = glGetShaderInfoLog(shaderId);
			glDeleteShader(shaderId);

			throw new RuntimeException("Error compiling shader: " + logString);
		}
		return shaderId;
	}

	/**
	 * Covers the rectangle from yStart - height to yStart as one eight-vertex strip with rows at
	 * that edge, lineThickness inside it, lineThickness short of yStart, and yStart, giving three
	 * stacked bands. The row order matches the eight texture coordinates of
	 * SpriteAtlas.createFnBuffer. A height under minY is raised to it; with minY 0, a height of -5
	 * draws as 0.
	 */
	public static void drawPanel(float xStart, float yStart, float width, float height) {
		if (height < minY) {
			height = minY;
		}
		vertexScratch[0] = xStart;
		vertexScratch[1] = yStart - height;

		vertexScratch[2] = xStart + width;
		vertexScratch[3] = yStart - height;

		vertexScratch[4] = xStart;
		vertexScratch[5] = yStart - height + lineThickness;

		vertexScratch[6] = xStart + width;
		vertexScratch[7] = yStart - height + lineThickness;

		vertexScratch[8] = xStart;
		vertexScratch[9] = yStart - lineThickness;

		vertexScratch[10] = xStart + width;
		vertexScratch[11] = yStart - lineThickness;

		vertexScratch[12] = xStart;
		vertexScratch[13] = yStart;

		vertexScratch[14] = xStart + width;
		vertexScratch[15] = yStart;

		// Stride 8 is two 4-byte floats; put advances the position, so it is reset to 0 for GL to
		// read from the first vertex.
		glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 8, vertexBuffer.put(vertexScratch, 0, vertexScratch.length).position(0));
		glDrawArrays(GL_TRIANGLE_STRIP, 0, 8);
	}

	/**
	 * Both attribute arrays are enabled, so the caller must set the texture coordinate pointer
	 * before drawing.
	 */
	public static void drawQuad(FloatBuffer quadBuffer) {
		glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 8, quadBuffer);
		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
	}

	static final float[] barVertices = new float[8];
	static final float[] bufferVertices = new float[8];

	/**
	 * Corners go in the order top-left, bottom-left, top-right, bottom-right, which as a strip
	 * forms two triangles, and the buffer is rewound to 0.
	 */
	public static void fillQuad(FloatBuffer quadBuffer, float x, float y, float width, float height) {
		bufferVertices[0] = x;
		bufferVertices[1] = y;

		bufferVertices[2] = x;
		bufferVertices[3] = y + height;

		bufferVertices[4] = x + width;
		bufferVertices[5] = y;

		bufferVertices[6] = x + width;
		bufferVertices[7] = y + height;

		quadBuffer.put(bufferVertices, 0, bufferVertices.length).position(0);
	}

	/**
	 * 32 bytes hold eight floats, four x,y vertices, in the native byte order GL reads.
	 */
	public static FloatBuffer createQuadBuffer() {
		return ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Same corner order as fillQuad, but into the shared quadBuffer followed by an immediate draw;
	 * one buffer can be reused because the draw call reads the client array when it is issued.
	 */
	public static void drawRect(float x, float y, float width, float height) {

		barVertices[0] = x;
		barVertices[1] = y;

		barVertices[2] = x;
		barVertices[3] = y + height;

		barVertices[4] = x + width;
		barVertices[5] = y;

		barVertices[6] = x + width;
		barVertices[7] = y + height;

		glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 8, quadBuffer.put(barVertices, 0, barVertices.length).position(0));
		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * 64 bytes hold the 16 floats of drawPanel's eight vertices.
	 */
	public static FloatBuffer createVertexBuffer() {
		return ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public static void resetTiming() {
		smoothedDelay = 20;
		targetDelay = smoothedDelay;
		lastFrameTime = 0;
		frameDelta = 0;
	}

	/**
	 * Blending is off while the opaque background fills the screen and on for all later layers;
	 * with depth testing off, layers appear in call order.
	 */
	@Override
	public void onDrawFrame(GL10 unused) {

		// clear background
		glDisable(GL_BLEND);
		// Each background buffer maps all four corners to one atlas point, giving a flat color per
		// layout mode.
		if (PianoKeys.layoutMode == 3) {
			glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 8, SpriteAtlas.magicBgBuffer);
		} else if (PianoKeys.layoutMode == 2) {
			glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 8, SpriteAtlas.playBgBuffer);
		} else {
			glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 8, SpriteAtlas.bgBuffer);
		}
		drawQuad(fullQuadBuffer);
		glEnable(GL_BLEND);

		if (Playback.mode != -1) {
			progressValue = Playback.position;

			if (PianoKeys.layoutMode == 3) {
				KeyRenderer.draw();
			} else {
				PianoKeys.drawKeys();
				PracticeMode.track.drawHighlights(); PracticeMode.track.drawNotes();
			}
		}
		
		// Pressed keys are drawn in every layout except 3; the right keyboard is added only in
		// layout 1.
		if (PianoKeys.layoutMode != 3) {
			MainActivity.leftKeyboard.drawPressedKeys();
			if (PianoKeys.layoutMode == 1) {
				MainActivity.rightKeyboard.drawPressedKeys();
			}
		}

		if (Playback.mode != -1) {
			// Played fraction of the screen width: with a 1080-pixel width, position 250 and
			// startTick 1000, progressWidth is 270.
			progressWidth = DeviceUtils.pixelSize[0] * ((float) progressValue / Playback.startTick);

			if (PianoKeys.layoutMode == 2) {
				// The track row is dimmed to alpha 0.07 right of the progress point and 0.16 left
				// of it; uAlpha goes back to 1 because the fragment shader multiplies every later
				// draw by it.
				if (MainActivity.showAdvancedControls) {
					glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 8, SpriteAtlas.blackBuffer);
					glUniform1f(alphaLocation, 0.07f);
					drawRect(progressWidth, barHeight, DeviceUtils.pixelSize[0] - progressWidth,
							trackHeight);

					glUniform1f(alphaLocation, 0.16f);
					drawRect(0, barHeight, progressWidth, trackHeight);
					glUniform1f(alphaLocation, 1.0f);
				}
			}

			// The empty bar spans the full width, then the filled color covers 0 to progressWidth
			// on top of it.
			glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 8, SpriteAtlas.pbEmptyBuffer);
			drawQuad(barBuffer);
			if (PianoKeys.layoutMode == 3) {
				glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 8, SpriteAtlas.pbFullMagicBuffer);
			} else {
				glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 8, SpriteAtlas.pbFullBuffer);
			}
			drawRect(0, 0, progressWidth, barHeight);
		}
		
		// targetDelay is a running average that weights each new frame by 1/45, and smoothedDelay
		// moves a tenth of the way toward it. From 20 with a 16 ms frame, targetDelay becomes
		// (20·44+16)/45 ≈ 19.91 and smoothedDelay ≈ 19.99. frameDelta stays 0 on the first frame
		// after resetTiming.
		if (PianoKeys.layoutMode == 3) {
			// smoothed frame time
			currentTime = SystemClock.uptimeMillis();
			if (lastFrameTime > 0) {
				frameDelta = (float) (currentTime - lastFrameTime);
			}
			targetDelay = (targetDelay * 44 + frameDelta) / 45;
			smoothedDelay = smoothedDelay + (targetDelay - smoothedDelay) * 0.1f;
			lastFrameTime = currentTime;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		// The matrix is column-major and maps pixel x to 2x/width - 1 and y to 1 - 2y/height, so
		// (0,0) is the top-left corner; with width 1080, x 540 lands at 0. It applies to the
		// program made current in onSurfaceCreated, and the count works out to 16/16 = 1 matrix.
		final int screenIndex = glGetUniformLocation(program, "uScreen");
		final float screen[] = {2f / width, 0, 0, 0, 0, -2f / height, 0, 0, 0, 0, 0, 0, -1, 1, 0, 1};

		FloatBuffer screenBuffer = ByteBuffer.allocateDirect(screen.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		screenBuffer.put(screen).position(0);

		glUniformMatrix4fv(screenIndex, screenBuffer.limit() / screen.length, false, screenBuffer);
		glViewport(0, 0, width, height);
	}

	/**
	 * The -1 check skips deletion when no program has been made yet.
	 */
	public void release() {
		if (program != -1) {
			glDeleteProgram(program);
			glDeleteShader(vertShader);
			glDeleteShader(fragShader);
			SpriteAtlas.deleteTexture();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// Drops any program, shaders and texture from an earlier call before new ones are created.
		release();
		SpriteAtlas.loadAtlasTexture();

		final String vertexShaderSource =
				"uniform mat4 uScreen;\n" +

				"attribute vec2 aPosition;\n" +
				"attribute vec2 aTexPos;\n" +

					"varying vec2 vTexPos;\n" +

						"void main() {\n" +
						"  vTexPos = aTexPos;\n" +
						"  gl_Position = uScreen * vec4(aPosition.xy, 0.0, 1.0);\n" +
						"}";

		vertShader = compileShader(GL_VERTEX_SHADER, vertexShaderSource);
		fragShader  = compileShader(GL_FRAGMENT_SHADER, fragmentSource);

		program = linkProgram(vertShader, fragShader);
		glUseProgram(program);

		positionLocation = glGetAttribLocation(program, "aPosition");
		texCoordLocation = glGetAttribLocation(program, "aTexPos");
		atlasLocation = glGetUniformLocation(program, "uAtlas");
		alphaLocation = glGetUniformLocation(program, "uAlpha");
		colorLocation = glGetUniformLocation(program, "uColor");

		// Both arrays stay enabled for every draw, so each draw needs both pointers set.
		glEnableVertexAttribArray(positionLocation);
		glEnableVertexAttribArray(texCoordLocation);

		// Without depth testing or depth writes, later draws simply cover earlier ones.
		glDisable(GL_DEPTH_TEST);
		glDepthMask(false);

		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		// These quads depend on barHeight and the screen size, so both must be known by now.
		fillQuad(barBuffer, 0f, 0f, DeviceUtils.pixelSize[0], barHeight);
		fillQuad(fullQuadBuffer, 0f, 0f, DeviceUtils.pixelSize[0], DeviceUtils.pixelSize[1]);
		
		KeyRenderer.layout();

		// Interrupting renderThread ends any sleep or wait it is in with an InterruptedException.
		MainActivity.resizing = true;
		MainActivity.renderThread.interrupt();
	}
}

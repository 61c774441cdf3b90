/*
 * Static colour helpers on packed ARGB ints: gray levels, per-channel percentage tints, additive
 * brightening and clamping to 0..255. The SHADE constants are grays from shade, which scales green
 * by 1% and blue by 4%.
 */
package com.belletro.piano;

import android.graphics.Color;

public class Colors {

	/**
	 * 
	 * Color reference object for all sorts of color related methods and constants
	 * 
	 */

	public static final int BLUE = Color.argb(255, 70, 166, 245);

	public static final int SHADE_30 = shade(30);
	public static final int SHADE_70 = shade(70);
	public static final int GRAY_195 = gray(195);
	public static final int GRAY_205 = gray(205);
	public static final int GRAY_100 = gray(100);
	public static final int SHADE_60 = shade(60);
	public static final int SHADE_35 = shade(35);
	public static final int SHADE_85 = shade(85);

	public static int gray(int light) {
		return Color.argb(255, light, light, light);
	}

	public static int tint(int baseColor, float redPercent, float greenPercent, float bluePercent) {

		int R = Color.red(baseColor), G = Color.green(baseColor), B = Color.blue(baseColor);

		float redFactor, greenFactor, blueFactor;
		redFactor = redPercent / 100f + 1f;
		greenFactor = greenPercent / 100f + 1f;
		blueFactor = bluePercent / 100f + 1f;

		// Compound assignment multiplies in float and truncates back to int; e.g. B = 200 with
		// bluePercent 4 gives 208, and 250 gives 260, which clamp255 caps at 255.
		R *= redFactor;
		G *= greenFactor;
		B *= blueFactor;
		return Color.argb(255, clamp255(R), clamp255(G), clamp255(B));
	}
	public static int tintWithAlpha(int baseColor, float redPercent, float greenPercent, float bluePercent, int alpha) {

		int R = Color.red(baseColor), G = Color.green(baseColor), B = Color.blue(baseColor);

		float redFactor, greenFactor, blueFactor;
		redFactor = redPercent / 100f + 1f;
		greenFactor = greenPercent / 100f + 1f;
		blueFactor = bluePercent / 100f + 1f;

		R *= redFactor;
		G *= greenFactor;
		B *= blueFactor;
		return Color.argb(alpha, clamp255(R), clamp255(G), clamp255(B));
	}
	public static int withAlpha(int light, int alpha) {
		// Same slight blue tint as shade, but with the given alpha instead of 255.
		return tintWithAlpha(gray(light), 0, 1, 4, alpha);

	}

	public static int clamp(int currentValue, int min, int max) {
		return Math.max(min, Math.min(currentValue, max));
	}

	public static int shade(int light) {

		return tint(gray(light), 0, 1, 4);
	}

	public static int brighten(int color, int howMuch) {

		int A, R, G, B;
		// The shift of a negative int sign-extends, but the 0xff mask keeps only the alpha byte.
		A = color >> 24 & 0xff;
		R = color >> 16 & 0xff;
		G = color >> 8 & 0x000000FF;
		B = (color & 0x000000FF);

		// The same amount is added to each channel; a negative howMuch darkens, and each result is
		// clamped to 0..255.
		R += howMuch;
		R = clamp255(R);
		G += howMuch;
		G = clamp255(G);
		B += howMuch;
		B = clamp255(B);

		return Color.argb(A, R, G, B);
	}

	public static int clamp255(int R) {
		return clamp(R, 0, 255);
	}
}

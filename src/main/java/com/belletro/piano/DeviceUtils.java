/*
 * Keeps the activity, density, asset manager and display sizes in static fields, with helpers for
 * unit and time conversion, hit tests, text cleanup and window flags. initDisplay must run first.
 * It stores what screenDiagonal, dpToPixels, readAsset, toast, setScreenOn and setImmersive read,
 * and it sets size-dependent values on MainActivity, Playback, PianoKeys and PercentScrollView.
 * Sizes are two-element arrays: index 0 is width and index 1 is height.
 */
package com.belletro.piano;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;

public class DeviceUtils {

    public static int[] pixelSize = new int[2];
    public static int[] cellSize = new int[2];
    public static int[] realDisplaySize = new int[2];
    public static int[] displaySize = new int[2];
    public static int[] scrollOffset = new int[2];
    public static AssetManager assets;
    public static Activity activity;
    /**
     * Set from the last getMetrics call in initDisplay. Until then it is zero, so dpToPixels
     * returns 1.
     */
    static float density;

    /**
     * Each axis is converted to inches as pixels over dpi. For example, 1080 px at 400 xdpi is 2.7
     * in and 1920 px at 400 ydpi is 4.8 in, which gives about 5.51.
     */
    public static double screenDiagonal() {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        float widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
        float heightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
        return Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
    }

    public static float textHeight(Paint paint) {
        Rect textBounds = new Rect();
        // Measures a fixed sample string, so the height depends only on the paint's font and size.
        paint.getTextBounds("!0A", 0, 3, textBounds);
        return textBounds.height();
    }

    public static int dpToPixels(float dp) {
        // OR-ing in the low bit makes every result odd. At density 2.0, 90 dp gives 181 and 0.5 dp
        // gives 1.
        return ((int) (density * dp)) | 1;
    }

    public static int millisToMinutes(long time) {
        // Integer division truncates to whole minutes before the float step, so adding 0.5 never
        // rounds up: 119999 ms gives 1.
        return (int) (((float) (time / 1000L / 60L)) + 0.5f);
    }

    public static int readInt(InputStream stream) throws IOException {
        // Builds the value from four bytes, least significant first. A read() that returns -1 at
        // end of stream is masked to 0xFF.
        return ((stream.read() & 0xFF)) | (stream.read() & 0xFF) << 8 | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 24;
    }

    public static String readAsset(String filename) {
        String result = "";
        try {
            InputStream stream = assets.open(filename);
            byte[] buffer = new byte[2048];
            int size;
            // The bytes are decoded once at the end, so no character is split between chunks.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((size = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, size);
            }
            stream.close();
            // Decodes with the platform default charset. On an IOException the method returns the
            // empty string it started with.
            result = bytes.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void initDisplay(Activity a) {
        activity = a;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // On both paths the last call is getMetrics, so density below comes from it.
        if (Build.VERSION.SDK_INT >= 19) {
            a.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            realDisplaySize[0] = displayMetrics.widthPixels;
            realDisplaySize[1] = displayMetrics.heightPixels;
            a.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            displaySize[0] = displayMetrics.widthPixels;
            displaySize[1] = displayMetrics.heightPixels;
        } else {
            a.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            realDisplaySize[0] = displaySize[0] = displayMetrics.widthPixels;
            realDisplaySize[1] = displaySize[1] = displayMetrics.heightPixels;
        }
        density = displayMetrics.density;
        assets = a.getAssets();
        // Needs activity, which is assigned at the top of this method. Screens under 6 inches get
        // isWide true and the smaller tempoScale.
        if (screenDiagonal() < 6d) {
            MainActivity.isWide = true;
            Playback.tempoScale = 1800f;
        } else {
            MainActivity.isWide = false;
            Playback.tempoScale = 2160f;
        }
        // These calls must follow the density assignment, because dpToPixels reads it.
        PianoKeys.tapSlop = DeviceUtils.dpToPixels(90.0f);
        PianoKeys.blackKeyWidth = DeviceUtils.dpToPixels(0.5f);
        PercentScrollView.displayScale = dpToPixels(0.5f);
    }

    public static void toast(String text, boolean longDuration) {
        Toast.makeText(activity, text, (longDuration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void setScreenOn(boolean onOff) {
        // Acts only when Playback.startIndex is -2. The window flag is changed on the UI thread
        // through WindowFlagTask.
        if (Playback.startIndex == -2) {
            activity.runOnUiThread(new WindowFlagTask(onOff));
        }
    }

    public static boolean pointInRect(float pointX, float pointY, Rect rect) {
        return ((pointX > rect.left) && (pointX < rect.right) && (pointY > rect.top) && (pointY < rect.bottom));
    }

    public static boolean pointInView(float pointX, float pointY, View view) {
        // Bounds are in the view's scrolled coordinates, offset by getScrollX and getScrollY.
        // Points exactly on an edge count as outside, as in pointInRect.
        return ((pointX > view.getScrollX()) && (pointX < (view.getScrollX() + view.getWidth())) && (pointY > view.getScrollY()) && (pointY < (view.getScrollY() + view.getHeight())));
    }

    public static byte millisToSeconds(long time) {
        // Returns only the seconds within the current minute: 125400 ms gives 5.
        return (byte) (((float) ((time / 1000L) % 60)) + 0.5f);
    }

    public static String stripAccents(String string) {
        // NFD splits an accented letter into its base letter and a combining mark, and the mark is
        // then dropped as non-ASCII, so é becomes e. Other non-ASCII characters are removed
        // outright.
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    public static void setImmersive(boolean onOff) {
        // Below API 19 nothing changes. true sets only the fullscreen layout flags, while false
        // also hides the navigation bar in sticky immersive mode.
        if (Build.VERSION.SDK_INT >= 19) {
            if (onOff) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    public static String[] splitRecords(String xml) {
        // For <q a="1"/><q a="2"/> the result is a="1" and a="2". Trailing empty pieces are
        // dropped by split.
        return xml.replace("\r", "").replace("\n", "").replace("<q ", "").split("/>");
    }

    public static void logError(String message) {
        Log.e("com.example.piano.log", message);
    }
}

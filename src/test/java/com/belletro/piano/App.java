package com.belletro.piano;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does and feeds it touches; the render thread's passes run on their own. */
public final class App {
    public static MainActivity activity;
    public static ActivityController<MainActivity> controller;

    public static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs what was posted to the main thread, then gives the app's threads 40 ms. */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the app's threads take a pass and runs what they posted to the main thread. */
    public static void settle() {
        for (int i = 0; i < 6; i++) step();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the app's threads have brought about the condition, for at most 5 s; whether they did. */
    public static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 125 && !condition.getAsBoolean(); i++) step();
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** A touch at screen coordinates: x, y pairs, one per finger. */
    public static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Sends the touch to the activity's window, as Android does, and lets the render thread take it. */
    public static void touch(int action, float... xy) {
        activity.dispatchTouchEvent(event(action, xy));
        settle();
    }

    /** A tap at the centre of a view, scrolled on screen first as a finger would. */
    public static void tap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        settle();
    }

    /** Lets the clock run on by ms, as the app's threads see it, then settles. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** The first view of that class on screen. */
    public static <T extends View> T find(Class<T> type, View from) {
        if (type.isInstance(from)) return type.cast(from);
        if (from instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) from).getChildCount(); i++) {
                T found = find(type, ((ViewGroup) from).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }
}

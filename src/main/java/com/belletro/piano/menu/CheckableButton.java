/*
 * Menu button with a checked flag that swaps its atlas icon between the toggle-on and toggle-off
 * rectangles. A touch released inside the view flips checked before calling action.onPress, so
 * listeners read the new state. Listeners use setChecked on release to restore the state from
 * their own settings.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.belletro.piano.FixedSizeLayout;

import java.util.ArrayList;

public class CheckableButton extends MenuButton {

    public boolean checked;
    Rect onRect = MainMenuView.toggleOnRect;
    Rect offRect = MainMenuView.toggleOffRect;

    public CheckableButton(Context context, String label, FixedSizeLayout container, ArrayList buttons) {
        super(context, label, container, null, buttons);
        this.iconSourceRect = offRect;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        handleTouch(event);
        // Only events strictly inside the view's scroll-adjusted bounds are acted on, but
        // handleTouch sees every event first.
        if (event.getX() > getScrollX() && event.getX() < getScrollX() + getWidth()
                && event.getY() > getScrollY() && event.getY() < getScrollY() + getHeight()) {
            int actionType = event.getAction() & MotionEvent.ACTION_MASK;
            switch (actionType) {
                case MotionEvent.ACTION_UP:
                    if (enabled) {
                        // The flag flips before onPress so the listener reads the new value. A
                        // disabled button neither flips nor fires, yet it still clears pressed.
                        setChecked(!checked);
                        action.onPress();
                    }
                    pressed = false;
                    break;
                default:
                    break;
            }
        }
        // Every event is consumed, whether it landed inside the bounds or not.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        canvas.drawBitmap(MainMenuView.atlasBitmap, iconSourceRect, iconRect, iconPaint);
        // The label starts textMargin past the icon's right edge. Its baseline is centred
        // vertically using textBaseline.
        canvas.drawText(label, textMargin + iconRect.right, (getHeight() + textBaseline) / 2.0F, textPaint);
    }

    void setChecked(boolean checked) {
        this.checked = checked;
        iconSourceRect = checked ? onRect : offRect;
        invalidate();
    }
}

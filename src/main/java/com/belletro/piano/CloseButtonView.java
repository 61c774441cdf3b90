/*
 * View that draws the close-ad sprite from the shared menu atlas into its bounds; AdController
 * assigns bounds and the click listener.
 */
package com.belletro.piano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.belletro.piano.menu.MainMenuView;

class CloseButtonView extends View {

    final AdController host;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Rect bounds;

    public CloseButtonView(AdController host, Context context) {
        super(context);
        this.host = host;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // bounds must be set before the first draw; AdController sets it right after construction.
        canvas.drawBitmap(MainMenuView.atlasBitmap, MainMenuView.closeAdRect, bounds, paint);
    }
}

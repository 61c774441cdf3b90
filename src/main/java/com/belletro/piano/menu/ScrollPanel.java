/*
 * ScrollView adding setScroll, which ends with an immediate scrollTo so the vertical offset takes
 * effect at once.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.widget.ScrollView;

public class ScrollPanel extends ScrollView {

    public ScrollPanel(Context context) {
        super(context);
    }

    public void setScroll(int offset) {
        smoothScrollTo(0, getScrollY());
        smoothScrollTo(0, offset);
        scrollTo(0, offset);
    }
}

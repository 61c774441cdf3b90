package com.belletro.piano;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BackKeyTest {

    @Test
    public void backStepsOutOfASubPanelThenLeavesTheMenu() {
        App.start();
        App.tap(MainActivity.stateView);
        App.tap(MainActivity.keyboardView.list.magicButton);
        assertEquals(2, MainActivity.keyboardView.mode);
        assertEquals(View.VISIBLE, MainActivity.keyboardView.recordingPanel.getVisibility());

        App.back();
        assertEquals(1, MainActivity.keyboardView.mode);
        assertEquals(View.VISIBLE, MainActivity.keyboardView.list.getVisibility());
        App.back();
        assertEquals(0, MainActivity.keyboardView.mode);
        assertEquals(View.GONE, MainActivity.keyboardView.getVisibility());
        assertEquals(false, App.activity.isFinishing());
    }
}

/*
 * Builds the settings menu panel. Every control is created once, and each button gets a listener
 * holding a reference back to this panel. layout positions the controls and shows or hides them
 * per mode. Mode 0 shows record, play and magic buttons, the key-count row, and the double and
 * labels toggles. Mode 1 shows a stop button, the key-count row, and the labels and advanced
 * toggles. Mode 2 shows only the stop button. updateKeyCountControls syncs the key-count row with
 * PianoKeys.visibleKeys.
 */
package com.belletro.piano.menu;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

import com.belletro.piano.DeviceUtils;
import com.belletro.piano.FixedSizeLayout;
import com.belletro.piano.PianoKeys;

import java.util.ArrayList;

public class MenuPanel extends ScrollView {

    FixedSizeLayout container;
    public ArrayList<MenuButton> items;

    MenuButton recordButton;
    MenuButton playStopButton;
    public MenuButton magicButton;
    MenuButton decreaseButton;
    MenuButton increaseButton;
    public CheckableButton doubleToggle;
    public CheckableButton labelsToggle;
    public CheckableButton advancedToggle;

    ColorBarView[] octaveBars;
    LabelView whiteKeysRow;
    LabelView keyCountValue;

    public MenuPanel(Context context) {
        super(context);

        container = new FixedSizeLayout(context);
        addView(container);

        items = new ArrayList<MenuButton>();

        recordButton = new MenuButton(context, "Record", container, MainMenuView.recordRect, items);
        recordButton.action = new RecordListener(this);

        playStopButton = new MenuButton(context, "", container, MainMenuView.playRect, items);
        playStopButton.action = new PlayStopListener(this);

        magicButton = new MenuButton(context, "Play magic song", container, MainMenuView.starOnRect, items);
        magicButton.action = new MagicSongListener(this);

        decreaseButton = new MenuButton(context, "-", container, null, items);
        decreaseButton.action = new DecreaseKeysListener(this);

        increaseButton = new MenuButton(context, "+", container, null, items);
        increaseButton.action = new IncreaseKeysListener(this);

        doubleToggle = new CheckableButton(context, "Double keyboard", container, items);
        doubleToggle.action = new DoubleKeyboardListener(this);

        labelsToggle = new CheckableButton(context, "Labels on keys", container, items);
        labelsToggle.action = new LabelsListener(this);

        advancedToggle = new CheckableButton(context, "Advanced song controls", container, items);
        advancedToggle.action = new AdvancedControlsListener(this);
        
        decreaseButton.fixedLayout = true;
        increaseButton.fixedLayout = true;

        octaveBars = new ColorBarView[4];
        for (int i = 0; i < octaveBars.length; i++) {
            octaveBars[i] = new ColorBarView(context, container);
        }
        whiteKeysRow = new LabelView(container, "White keys on screen");
        keyCountValue = new LabelView(container, "");
        keyCountValue.centered = true;
    }

    /**
     * Enables both buttons except at the limits: "+" is disabled at 52 and "-" at 7, the same
     * bounds the increase and decrease listeners enforce.
     */
    public void updateKeyCountControls() {
        if (PianoKeys.visibleKeys == 52) {
            increaseButton.setEnabled(false);
            decreaseButton.setEnabled(true);
        } else if (PianoKeys.visibleKeys == 7) {
            decreaseButton.setEnabled(false);
            increaseButton.setEnabled(true);
        } else {
            increaseButton.setEnabled(true);
            decreaseButton.setEnabled(true);
        }
        keyCountValue.setText(String.valueOf(PianoKeys.visibleKeys));
    }

    /**
     * Places controls top to bottom, with each placeAndGetBottom returning the y where the next
     * row starts. rows counts the visible rows so the container height can match.
     */
    public void layout(byte mode) {
        int spacing = MainMenuView.spacing;
        int spacingX2 = 2 * spacing;
        int rowHeight = MainMenuView.rowHeight;
        int offsetY;
        int rows = 1;
        if (mode == 0) {
            playStopButton.iconSourceRect = MainMenuView.playRect;
            playStopButton.label = "Play";
            // Mode 0 splits the first row in two. For example, with cellSize[0] 600 and spacing
            // 20, half is 300 and each button is 270 wide. Record spans 20 to 290 and play spans
            // 310 to 580, leaving 20 at both edges and between them.
            int half = DeviceUtils.cellSize[0] / 2;
            recordButton.placeAndGetBottom(spacing, spacing, half - (int)(spacing * 1.5f), rowHeight);
            // Only play's bottom is kept, since both buttons share the same y and height.
            offsetY = playStopButton.placeAndGetBottom(half + (int)(spacing * 0.5f), spacing, half - (int)(spacing * 1.5f), rowHeight);
            offsetY = magicButton.placeAndGetBottom(spacing, offsetY, DeviceUtils.cellSize[0] - spacingX2, rowHeight);
            recordButton.setVisibility(View.VISIBLE);
            magicButton.setVisibility(View.VISIBLE);
            // rows starts at 1 for the first row, and this adds the magic-song row.
            rows++;
        } else {
            playStopButton.iconSourceRect = MainMenuView.stopRect;
            playStopButton.label = "Stop song";
            // Other modes use one full-width stop button as the first row.
            offsetY = playStopButton.placeAndGetBottom(spacing, spacing, DeviceUtils.cellSize[0] - spacingX2, rowHeight);
            recordButton.setVisibility(View.GONE);
            magicButton.setVisibility(View.GONE);
        }
        if (mode != 2) {
            whiteKeysRow.place(spacing, offsetY, DeviceUtils.cellSize[0], rowHeight);
            // The key-count row is right-aligned as three rowHeight squares, each preceded by
            // spacing, for "-", the count and "+". The white-keys label spans the row from the
            // left.
            decreaseButton.placeAndGetBottom(DeviceUtils.cellSize[0] - spacing - rowHeight - spacing - rowHeight - spacing - rowHeight, offsetY, rowHeight, rowHeight);
            keyCountValue.place(DeviceUtils.cellSize[0] - spacing - rowHeight - spacing - rowHeight, offsetY, rowHeight, rowHeight);
            // The row's bottom comes from "+", since "-" and the count share its y.
            offsetY = increaseButton.placeAndGetBottom(DeviceUtils.cellSize[0] - spacing - rowHeight, offsetY, rowHeight, rowHeight);
            rows++;
            if (mode != 1) {
                offsetY = doubleToggle.placeAndGetBottom(spacing, offsetY, DeviceUtils.cellSize[0] - spacingX2, MainMenuView.rowHeight);
                doubleToggle.setVisibility(View.VISIBLE);
                rows++;
            } else {
                doubleToggle.setVisibility(View.GONE);
            }
            offsetY = labelsToggle.placeAndGetBottom(spacing, offsetY, DeviceUtils.cellSize[0] - spacingX2, MainMenuView.rowHeight);
            labelsToggle.setVisibility(View.VISIBLE);
            rows++;
            if (mode == 1) {
                // Its bottom is not used because nothing is placed below it.
                advancedToggle.placeAndGetBottom(spacing, offsetY, DeviceUtils.cellSize[0] - spacingX2, MainMenuView.rowHeight);
                advancedToggle.setVisibility(View.VISIBLE);
                rows++;
            } else {
                advancedToggle.setVisibility(View.GONE);
            }
            whiteKeysRow.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            keyCountValue.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
        } else {
            whiteKeysRow.setVisibility(View.GONE);
            decreaseButton.setVisibility(View.GONE);
            keyCountValue.setVisibility(View.GONE);
            increaseButton.setVisibility(View.GONE);
            doubleToggle.setVisibility(View.GONE);
            labelsToggle.setVisibility(View.GONE);
            advancedToggle.setVisibility(View.GONE);
        }
        // The height fits rows rows of rowHeight, with spacing above, between and below them. For
        // example, mode 0 counts 5 rows, giving 5 * rowHeight + 6 * spacing, and mode 1 counts 4.
        container.setFixedSize(DeviceUtils.cellSize[0], rows * rowHeight + spacing * (rows + 1));
    }
}

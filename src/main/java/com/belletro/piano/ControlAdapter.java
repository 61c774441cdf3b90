package com.belletro.piano;

final class ControlAdapter implements ValueListener {

    /**
     * Passes the value on unchanged as the practice speed in percent.
     */
    @Override
    public void onValueChanged(int speed) {
        PracticeMode.setSpeed(speed);
    }
}

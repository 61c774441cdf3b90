package com.belletro.piano;

final class ControlAdapter implements ValueListener {

    /**
     * Passes the value on unchanged as the practice zoom.
     */
    @Override
    public void onValueChanged(int zoom) {
        PracticeMode.setZoom(zoom);
    }
}

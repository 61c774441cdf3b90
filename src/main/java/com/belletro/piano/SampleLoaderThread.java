/*
 * Loads one block of samples in the background by passing the bounds index*22 and (index+1)*22 to
 * PlayThread's native loader. For example, index 1 gives 22 and 44.
 */
package com.belletro.piano;

final class SampleLoaderThread extends Thread {

    final int index;

    SampleLoaderThread(int index) {
        super();

        this.index = index;
    }

    @Override
    public void run() {
        PlayThread.ndkLoadSamples((byte) (index * 22), (byte) ((index + 1) * 22), PlayThread.sampleData);
    }

}

/*
 * Plays one piano sample per thread, streaming a slice of the shared 16-bit mono sample buffer
 * into its own 16 kHz AudioTrack. loadSamples reads the slice table from an asset, sizes
 * sampleData, gives native code the package path and the asset offset, and starts four loader
 * threads, so it must run before any voice is created. Live voices sit in a 10-slot ring, active,
 * with slotIds holding each slot's note id; a new voice takes the next slot in turn and releases
 * whatever held it.
 */
package com.belletro.piano;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

public class PlayThread extends Thread {
	final AudioTrack track;
	boolean finished, stopped;
	
	private byte sampleIndex;
	byte slot;
	long startTime;
	private float volume;
	
	static byte prevSlot;
	static int currentSlot; // note id
	
	static int[] sampleStart, sampleEnd;
	static byte[] sampleData;
	
	public static final int minBufferSize = AudioTrack.getMinBufferSize(16000,
		    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	public static final PlayThread[] active = new PlayThread[10];	
	public static final int[] slotIds = new int[10];
	/**
	 * Increases by one for each voice whose track initializes.
	 */
	public static int nextId = 0;
	public static byte nextSlot = 0;
	static byte activeCount = 0;
	/**
	 * Set by loadSamples to 20% and 50% of sample 0's length in bytes.
	 */
	static int attackSamples, releaseSamples;	
	
	/**
	 * Velocity 127 gives volume 1.0 and 64 gives about 0.5 on both channels.
	 */
	public PlayThread(byte sampleIndex, byte velocity) {
		finished = false;
		stopped = false;
		
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 
        	16000, AudioFormat.CHANNEL_OUT_MONO,
        	AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
        	AudioTrack.MODE_STREAM);
		
		// nextSlot wraps here, before use, so between voices it can read 10.
		if(nextSlot == 10) {
			nextSlot = 0;
		}
		
		// Releasing the previous voice sets its stopped flag, which ends its write loop after the
		// current chunk.
		if(active[nextSlot] != null) {
			active[nextSlot].release();
		}
		
		// If the track fails to initialize, it is released, no thread starts, no slot is taken,
		// and currentSlot and prevSlot become -1.
		if(track.getState() == AudioTrack.STATE_INITIALIZED) {			
			this.sampleIndex = sampleIndex;
			volume = velocity / 127f;
			track.setStereoVolume(volume, volume);
			track.play();
			start();
			slot = nextSlot;
			prevSlot = slot;
			active[slot] = this;
			// The new id is kept both for this slot and as the most recent note.
			currentSlot = slotIds[slot] = nextId;
			nextId++;
			nextSlot++;
			activeCount++;
		} else {
			track.release();
			currentSlot = prevSlot = -1;
		}
	}
	
	private static native void ndkInit(String packageName, long assetOffset);
	static native void ndkLoadSamples(byte startIndex, byte nextSampleIndex, 
			byte[] data);
	
	
	static {
		System.loadLibrary("mlib");
	}
	
    static final String[] sampleNames = {
    	"acoustic_grand_piano"
    };
	
	/**
	 * The asset starts with a sample count, then one length per sample; slices are laid end to
	 * end. Example: lengths 100 and 200 give starts 0 and 100, ends 100 and 300, and a 300-byte
	 * buffer.
	 */
	public static void loadSamples() {
		AssetFileDescriptor afd = null;
		
		try {
			InputStream is = DeviceUtils.assets.open(sampleNames[0] + ".mp3");
			int sampleCount = DeviceUtils.readInt(is);
			sampleStart = new int[sampleCount];
			sampleEnd = new int[sampleCount];
			int offset = 0, sampleLength;
			
			for(int i = 0; i < sampleCount; i++) {
				sampleLength = DeviceUtils.readInt(is);
				sampleStart[i] = offset;
				sampleEnd[i] = sampleStart[i] + sampleLength;
				offset += sampleLength;
			}
			
			is.close();

	        sampleData = new byte[offset];
	        afd = DeviceUtils.assets.openFd(sampleNames[0] + ".mp3");
	    } catch(IOException e) {

	    }
		
        // Native code receives the package file path and the asset's byte offset within it.
        ndkInit(DeviceUtils.activity.getPackageResourcePath(), afd.getStartOffset());
        try {
        	afd.close();
        } catch(IOException e) {
        	
        }
        final int LOAD_THREAD_COUNT = 4;
        
        // Each of the four loader threads is given its own index.
        for(int i = 0; i < LOAD_THREAD_COUNT; i++) {
        	new SampleLoaderThread(i).start();
        }
        
        // Example: a 10000-byte first sample gives 2000 attack and 5000 release samples.
        attackSamples = (int) ((sampleEnd[0] - sampleStart[0]) * .2f);
        releaseSamples = (int) ((sampleEnd[0] - sampleStart[0]) * .5f);
	}
	
	public static void stopAll() {
		for(byte i = 0; i < 10; i++) {
			if(active[i] != null) {
				active[i].fadeOut();
			}
		}
	}
	
	public void release() {
		active[slot] = null;
		stopped = true;
		track.release();
		activeCount--;
	}
	
	/**
	 * Acts only after the write loop has finished. For 300 frameTime units after startTime the
	 * volume drops by the square of elapsed / 300, so at 150 units 0.25 is subtracted; after that
	 * the voice is released.
	 */
	public void fadeOut() {
		if(finished) {
			if(startTime + 300f < MainActivity.frameTime) {
				release();
			} else {
				float val = (MainActivity.frameTime - startTime) / 300f;
				val *= val;
				track.setStereoVolume(volume - val, volume - val);
			}
		}
	}
	
	/**
	 * Writes in chunks of at most minBufferSize bytes, trimming the last to the slice end; in
	 * stream mode each write blocks until the track accepts the data.
	 */
	@Override
	public void run() {
		final int bufferSize = minBufferSize;
		int result;
		
		int sampleOffset = sampleStart[sampleIndex];
		
		try {
			while(stopped == false && sampleOffset < sampleEnd[sampleIndex]) {
				result = track.write(sampleData, sampleOffset, (sampleOffset + bufferSize) <= sampleEnd[sampleIndex] ? bufferSize :
					sampleEnd[sampleIndex] - sampleOffset);
				sampleOffset += result;
			}
			
			finished = true;
		} catch(Exception e) {
			
		}
	}
}

/*
 * Checks, on a NativeActivityExt built by Robolectric at 800 by 480 dp and mdpi, that each device
 * fact the native side asks for matches what Android's own APIs report in the same environment.
 * The facts are the audio sample rate and buffer size, the screen diagonal in inches, three
 * storage paths, and the keep-screen-on window flag.
 */
package com.belletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineShadow.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class DeviceFactsTest {

    @Test
    public void audioFallbacksScreenSizeDirsAndKeepScreenOn() {
        NativeActivityExt activity = EngineShadow.build();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // This property is absent here, so the sample rate comes from the fallback path that the
        // next lines check.
        assertEquals(null, audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        int nativeRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        // The expected value: the native output rate, or 44100 when that reports 0.
        int rate = nativeRate != 0 ? nativeRate : 44100;
        assertEquals(rate, activity.nGetNativeSampleRate());
        // Four bytes per frame, so a minimum buffer of 3528 bytes is 882 frames.
        assertEquals(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) / 4,
                activity.nGetNativeBufferSize()); // in frames of 2 channels x 2 bytes

        // At mdpi (160 dpi), 800 by 480 pixels is 5 by 3 inches, and hypot(5, 3) is about 5.83.
        assertEquals(Math.hypot(800 / 160.0, 480 / 160.0), activity.nScreenInches(), 0.01);

        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), activity.nGetExternalDir());
        assertEquals(activity.getFilesDir().getAbsolutePath(), activity.nGetInternalDir());
        assertEquals(activity.getCacheDir().getAbsolutePath(), activity.nGetCacheDir());

        // Enabling and then disabling checks that the flag is both set and cleared on the window's
        // attributes.
        activity.nKeepScreenOnEnable();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.nKeepScreenOnDisable();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

package kx.com.app.equalizer;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Stand-in for the device's visualizer, registered for every test and for LaunchApp through
 * robolectric.properties: Robolectric's own has no capture size range and a sampling rate of 0.
 * Data still arrives only through setSource and triggerDataCapture.
 */
@Implements(Visualizer.class)
public class ShadowDeviceVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected int getSamplingRate() {
        return 44100000;
    }
}

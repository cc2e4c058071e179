package kx.com.app.equalizer;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's equalizer, registered for every test and for LaunchApp through
 * robolectric.properties. Robolectric's own Equalizer reports a band range of [0, 0] and no
 * centre frequencies; this one has 5 bands of -1500..1500 mB at 60 Hz, 230 Hz, 910 Hz, 3.6 kHz
 * and 14 kHz, each at 0 until set. While {@link #occupied} is set, no equalizer can be created.
 */
@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {
    private static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};
    private final short[] levels = new short[CENTER_FREQS.length];
    /** Set by a test while another app holds the device's equalizer. */
    static boolean occupied;
    @RealObject
    private Equalizer real;

    @Implementation
    protected void __constructor__(int priority, int audioSession) {
        if (occupied)
            throw new RuntimeException("Cannot initialize effect engine");
        Shadow.invokeConstructor(Equalizer.class, real, ClassParameter.from(int.class, priority),
                ClassParameter.from(int.class, audioSession));
    }

    @Implementation
    protected short getNumberOfBands() {
        return (short) CENTER_FREQS.length;
    }

    @Implementation
    protected short[] getBandLevelRange() {
        return new short[]{-1500, 1500};
    }

    @Implementation
    protected int getCenterFreq(short band) {
        return CENTER_FREQS[band];
    }

    @Implementation
    protected short getBandLevel(short band) {
        return levels[band];
    }

    @Implementation
    protected void setBandLevel(short band, short level) {
        levels[band] = level;
    }
}

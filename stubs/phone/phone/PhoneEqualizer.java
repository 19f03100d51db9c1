// Stand-in for the phone's equalizer under Robolectric, whose own shadow has no presets and a
// level range of [0,0]: five bands around 60, 230, 910, 3600 and 14000 Hz, -1500..1500 mB, and
// the usual named presets, whose band levels usePreset applies.
package phone;

import android.media.audiofx.Equalizer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class PhoneEqualizer extends ShadowEqualizer {
    static final int[] EDGES = {30000, 120000, 460000, 1800000, 7000000, 20000000};
    static final int[] CENTERS = {60000, 230000, 910000, 3600000, 14000000};
    static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk",
            "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
    static final short[][] LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -200, 400, 400},
            {600, 0, 200, 400, 100}, {0, 0, 0, 0, 0}, {300, 0, 0, 200, -100},
            {400, 100, 900, 300, 0}, {500, 300, 0, 100, 300}, {400, 200, -200, 200, 500},
            {-100, 200, 500, 100, -200}, {500, 300, -100, 300, 500}};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
        ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder());
        int param = k.getInt(0);
        int arg = k.limit() >= 8 ? k.getInt(4) : 0;
        ByteBuffer v = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
        switch (param) {
            case Equalizer.PARAM_NUM_BANDS:
                v.putShort((short) CENTERS.length);
                break;
            case Equalizer.PARAM_LEVEL_RANGE:
                v.putShort((short) -1500).putShort((short) 1500);
                break;
            case Equalizer.PARAM_BAND_LEVEL:
            case Equalizer.PARAM_CURRENT_PRESET:
                v.putShort((short) 0);
                break;
            case Equalizer.PARAM_CENTER_FREQ:
                v.putInt(CENTERS[arg]);
                break;
            case Equalizer.PARAM_BAND_FREQ_RANGE:
                v.putInt(EDGES[arg] + (arg > 0 ? 1 : 0)).putInt(EDGES[arg + 1]);
                break;
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                v.putShort((short) PRESETS.length);
                break;
            case Equalizer.PARAM_GET_PRESET_NAME:
                // The caller reuses one buffer and reads up to the NUL byte.
                v.put(PRESETS[arg].getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
                break;
            default:
                return super.getDefaultParameter(key);
        }
        v.flip();
        return Optional.of(v);
    }

    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        // Setting a preset writes each of its five LEVELS rows into the band levels through the
        // shadow before the preset itself is stored, so later band-level reads give that preset's
        // values, as on a real equalizer; a preset index outside 0..9 throws
        // ArrayIndexOutOfBoundsException here.
        if (p.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
            short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
            for (int band = 0; band < CENTERS.length; band++) {
                byte[] key = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder())
                        .putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array();
                byte[] level = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder())
                        .putShort(LEVELS[preset][band]).array();
                super.native_setParameter(8, key, 2, level);
            }
        }
        return super.native_setParameter(psize, param, vsize, value);
    }
}

/*
 * Encodes a PPM file as a lossless JP2 file with jj2000's Encoder, starting from the encoder's own
 * defaults and failing the test if it exits with a nonzero code.
 */
package oracle.spatial.georaster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.util.ParameterList;

/** Test support: lossless JPEG 2000 files encoded with jj2000. */
public final class LosslessJpeg2000 {
    private LosslessJpeg2000() {
    }

    /** Encodes the PPM file as a lossless JP2 file. */
    public static void encode(File ppm, File jp2) {
        ParameterList defaults = new ParameterList();
        String[][] info = Encoder.getAllParameters();
        // Index 0 is read as the parameter name and index 3 as its default; going backwards means
        // an earlier entry for a repeated name is put last and wins.
        for (int i = info.length - 1; i >= 0; i--) {
            if (info[i][3] != null) {
                defaults.put(info[i][0], info[i][3]);
            }
        }
        ParameterList pl = new ParameterList(defaults);
        pl.put("i", ppm.getPath());
        pl.put("o", jp2.getPath());
        pl.put("lossless", "on");
        pl.put("file_format", "on");
        pl.put("verbose", "off");
        Encoder enc = new Encoder(pl);
        enc.run();
        assertEquals(0, enc.getExitCode());
    }
}

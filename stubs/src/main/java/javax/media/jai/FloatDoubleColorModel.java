/* Stand-in for the imaging API's FloatDoubleColorModel (the real library cannot be had): a
 * ComponentColorModel for float and double samples, which clamps samples to [0, 1] when it turns
 * them into colors (the JDK class fails on samples outside that range). */
package javax.media.jai;

import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;

public class FloatDoubleColorModel extends ComponentColorModel {

    public FloatDoubleColorModel(ColorSpace colorSpace, boolean hasAlpha,
            boolean isAlphaPremultiplied, int transparency, int transferType) {
        super(colorSpace, hasAlpha, isAlphaPremultiplied, transparency, transferType);
    }

    public int getRed(Object inData) {
        return super.getRed(clamp(inData));
    }

    public int getGreen(Object inData) {
        return super.getGreen(clamp(inData));
    }

    public int getBlue(Object inData) {
        return super.getBlue(clamp(inData));
    }

    public int getAlpha(Object inData) {
        return super.getAlpha(clamp(inData));
    }

    public int getRGB(Object inData) {
        return super.getRGB(clamp(inData));
    }

    private static Object clamp(Object inData) {
        if (inData instanceof float[]) {
            float[] in = (float[]) inData;
            float[] out = new float[in.length];
            for (int i = 0; i < in.length; i++) {
                out[i] = in[i] >= 1f ? 1f : (in[i] > 0f ? in[i] : 0f);
            }
            return out;
        }
        if (inData instanceof double[]) {
            double[] in = (double[]) inData;
            double[] out = new double[in.length];
            for (int i = 0; i < in.length; i++) {
                out[i] = in[i] >= 1d ? 1d : (in[i] > 0d ? in[i] : 0d);
            }
            return out;
        }
        return inData;
    }
}

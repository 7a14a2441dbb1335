/* Stand-in for the imaging API's DataBufferDouble (the real library cannot be had): a
 * single-bank DataBuffer over a double array. */
package javax.media.jai;

import java.awt.image.DataBuffer;

public class DataBufferDouble extends DataBuffer {

    private final double[] data;

    /** The array is kept, not copied. */
    public DataBufferDouble(double[] data, int size) {
        super(TYPE_DOUBLE, size);
        this.data = data;
    }

    public double[] getData() {
        return data;
    }

    public double[] getData(int bank) {
        return data;
    }

    public double[][] getBankData() {
        return new double[][] {data};
    }

    public int getElem(int bank, int i) {
        return (int) data[i + offsets[bank]];
    }

    public void setElem(int bank, int i, int val) {
        data[i + offsets[bank]] = val;
    }

    public float getElemFloat(int bank, int i) {
        return (float) data[i + offsets[bank]];
    }

    public void setElemFloat(int bank, int i, float val) {
        data[i + offsets[bank]] = val;
    }

    public double getElemDouble(int bank, int i) {
        return data[i + offsets[bank]];
    }

    public void setElemDouble(int bank, int i, double val) {
        data[i + offsets[bank]] = val;
    }
}

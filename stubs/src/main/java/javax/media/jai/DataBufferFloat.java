/* Stand-in for the imaging API's DataBufferFloat (the real library cannot be had): a single-bank
 * DataBuffer over a float array. */
package javax.media.jai;

import java.awt.image.DataBuffer;

public class DataBufferFloat extends DataBuffer {

    private final float[] data;

    /** The array is kept, not copied. */
    public DataBufferFloat(float[] data, int size) {
        super(TYPE_FLOAT, size);
        this.data = data;
    }

    public float[] getData() {
        return data;
    }

    public float[] getData(int bank) {
        return data;
    }

    public float[][] getBankData() {
        return new float[][] {data};
    }

    public int getElem(int bank, int i) {
        return (int) data[i + offsets[bank]];
    }

    public void setElem(int bank, int i, int val) {
        data[i + offsets[bank]] = val;
    }

    public float getElemFloat(int bank, int i) {
        return data[i + offsets[bank]];
    }

    public void setElemFloat(int bank, int i, float val) {
        data[i + offsets[bank]] = val;
    }

    public double getElemDouble(int bank, int i) {
        return data[i + offsets[bank]];
    }

    public void setElemDouble(int bank, int i, double val) {
        data[i + offsets[bank]] = (float) val;
    }
}

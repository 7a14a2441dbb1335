/* Stand-in for the imaging API's LookupTableJAI (the real library cannot be had): a byte lookup
 * table per band, indexed by the source sample value. */
package javax.media.jai;

public class LookupTableJAI {

    private final byte[][] data;

    /** data[band][sourceValue] is the output value; the arrays are kept, not copied. */
    public LookupTableJAI(byte[][] data) {
        this.data = data;
    }

    public byte[][] getByteData() {
        return data;
    }
}

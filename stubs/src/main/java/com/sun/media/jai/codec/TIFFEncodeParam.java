/* Stand-in for the imaging codec's TIFFEncodeParam (the real library cannot be had): the options
 * of the TIFF encoder. */
package com.sun.media.jai.codec;

public class TIFFEncodeParam {

    /** No compression (TIFF compression code 1). */
    public static final int COMPRESSION_NONE = 1;

    private int compression = COMPRESSION_NONE;

    public TIFFEncodeParam() {
    }

    public void setCompression(int compression) {
        this.compression = compression;
    }

    public int getCompression() {
        return compression;
    }
}

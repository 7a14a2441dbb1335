/* Stand-in for the imaging codec's SeekableStream (the real library cannot be had): an
 * InputStream that can move to any byte offset. */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream {

    /** Moves to the given byte offset from the start of the stream. */
    public abstract void seek(long pos) throws IOException;

    /** The current byte offset from the start of the stream. */
    public abstract long getFilePointer() throws IOException;
}

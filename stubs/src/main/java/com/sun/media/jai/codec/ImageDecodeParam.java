/* Stand-in for the imaging codec's ImageDecodeParam (the real library cannot be had): the marker
 * type of decoder parameters. */
package com.sun.media.jai.codec;

import java.io.Serializable;

public interface ImageDecodeParam extends Cloneable, Serializable {
}

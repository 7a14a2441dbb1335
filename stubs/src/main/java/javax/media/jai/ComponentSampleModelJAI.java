/* Stand-in for the imaging API's ComponentSampleModelJAI (the real library cannot be had): a
 * ComponentSampleModel, used for float and double data as well. */
package javax.media.jai;

import java.awt.image.ComponentSampleModel;

public class ComponentSampleModelJAI extends ComponentSampleModel {

    public ComponentSampleModelJAI(int dataType, int w, int h, int pixelStride, int scanlineStride,
            int[] bandOffsets) {
        super(dataType, w, h, pixelStride, scanlineStride, bandOffsets);
    }
}

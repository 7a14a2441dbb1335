/*
 * Implements a JAI image decoder that ignores the requested page and returns a BlobImage over the
 * stored stream; the parameters must be a BlobDecodeParam, or the cast throws ClassCastException.
 */
package oracle.spatial.georaster.compress.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

public class BlobImageDecoder extends ImageDecoderImpl { 
  public BlobImageDecoder (SeekableStream input, ImageDecodeParam param) 
  {
    super(input,param);
  }

  public RenderedImage decodeAsRenderedImage(int page) throws IOException {
    return new BlobImage(this.input,(BlobDecodeParam)this.param);
  }
}

/* Stand-in for the imaging API's JAI class (the real library cannot be had): the static entry
 * point that runs an operation by name, and the image-layout rendering hint. */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.Locale;

public final class JAI {

    /** Hint whose value is an ImageLayout. */
    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new LayoutKey();

    private static final JAI DEFAULT_INSTANCE = new JAI();

    private JAI() {
    }

    public static JAI getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static RenderedOp create(String opName, ParameterBlock args) {
        return create(opName, args, null);
    }

    /** One source and one parameter. */
    public static RenderedOp create(String opName, RenderedImage source, Object param) {
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(source);
        pb.add(param);
        return create(opName, pb, null);
    }

    /** Runs the named operation (the name is case-insensitive); hints may be null. */
    public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
        String name = opName.toLowerCase(Locale.ROOT);
        // TODO(Imaging, geometry and utility stand-ins)
        throw new IllegalArgumentException("Operation not supported yet: " + name);
    }

    private static final class LayoutKey extends RenderingHints.Key {
        LayoutKey() {
            super(1);
        }

        public boolean isCompatibleValue(Object value) {
            return value instanceof ImageLayout;
        }
    }
}

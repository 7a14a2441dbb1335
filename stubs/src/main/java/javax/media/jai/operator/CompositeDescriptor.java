/* Stand-in for the imaging API's CompositeDescriptor (the real library cannot be had): the
 * constant that asks the "composite" operation to append the alpha as the last band. */
package javax.media.jai.operator;

public class CompositeDescriptor {

    /** Destination alpha goes in the last band. */
    public static final String DESTINATION_ALPHA_LAST = "DESTINATION_ALPHA_LAST";
}

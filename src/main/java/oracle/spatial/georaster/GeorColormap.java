package oracle.spatial.georaster;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Colormap of a layer: entries kept in ascending order of cell value.
 */
public class GeorColormap {

    private GeorColormapEntry[] m_entries = new GeorColormapEntry[0];

    public GeorColormap() {
    }

    /**
     * Replaces the entries. Entry i is made from cellValues[i], red[i], green[i], blue[i] and
     * alpha[i] (alpha may be null as a whole, giving entries without alpha); the arrays have the
     * same length. The entries are stored sorted by ascending cell value.
     */
    public void setColormapEntries(double[] cellValues, int[] red, int[] green, int[] blue,
                                   Double[] alpha) {
        GeorColormapEntry[] entries = new GeorColormapEntry[cellValues.length];

        for (int i = 0; i < cellValues.length; i++) {
            entries[i] = new GeorColormapEntry(cellValues[i], red[i], green[i], blue[i],
                                               alpha == null ? null : alpha[i]);
        }
        Arrays.sort(entries, Comparator.comparingDouble(GeorColormapEntry::getCellValue));
        m_entries = entries;
    }

    /**
     * Returns the entries in ascending cell-value order; an empty array when there are none.
     */
    public GeorColormapEntry[] getColormapEntries() {
        return m_entries;
    }

    /**
     * Returns the entry at the 0-based index i of the sorted entries.
     */
    public GeorColormapEntry getColormapEntry(int i) {
        return m_entries[i];
    }
}

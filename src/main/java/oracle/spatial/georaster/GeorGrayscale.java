package oracle.spatial.georaster;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Grayscale table of a layer: entries kept in ascending order of cell value.
 */
public class GeorGrayscale {

    private GeorGrayscaleEntry[] m_entries = new GeorGrayscaleEntry[0];

    /**
     * Replaces the entries. Entry i is made from cellValues[i] and gray[i]; the arrays have the
     * same length. The entries are stored sorted by ascending cell value. Used by the metadata
     * parser (JGeoRasterMeta) to fill the table.
     */
    public void setGrayscaleEntries(double[] cellValues, int[] gray) {
        GeorGrayscaleEntry[] entries = new GeorGrayscaleEntry[cellValues.length];

        for (int i = 0; i < cellValues.length; i++) {
            entries[i] = new GeorGrayscaleEntry(cellValues[i], gray[i]);
        }
        Arrays.sort(entries, Comparator.comparingDouble(GeorGrayscaleEntry::getCellValue));
        m_entries = entries;
    }

    /**
     * Returns the entries in ascending cell-value order; an empty array when there are none.
     */
    public GeorGrayscaleEntry[] getGrayscale() {
        return m_entries;
    }
}

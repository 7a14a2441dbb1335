package oracle.spatial.georaster;

/**
 * One grayscale entry: a cell value and its gray value (0 to 255).
 */
public class GeorGrayscaleEntry {

    private double m_cellValue;
    private int m_gray;

    GeorGrayscaleEntry(double cellValue, int gray) {
        m_cellValue = cellValue;
        m_gray = gray;
    }

    public double getCellValue() {
        return m_cellValue;
    }

    public int getGray() {
        return m_gray;
    }
}

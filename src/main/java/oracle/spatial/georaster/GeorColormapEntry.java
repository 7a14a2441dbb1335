package oracle.spatial.georaster;

/**
 * One colormap entry: a cell value and its colour. Red, green and blue are 0 to 255; alpha is
 * on the same 0 to 255 scale and may be null (no alpha given).
 */
public class GeorColormapEntry {

    private double m_cellValue;
    private int m_red;
    private int m_green;
    private int m_blue;
    private Double m_alpha;

    GeorColormapEntry(double cellValue, int red, int green, int blue, Double alpha) {
        m_cellValue = cellValue;
        m_red = red;
        m_green = green;
        m_blue = blue;
        m_alpha = alpha;
    }

    public double getCellValue() {
        return m_cellValue;
    }

    public int getRed() {
        return m_red;
    }

    public int getGreen() {
        return m_green;
    }

    public int getBlue() {
        return m_blue;
    }

    public Double getAlpha() {
        return m_alpha;
    }
}

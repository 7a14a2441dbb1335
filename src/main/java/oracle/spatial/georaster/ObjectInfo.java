package oracle.spatial.georaster;

/**
 * Object information of the GeoRaster metadata: raster type, default red/green/blue display
 * layers (1-based band numbers, null when not set) and the blank flag and value.
 */
public class ObjectInfo {

    private Integer m_rasterType = null;
    private Long m_defaultRed = null;
    private Long m_defaultGreen = null;
    private Long m_defaultBlue = null;
    private boolean m_blank = false;
    private double m_blankCellValue = 0.0;

    public Integer getRasterType() {
        return m_rasterType;
    }

    public void setRasterType(Integer rasterType) {
        m_rasterType = rasterType;
    }

    public Long getDefaultRed() {
        return m_defaultRed;
    }

    public void setDefaultRed(Long red) {
        m_defaultRed = red;
    }

    public Long getDefaultGreen() {
        return m_defaultGreen;
    }

    public void setDefaultGreen(Long green) {
        m_defaultGreen = green;
    }

    public Long getDefaultBlue() {
        return m_defaultBlue;
    }

    public void setDefaultBlue(Long blue) {
        m_defaultBlue = blue;
    }

    /**
     * Whether every cell equals the blank cell value.
     */
    public boolean isBlank() {
        return m_blank;
    }

    public void setBlank(boolean blank) {
        m_blank = blank;
    }

    public double getBlankCellValue() {
        return m_blankCellValue;
    }

    public void setBlankCellValue(double value) {
        m_blankCellValue = value;
    }
}

package oracle.spatial.georaster;

import java.util.Vector;

/**
 * Functional fitting model of the georeference: four polynomials (row numerator and
 * denominator, column numerator and denominator). In each polynomial Vector, element 0 is an
 * Integer holding the number of variables, element 1 an Integer holding the polynomial order and
 * element 2 a double[] of the coefficients (for order 1 in X, Y: the terms 1, X, Y).
 */
public class GeorFunctionalFittingModel {

    private Vector<Object> m_rowNumerator;
    private Vector<Object> m_rowDenominator;
    private Vector<Object> m_colNumerator;
    private Vector<Object> m_colDenominator;

    public GeorFunctionalFittingModel(Vector<Object> rowNumerator, Vector<Object> rowDenominator,
                                      Vector<Object> colNumerator, Vector<Object> colDenominator) {
        m_rowNumerator = rowNumerator;
        m_rowDenominator = rowDenominator;
        m_colNumerator = colNumerator;
        m_colDenominator = colDenominator;
    }

    public Vector<Object> getRowNumerator() {
        return m_rowNumerator;
    }

    public Vector<Object> getRowDenominator() {
        return m_rowDenominator;
    }

    public Vector<Object> getColNumerator() {
        return m_colNumerator;
    }

    public Vector<Object> getColDenominator() {
        return m_colDenominator;
    }
}

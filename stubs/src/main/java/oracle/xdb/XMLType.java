/* Stand-in for the database's XMLType (the real driver cannot be had): an opaque value holding
   the text of an XML document. */
package oracle.xdb;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.OPAQUE;

public class XMLType extends OPAQUE {
    private XMLType(String text) {
        super("SYS.XMLTYPE", text);
    }

    /** The document of an XMLType, or of an OPAQUE whose value is the document text. */
    public static XMLType createXML(OPAQUE opaque) throws SQLException {
        if (opaque instanceof XMLType) {
            return new XMLType(((XMLType) opaque).getStringVal());
        }
        if (opaque != null && opaque.getValue() instanceof String) {
            return new XMLType((String) opaque.getValue());
        }
        throw new SQLException("Not an XML document");
    }

    public static XMLType createXML(Connection conn, String text) {
        return new XMLType(text);
    }

    public String getStringVal() {
        return (String) getValue();
    }

    public void close() {
    }

    @Override
    public String toString() {
        return getStringVal();
    }
}

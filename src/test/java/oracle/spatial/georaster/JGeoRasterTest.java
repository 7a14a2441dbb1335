/*
 * Checks that a GeoRaster object opens the same way from its raster data table and raster id as
 * from a STRUCT selected from its table, and that its metadata survives storing, reloading and
 * validation. Before each test a new connection is opened and JRasterTest.createTables builds the
 * tables; the connection is closed after each test. Metadata changes reach the database only
 * through storeToDB, loadFromDB re-reads what was stored, and a commit is needed before a second
 * connection can see it.
 */
package oracle.spatial.georaster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs L1 and L2: opening a GeoRaster and its metadata, through JGeoRaster. */
class JGeoRasterTest {
    /**
     * Opened fresh for each test and shared by its steps; the second connection in the metadata
     * test exists only to read committed data.
     */
    private Connection conn;

    @BeforeEach
    void setUp() throws Exception {
        conn = JRasterTest.connect();
        // Runs before every test, so each test starts from the tables this call builds.
        JRasterTest.createTables(conn);
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.close();
    }

    @Test
    void opensByRdtAndRidAndFromTheObject() throws Exception {
        // Stores the raster first, so that object 1 of T_RDT already has metadata when it is
        // opened.
        JRasterTest.storeRaster(conn);
        // The table name is given in lower case, yet the assertion below expects T_RDT, so the
        // name is matched and reported in upper case.
        JGeoRaster gr = new JGeoRaster(conn, "t_rdt", new NUMBER(1));
        assertEquals("SCOTT.T.GEOR T_RDT 1", gr.getSchemaName() + "." + gr.getGeoRasterTable() + "."
            + gr.getGeoRasterColumn() + " " + gr.getRasterDataTable() + " " + gr.getRasterID().intValue());
        assertEquals(21001, gr.getRasterType());
        assertEquals(12L, gr.getMetadataObject().getRasterInfo().getDimensionSize(1));

        ResultSet rs = conn.createStatement().executeQuery("select a.GEOR from T a where a.ID = 1");
        rs.next();
        // The object is built only from the selected STRUCT, with no table or id given, and must
        // report the same table, id, type and metadata XML as the object opened above.
        JGeoRaster fromStruct = new JGeoRaster((STRUCT) rs.getObject(1));
        assertEquals("T_RDT 1 21001", fromStruct.getRasterDataTable() + " " + fromStruct.getRasterID().intValue()
            + " " + fromStruct.getRasterType());
        assertEquals(gr.getMetadataObject().getXMLString(), fromStruct.getMetadataObject().getXMLString());
        assertNotNull(fromStruct.getRasterObject());
    }

    @Test
    void unknownRasterIdIsNotFound() {
        // No object of T_RDT has raster id 9, so the constructor throws instead of returning an
        // empty object, and the exact message is part of the contract.
        GeoRasterException e = assertThrows(GeoRasterException.class, () -> new JGeoRaster(conn, "T_RDT", new NUMBER(9)));
        assertEquals("Can not find a GeoRaster object with specified rdt and rid.", e.getMessage());
    }

    @Test
    void metadataIsStoredLoadedAndValidated() throws Exception {
        JGeoRaster gr = new JGeoRaster(conn, "T_RDT", new NUMBER(1));
        // Initialises the metadata in memory from the descriptor; nothing is written until
        // storeToDB.
        gr.getMetadataObject().init(21001, JRasterTest.DESCRIPTOR);
        String xml = gr.getMetadataObject().getXMLString();
        // Parsing the XML again must give back the same XML, so the metadata round-trips through
        // its text form unchanged.
        assertEquals(xml, new JGeoRasterMeta(xml, gr).getXMLString());
        // the object's raster type must be the metadata's
        gr.setRasterType(20001);
        assertThrows(GeoRasterException.class, gr::validate);

        gr.setSpatialExtent(new JGeometry(0, 0, 5, 11, 0));
        gr.storeToDB();
        // This change is only local and is not stored, so the loadFromDB that follows must drop it
        // and bring back NONE and the stored XML.
        gr.getMetadataObject().getRasterInfo().setPyramidType("DECREASE");
        gr.loadFromDB();
        assertEquals("NONE", gr.getMetadataObject().getRasterInfo().getPyramidType());
        assertEquals(xml, gr.getMetadataObject().getXMLString());
        assertArrayEquals(new double[] {0, 0, 5, 11}, gr.getSpatialExtent().getMBR());
        assertTrue(gr.validate());

        // A null extent must also be stored, and only after the commit can the second connection
        // read it back as null.
        gr.setSpatialExtent(null);
        gr.storeToDB();
        conn.commit();
        try (Connection other = JRasterTest.connect()) {
            assertNull(new JGeoRaster(other, "T_RDT", new NUMBER(1)).getSpatialExtent());
        }
    }

    @Test
    void storeToDBChangesOnlyTheObjectOfItsRdt() throws Exception {
        // raster id 1 is also the id of an object of another raster data table in the same column
        JGeoRaster gr = new JGeoRaster(conn, "T_RDT", new NUMBER(1));
        // The metadata is initialised and stored through T_RDT; the object of T_RDT2 with the same
        // id must still have raster type 0 and no cell depth afterwards.
        gr.getMetadataObject().init(21001, JRasterTest.DESCRIPTOR);
        gr.storeToDB();
        JGeoRaster other = new JGeoRaster(conn, "T_RDT2", new NUMBER(1));
        assertEquals(0, other.getRasterType());
        assertNull(other.getMetadataObject().getRasterInfo().getCellDepth());
    }
}

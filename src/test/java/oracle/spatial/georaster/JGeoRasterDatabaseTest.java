/*
 * Checks that JGeoRaster opens the three rows that StandInDatabase.runSetupScript creates, and
 * that its raster object writes blocks into SCOTT.IMAGES_RDT under ordinary transaction rules.
 * Each test rebuilds the database named DB and then connects, so blocks written by one test never
 * reach the next. The block helper reads blocks with plain SQL, so the checks do not go through
 * JRaster's own read path. Visibility is tested across a second connection, a rollback, a failing
 * PL/SQL block, and a separate JVM that runs main after a commit.
 */
package oracle.spatial.georaster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JGeoRaster and JRaster on rows made by the database stand-in's setup script (stubs/sql/setup.sql). */
class JGeoRasterDatabaseTest {
    /**
     * The same name goes to runSetupScript and connect here, and it is also the database that main
     * opens in the child JVM.
     */
    static final String DB = "JGeoRasterDatabaseTest";

    private Connection conn;

    @BeforeEach
    void setUp() throws Exception {
        // Re-running the setup script before every test restores rows 1 to 3 and removes blocks
        // stored by earlier tests, so the tests do not depend on their order.
        StandInDatabase.runSetupScript(DB);
        conn = StandInDatabase.connect(DB);
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.close();
    }

    @Test
    void opensTheRowsOfTheSetupScript() throws Exception {
        for (int rid = 1; rid <= 3; rid++) {
            // The table name is given in lower case here and in upper case elsewhere, yet the
            // getters return upper-case names, so the lookup does not depend on case.
            JGeoRaster gr = new JGeoRaster(conn, "images_rdt", new NUMBER(rid));
            assertEquals("SCOTT", gr.getSchemaName());
            assertEquals("IMAGES", gr.getGeoRasterTable());
            assertEquals("GEOR", gr.getGeoRasterColumn());
            assertEquals("IMAGES_RDT", gr.getRasterDataTable());
            assertEquals(rid, gr.getRasterID().intValue());
            assertEquals(0, gr.getRasterType());
            assertEquals(null, gr.getSpatialExtent());
        }
        // The commit and rollback checks in the other tests rely on connections from connect
        // having auto-commit off.
        assertFalse(conn.getAutoCommit());
    }

    @Test
    void unknownRasterIdIsNotFound() {
        GeoRasterException e = assertThrows(GeoRasterException.class,
            () -> new JGeoRaster(conn, "IMAGES_RDT", new NUMBER(4)));
        assertEquals("Can not find a GeoRaster object with specified rdt and rid.", e.getMessage());
        // Raster id 1 exists, so this failure shows that the lookup matches on the raster data
        // table as well as the id.
        e = assertThrows(GeoRasterException.class, () -> new JGeoRaster(conn, "OTHER_RDT", new NUMBER(1)));
        assertEquals("Can not find a GeoRaster object with specified rdt and rid.", e.getMessage());
    }

    /**
     * Reads the level-0 block at (row, col) of raster rid through the given connection, so the
     * same query can show what another session sees; returns null when no row matches, which marks
     * the block as absent rather than empty.
     */
    private static byte[] block(Connection c, int rid, int row, int col) throws Exception {
        PreparedStatement ps = c.prepareStatement("select rasterblock from SCOTT.IMAGES_RDT "
            + "where rasterid = ? and pyramidlevel = 0 and rowblocknumber = ? and columnblocknumber = ?");
        ((OraclePreparedStatement) ps).setNUMBER(1, new NUMBER(rid));
        ps.setInt(2, row);
        ps.setInt(3, col);
        ResultSet rs = ps.executeQuery();
        byte[] b = rs.next() ? ((BLOB) rs.getBlob(1)).getBytes() : null;
        ps.close();
        return b;
    }

    @Test
    void initRasterBlockGivesALocatorIntoTheRdtRow() throws Exception {
        JGeoRaster gr = new JGeoRaster(conn, "IMAGES_RDT", new NUMBER(2));
        // A 20000-byte repeating pattern makes any truncated or shifted write fail the byte
        // comparison.
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // The later checks find this block at row block 1, column block 2 and band block 0; its
        // MBR 256..511 by 512..767 is that block's cell range for 256-cell blocks (1×256 and
        // 2×256).
        BLOB blob = gr.getRasterObject().initRasterBlock(0, 0, 1, 2, new JGeometry(256, 512, 511, 767, 0));
        gr.getRasterObject().storeRasterBlock(data, blob);

        assertArrayEquals(data, block(conn, 2, 1, 2));
        PreparedStatement ps = conn.prepareStatement("select a.blockmbr, a.bandblocknumber from SCOTT.IMAGES_RDT a where a.rasterid = ?");
        ps.setInt(1, 2);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertArrayEquals(new double[] {256, 512, 511, 767}, JGeometry.load((oracle.sql.STRUCT) rs.getObject(1)).getMBR());
        assertEquals(0, rs.getInt(2));
        // Exactly one row for raster 2, so the setup stores no blocks for it.
        assertFalse(rs.next());

        // other sessions see the block only after the commit
        try (Connection other = StandInDatabase.connect(DB)) {
            // The insert is not committed yet, so the second session finds no row.
            assertEquals(null, block(other, 2, 1, 2));
            conn.commit();
            assertArrayEquals(data, block(other, 2, 1, 2));
        }

        // dropAllRasterBlocks deletes the raster's rows; rollback brings them back
        gr.getRasterObject().dropAllRasterBlocks();
        assertEquals(null, block(conn, 2, 1, 2));
        // The insert was committed above, so the rollback undoes only the delete.
        conn.rollback();
        assertArrayEquals(data, block(conn, 2, 1, 2));
    }

    @Test
    void aFailingBlockLeavesNoChange() throws Exception {
        JGeoRaster gr = new JGeoRaster(conn, "IMAGES_RDT", new NUMBER(1));
        // This store is left uncommitted, and the check at the end shows that it survives the
        // failed call.
        gr.getRasterObject().storeRasterBlock(new byte[] {1, 2}, gr.getRasterObject().initRasterBlock(0, 0, 0, 0,
            new JGeometry(0, 0, 9, 9, 0)));
        // the shape of the Loader's reset block, for a raster id that has no GeoRaster object
        java.sql.CallableStatement cs = conn.prepareCall("declare\ngeor SDO_GEORASTER;\nbegin \n"
            + "delete from SCOTT.IMAGES_RDT where rasterID=?;\n"
            + "select a.GEOR into geor from IMAGES a where a.GEOR.rasterID=? and a.GEOR.rasterDataTable=? for update;\n"
            + "end;");
        cs.setInt(1, 1);
        // Raster id 9 has no GeoRaster row, so the select into raises no data found after the
        // delete has already run.
        cs.setInt(2, 9);
        cs.setString(3, "IMAGES_RDT");
        java.sql.SQLException e = assertThrows(java.sql.SQLException.class, cs::execute);
        assertTrue(e.getMessage().startsWith("ORA-01403: no data found"), e.getMessage());
        // Raster 1's block is still there, so the error also undid the delete that ran earlier in
        // the same block.
        assertArrayEquals(new byte[] {1, 2}, block(conn, 1, 0, 0));
    }

    /** Run in a fresh JVM: opens raster 3 and prints its table and first block. */
    public static void main(String[] args) throws Exception {
        // This runs in another process and sees only committed data, so it can find raster 3's
        // block only because the test commits before starting it.
        try (Connection c = StandInDatabase.connect(DB)) {
            JGeoRaster gr = new JGeoRaster(c, "IMAGES_RDT", new NUMBER(3));
            System.out.println(gr.getGeoRasterTable() + " " + java.util.Arrays.toString(block(c, 3, 0, 0)));
        }
    }

    @Test
    void committedDataIsSeenByAFreshJvm() throws Exception {
        JGeoRaster gr = new JGeoRaster(conn, "IMAGES_RDT", new NUMBER(3));
        gr.getRasterObject().storeRasterBlock(new byte[] {5, 6, 7}, gr.getRasterObject().initRasterBlock(0, 0, 0, 0,
            new JGeometry(0, 0, 9, 9, 0)));
        conn.commit();

        List<String> cmd = new ArrayList<>();
        // Uses the same java binary and class path, and passes on standin.db.dir when it is set,
        // so the child opens the same database files.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        if (System.getProperty("standin.db.dir") != null) {
            cmd.add("-Dstandin.db.dir=" + System.getProperty("standin.db.dir"));
        }
        cmd.add(JGeoRasterDatabaseTest.class.getName());
        // Standard error is merged into the output, so a failure's stack trace shows up in the
        // assertion message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder b = new StringBuilder();
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                b.append(line).append('\n');
            }
            out = b.toString();
        }
        // The output has been read to its end before waitFor, so the child cannot block on a full
        // pipe.
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("IMAGES [5, 6, 7]"), out);
    }
}

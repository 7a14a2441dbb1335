/*
 * Drives the Loader's importer dialog against a database that the setup script rebuilds before
 * each test, and checks only what the database decides: whether a connection opens, whether table
 * names pass its checks, whether the target row exists, and whether the PL/SQL block reaches
 * sdo_geor.init. setUp wraps the registered sdo_geor.init so that each call appends its first two
 * arguments to inits and then delegates. tearDown restores the original function, so later tests
 * see it unwrapped. Each test fills a dialog through dialog(), clicks OK through ok(), and asserts
 * on the message shown and on the recorded calls.
 */
package oracle.spatial.georaster.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;

import oracle.spatial.georaster.Dialogs;
import oracle.spatial.georaster.StandInDatabase;
import oracle.sql.STRUCT;
import standin.db.DbFunction;
import standin.db.Functions;
import standin.db.Values;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * samples.Loader's import (ImporterDialog OK) against the rows of the setup script: what the
 * database decides (connection, name checks, existence check, the PL/SQL block that resets the
 * object). What follows the block needs the metadata and imaging parts.
 */
class LoaderDatabaseTest {
    /**
     * Used for the setup script, for the connections and for the dialog's database field, so all
     * three reach the same database.
     */
    static final String DB = "LoaderDatabaseTest";

    private final Tools tools = new Tools("GeoRaster Sample Tools");
    /**
     * Each entry is "RDT,rasterId" as sdo_geor.init received it; an empty list means the block
     * never got that far.
     */
    private final List<String> inits = new ArrayList<>();
    /**
     * The sdo_geor.init that was registered before the wrapper, kept so the wrapper can delegate
     * to it and tearDown can put it back.
     */
    private DbFunction init;

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        StandInDatabase.runSetupScript(DB);
        // record the calls of sdo_geor.init, the last statement but one of the Loader's block
        init = Functions.find("sdo_geor.init");
        // The wrapper records the call and then delegates, so the block still does the same work
        // apart from the recording.
        Functions.register("sdo_geor.init", (s, args) -> {
            inits.add(Values.str(args[0].get()) + "," + Values.str(args[1].get()));
            return init.call(s, args);
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        Functions.register("sdo_geor.init", init);
        Dialogs.disposeAllWindows();
    }

    /**
     * Writes a 64 x 48 grey PNG whose cells hold x + y (0 to 110, inside a byte), and fills every
     * field of a new importer dialog; the world file stays empty and only port, table and raster
     * id vary between tests.
     */
    private Loader.ImporterDialog dialog(String port, String table, String rid) throws Exception {
        File image = dir.resolve("image.png").toFile();
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                img.getRaster().setSample(x, y, 0, x + y);
            }
        }
        ImageIO.write(img, "png", image);
        Loader.ImporterDialog d = new Loader(tools).new ImporterDialog(tools);
        d.m_rfileName.setText(image.getPath());
        d.m_wfileName.setText("");
        d.m_hostName.setText("localhost");
        d.m_port.setText(port);
        d.m_DBName.setText(DB);
        d.m_userId.setText("scott");
        d.m_password.setText("tiger");
        d.m_imageTable.setText(table);
        d.m_columnName.setText("GEOR");
        d.m_rasterID.setText(rid);
        d.m_rdtName.setText("images_rdt");
        return d;
    }

    /**
     * Finds OK by its padded label and returns the text of the message dialog that the click
     * raises.
     */
    private static String ok(Loader.ImporterDialog d) throws Exception {
        JButton ok = Dialogs.button(d, "  OK   ");
        return Dialogs.messageOf(ok::doClick);
    }

    @Test
    void importGetsPastTheDatabaseChecksAndBlock() throws Exception {
        String message = ok(dialog("1521", "IMAGES", "1"));
        // the block ran up to sdo_geor.init with the upper-cased RDT and the raster id ...
        assertEquals(List.of("IMAGES_RDT,1"), inits);
        // ... and nothing after it was refused by the database
        assertFalse(message.contains("ORA-"), message);
        assertFalse(message.contains("Can't make a connection"), message);
        assertFalse(message.contains("No existing GeoRaster Object"), message);
        // Whether the load finishes depends on the later metadata and imaging steps, so the stored
        // object and its blocks are checked only when success was reported.
        if (message.startsWith("The GeoRaster object is loaded into DB successfully")) {
            try (Connection c = StandInDatabase.connect(DB)) {
                PreparedStatement ps = c.prepareStatement("select a.GEOR from IMAGES a where a.GEOR.rasterid = 1");
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals(21001, Values.num(((STRUCT) rs.getObject(1)).getOracleAttributes()[0]).intValue());
                rs = c.prepareStatement("select count(*) from IMAGES_RDT where rasterid = 1").executeQuery();
                rs.next();
                assertTrue(rs.getInt(1) > 0);
            }
        }
    }

    @Test
    void unknownRasterIdIsReportedThroughTheServiceNameConnection() throws Exception {
        // a port that is not a number makes the Loader connect with the SERVICE_NAME descriptor
        assertEquals("No existing GeoRaster Object with specified RDT name and RID", ok(dialog("port", "IMAGES", "7")));
        // The existence check refuses raster id 7 before the block starts, so init is never
        // called.
        assertEquals(List.of(), inits);
    }

    @Test
    void namesAreCheckedByTheDatabase() throws Exception {
        // A blank inside the table name fails the name check, and an unknown table fails when it
        // is queried; neither reaches the block, as the empty inits below confirms.
        assertTrue(ok(dialog("1521", "IMAGES a", "1")).contains("ORA-44004: invalid qualified SQL name"));
        assertTrue(ok(dialog("1521", "NO_SUCH_TABLE", "1")).contains("ORA-00942: table or view does not exist"));
        assertEquals(List.of(), inits);
    }
}

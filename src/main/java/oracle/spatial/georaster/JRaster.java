package oracle.spatial.georaster;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.imageio.stream.ImageInputStream;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * No method here commits or rolls back, so every insert, delete, update and row lock taken through
 * m_georaster's connection stays inside whatever transaction the caller has open on that
 * connection.
 */
public class JRaster
{

        /**
         * Supplies everything the SQL needs: the connection, schema, GeoRaster table and column
         * names, raster id, raster data table name, metadata and database version numbers. Every
         * method dereferences it, so it must be set before any call.
         */
        private JGeoRaster m_georaster = null;

  /**Internal Use*/
  protected JRaster(JGeoRaster georaster)
        {
                // Keeps the caller's JGeoRaster by reference, so later changes to its metadata or
                // connection are seen by the next call here.
                m_georaster = georaster;
        }

  /**
   * Records the pyramid level of the latest request from the byte-array reproject, BLOB reproject
   * and byte-array getRasterSubset row/column overloads; getRasterSubset's read loop compares
   * against it to detect a newer request.
   */
  protected int m_pyramidLevel = 0;
  /**
   * The latest requested window in absolute cell coordinates, meaning with the ULT coordinates
   * already added back; written together with m_pyramidLevel inside one synchronized block so that
   * a reader sees a consistent set.
   */
  protected long m_startRow, m_startColumn, m_endRow, m_endColumn;
  /**
   * Filled only by the two reproject row/column overloads, from the geometry the database returns
   * through the oArea out-bind; it stays null until one of them gets that far.
   */
  protected JGeometry m_outArea = null;


  /**
   * Returns the geometry from the most recent reproject call on this object, whichever thread made
   * it, or null if none has completed the database call yet.
   */
  public JGeometry getOutArea() {
    return m_outArea;
  }

  /** A SQL string literal of the value, or the unquoted null for a null value. */
  private static String quoteLiteral(String value) {
    // Doubles every single quote so the value cannot end the SQL literal early; for example a'b
    // becomes 'a''b'. A null input yields the bare keyword null, so the PL/SQL routine receives
    // NULL rather than the text "null".
    return value == null ? "null" : "'" + value.replace("'", "''") + "'";
  }



        /**
         * Gets a reprojected raster subset from the GeoRaster.
         * @param pyramidLevel Pyramid level.
         * @param outArea A geometry representing the area to be retrieved from the GeoRaster.
         * @param resampling Resampling method.
         * @param srsName The name of output Spatial Reference System. 
         * @param bandCount The number of bands.
         * @param cellDepth The cell depth defines the bit depth of the pixels found 
         * in the raster. Recognized values are 1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S,
         * 16BIT_U, 16BIT_S, 32BIT_U, 32BIT_S, 32BIT_REAL, 64BIT_REAL, 64BIT_COMPLEX, 128BIT_COMPLEX.
         * @param compression Type of compression.
         * @param interleaving Type of interleaving.
         * @param quality JPEG compression quality. Only used with JPEG-B or JPEG-F compression.
         * @param nodata Value to use as no data
         * @param window An array of at least 4 elements that receives the row and 
         * column range of the returned subset.
         * @param values Values passed as an additional number array; may be <code>null</code>.
         * @return A byte array with the values found in the GeoRaster. Returns <code>null</code> 
         * if there is no data for the the specified area.
   */
        public byte[] getReprojectedRasterSubset(
                        int pyramidLevel,
                        JGeometry outArea,
                        String resampling,
                        String srsName,
                        int bandCount,
                        String cellDepth,
                        String compression,
                        String interleaving,
                        int quality,
                        int nodata,
                        long[] window,
                        double[] values) {
                // Rejects a missing area and any geometry that is not two-dimensional before any
                // metadata or database access, so the caller gets null and no window is written.
                if (outArea == null || outArea.getDimensions() != 2)
                        return null;
                // Converts the area to cell space at the given pyramid level and takes its
                // bounding box; the code reads index 0 and 2 as the row range and index 1 and 3 as
                // the column range.
                double[] cellCoords =
                        m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(outArea, pyramidLevel).getMBR();
                // The cast truncates toward zero, so a cell coordinate of 12.9 becomes row 12 and
                // -0.5 becomes 0; fractional cells on the lower edge are therefore dropped rather
                // than rounded.
                long minX = (long)cellCoords[0];
                long minY = (long)cellCoords[1];
                long maxX = (long)cellCoords[2];
                long maxY = (long)cellCoords[3];
                // ULT coordinate 0 shifts rows and ULT coordinate 1 shifts columns; a null value
                // means no shift on that axis. Both ends of the range move by the same amount, so
                // its size is kept.
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
                        minX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                        maxX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                }
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
                        minY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                        maxY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                }

                // The row/column overload adds the same ULT values back, so the database receives
                // the truncated MBR. Example: MBR row 130.4 with ULT row 100 gives minX 30 here
                // and startRow 130 there.
                return getReprojectedRasterSubset(
                                                pyramidLevel,
                                                minX,
                                                minY,
                                                maxX,
                                                maxY,
                                                resampling,
                                                srsName,
                                                bandCount,
                                                cellDepth,
                                                compression,
                                                interleaving,
                                                quality,
                                                nodata,
                                                window,
                                                values);

        }

        /**
         * Works on ULT-relative cells: it adds the ULT offsets back, asks sdo_geor.reproject for
         * the window on databases of major version 11 or later, reads the returned temporary BLOB
         * fully into memory and frees it. It returns null on older databases, when the database
         * returns no BLOB, or when any step fails.
         */
        public byte[] getReprojectedRasterSubset(
                        int pyramidLevel,
                        long minX,
                        long minY,
                        long maxX,
                        long maxY,
                        String resampling,
                        String srsName,
                        int bandCount,
                        String cellDepth,
                        String compression,
                        String interleaving,
                        int quality,
                        int nodata,
                        long[] window,
                        double[] values) {
                // userULTX holds ULT coordinate 1 and is added to columns, while userULTY holds
                // ULT coordinate 0 and is added to rows; the X and Y names are swapped relative to
                // the min/max parameters, which name rows X.
                long userULTX = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
                        userULTX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);

                long userULTY = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
                        userULTY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);

                // Example: minX 30 and maxX 79 with ULT row 100 give rows 130 to 179; minY and
                // maxY feed the column range the same way through userULTX.
                long startRow = minX + userULTY;
                long endRow = maxX + userULTY;
                long startColumn = minY + userULTX;
                long endColumn = maxY + userULTX;

                InputStream stream = null;
                ByteArrayOutputStream buffer = null;
                byte[] data = null;
                CallableStatement stmt = null;
                BLOB blob = null;
                // Connection, table names and raster id are read once up front, so every
                // placeholder and literal in the SQL below describes the same raster.
                Connection con = m_georaster.getConnection();
                String schemaName = m_georaster.getSchemaName();
                String grTableName = m_georaster.getGeoRasterTable();
                String grColName = m_georaster.getGeoRasterColumn();
                NUMBER rid = m_georaster.getRasterID();
                String rdtTableName = m_georaster.getRasterDataTable();

                // Maps the cell depth name to bits per cell, matching case exactly; any name not
                // listed keeps the default of 1. cellDepth must not be null, because the call
                // happens before the try block and a NullPointerException would reach the caller.
                int bitDepth = 1;
                if (cellDepth.equals("1BIT"))
                        bitDepth = 1;
                else if (cellDepth.equals("2BIT"))
                        bitDepth = 2;
                else if (cellDepth.equals("4BIT"))
                        bitDepth = 4;
                else if (cellDepth.equals("8BIT_U"))
                        bitDepth = 8;
                else if (cellDepth.equals("8BIT_S"))
                        bitDepth = 8;
                else if (cellDepth.equals("16BIT_U"))
                        bitDepth = 16;
                else if (cellDepth.equals("16BIT_S"))
                        bitDepth = 16;
                else if (cellDepth.equals("32BIT_U"))
                        bitDepth = 32;
                else if (cellDepth.equals("32BIT_S"))
                        bitDepth = 32;
                else if (cellDepth.equals("32BIT_REAL"))
                        bitDepth = 32;
                else if (cellDepth.equals("64BIT_REAL"))
                        bitDepth = 64;
                else if (cellDepth.equals("64BIT_COMPLEX"))
                        bitDepth = 64;
                else if (cellDepth.equals("128BIT_COMPLEX"))
                        bitDepth = 128;

                // cellDepth is left out of the options when it equals the raster's own cell depth,
                // ignoring case, so the database only converts cells when a different depth was
                // asked for.
                String options = "";

                if (cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
                        options = "compression=" + compression + ",interleaving=" + interleaving;
                else
                        options = "compression=" + compression + ",cellDepth=" + cellDepth + ",interleaving="
                                        + interleaving;

                // The quality setting is appended only for JPEG-B or JPEG-F spelled exactly so;
                // with quality 75 the options end in ",quality=75". compression must not be null,
                // since this is also outside the try block.
                if (compression.equals("JPEG-B") || compression.equals("JPEG-F"))
                        options += ",quality=" + quality;

                // Quoted once here so that the options string reaches sdo_geor.reproject as a
                // single PL/SQL string argument.
                String quotedOptions = quoteLiteral(options);

                // Publishes this request as the latest one before the slow database work starts,
                // so a getRasterSubset read already in progress on another thread notices the
                // change and abandons its transfer.
                synchronized (this) {
                        m_pyramidLevel = pyramidLevel;
                        m_startRow = startRow;
                        m_startColumn = startColumn;
                        m_endRow = endRow;
                        m_endColumn = endColumn;
                }

                try {
                        // Only databases of major version 11 or later get the reproject call; for
                        // older ones the try body does nothing and the method ends up returning
                        // null.
                        if (m_georaster.m_dbMajorVersion >= 11) {
                                // The default passes an explicit NULL as the last argument. A
                                // non-null array is written with Java's double formatting, so {1,
                                // 2.5} becomes ",sdo_number_array(1.0,2.5)"; a non-null empty
                                // array fails on values[0] and the catch below turns that into a
                                // null result.
                                String numberArray = ",null";
                                if (values != null) {
                                        numberArray = ",sdo_number_array(" + values[0];
                                        for (int index = 1; index < values.length; index++)
                                                numberArray += "," + values[index];
                                        numberArray += ")";
                                }
                                // Placeholder order in the block is the binding order: raster id,
                                // data table name, then out-binds for the BLOB, the four oWin
                                // entries and the output geometry. oWin starts as the requested
                                // window, so it carries sensible values even if reproject leaves
                                // it unchanged. The temporary BLOB is created before the call and
                                // filled by reproject.
                                String sql =
                                        "declare\n" +
                                          "  gr sdo_georaster;\n" +
                                          "  lb blob;\n" +
                                          "  oArea sdo_geometry;\n" +
                                          "  oWin sdo_number_array;\n" +
                                          "begin\n" +
                                          "oWin:=sdo_number_array(" + startRow + "," + startColumn + "," + endRow + "," + endColumn + ");\n" +
                                          "dbms_lob.createtemporary(lb,true);\n" +
                                          "select a." + grColName + " into gr from " + schemaName + "." + grTableName + " a " +
                                          "where a." + grColName + ".rasterid = ? and " +
                                          "UPPER(a." + grColName + ".rasterdatatable) = ?;\n" +
                                          "sdo_geor.reproject(gr," + pyramidLevel + ", sdo_number_array(" + startRow + "," + startColumn + "," + endRow + "," + endColumn + ")," +
                                          quoteLiteral(srsName) + "," + quoteLiteral("resampling=" + resampling) + "," + quotedOptions + "," + nodata + ",lb,oArea,oWin" + numberArray + ");\n" +
                                          "?:=lb;\n" +
                                          "?:=oWin(1);\n" +
                                          "?:=oWin(2);\n" +
                                          "?:=oWin(3);\n" +
                                          "?:=oWin(4);\n" +
                                          "?:=oArea;\n" +
                                          "end;\n";

                                // The statement is assigned before any bind, so the finally block
                                // can close it even when binding or execution fails.
                                stmt = con.prepareCall(sql);

                                ((OracleCallableStatement) stmt).setNUMBER(1, rid);
                                // Bound as stored on the JGeoRaster, while the WHERE clause
                                // upper-cases the column value, so the row matches only when the
                                // name is given in upper case.
                                stmt.setString(2, rdtTableName);
                                // The out-binds must be registered in the same order as the ?:=
                                // assignments in the block: position 3 is the BLOB, 4 to 7 are
                                // oWin(1) to oWin(4), and 8 is the geometry.
                                stmt.registerOutParameter(3, Types.BLOB);
                                stmt.registerOutParameter(4, Types.NUMERIC);
                                stmt.registerOutParameter(5, Types.NUMERIC);
                                stmt.registerOutParameter(6, Types.NUMERIC);
                                stmt.registerOutParameter(7, Types.NUMERIC);
                                // The SQL type name makes the driver return the oArea object as a
                                // STRUCT, which JGeometry.load below can decode.
                                stmt.registerOutParameter(8, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

                                // SELECT INTO raises an error unless exactly one row matches the
                                // raster id and table name; the catch below reports it and the
                                // method returns null.
                                stmt.execute();
                                // This is the temporary LOB that the block created, not a stored
                                // raster block, so it is freed in the finally block once its bytes
                                // are copied.
                                blob = (BLOB) stmt.getBlob(3);
                                // The database's actual window, which can differ from the
                                // requested one, for example when it is cut to the raster extent;
                                // these values, not the request, size the result.
                                long winStartRow = stmt.getLong(4);
                                long winStartColumn = stmt.getLong(5);
                                long winEndRow = stmt.getLong(6);
                                long winEndColumn = stmt.getLong(7);
                                // Stored without the lock used for the window fields, so with
                                // concurrent callers getOutArea may return the geometry of
                                // whichever reproject finished last.
                                m_outArea = JGeometry.load((STRUCT) stmt.getObject(8));

                                // The window is filled only when the caller passes an array with
                                // at least four slots; a null or shorter array is left untouched
                                // and causes no error.
                                if (m_georaster.m_dbMajorVersion >= 11 && window != null && window.length >= 4) {
                                        window[0] = winStartRow;
                                        window[1] = winStartColumn;
                                        window[2] = winEndRow;
                                        window[3] = winEndColumn;
                                }

                                // A null BLOB means the database produced nothing for the area,
                                // and data stays null.
                                if (blob != null) {
                                        stream = blob.getBinaryStream();
                                        long size = ((winEndRow - winStartRow + 1) * (winEndColumn - winStartColumn + 1) * bandCount * bitDepth + 7) / 8;
                                        buffer = new ByteArrayOutputStream();
                                        // Reads in the LOB's chunk size, so each read matches the
                                        // storage unit of the LOB.
                                        int segment = blob.getChunkSize();
                                        byte[] buf = new byte[segment];
                                        int read, total;
                                        read = segment;
                                        total = 0;
                                        // Priming read with the chunk size lets the loop start; it
                                        // stops once read returns -1 at the end of the stream or
                                        // 0, and only positive counts are written.
                                        while (read > 0) {
                                                read = stream.read(buf, 0, segment);
                                                total += read;
                                                if (read > 0)
                                                        buffer.write(buf, 0, read);
                                        }
                                        // The returned array holds the whole BLOB content exactly
                                        // as delivered, compressed or interleaved as the options
                                        // asked.
                                        data = buffer.toByteArray();
                                }
                        }
                } catch (Exception exception) {
                        // Failures are printed and swallowed, so callers see only a null return
                        // and cannot tell a database error from an empty area.
                        exception.printStackTrace();

                } finally {
                        // Each clean-up step has its own try, so a null stream, BLOB or statement,
                        // left over from an early failure, throws a NullPointerException that is
                        // caught without skipping the later steps.
                        try {
                                stream.close();
                                buffer.close();
                        } catch (Exception streme) {
                                if (JGeoRaster.m_debug)
                                        streme.printStackTrace();
                        }
                        try {
                                // Frees the temporary LOB created in the PL/SQL block; its content
                                // is already copied into data, so nothing refers to it afterwards.
                                blob.freeTemporary();
                        } catch (Exception blobe) {
                                blobe.printStackTrace();
                        }
                        try {
                                // If closing the statement fails, the method returns null even
                                // when data was read successfully.
                                stmt.close();
                        } catch (Exception stmte) {
                                stmte.printStackTrace();
                                return null;
                        }
                }

                return data;

        }



  /**
   * Same geometry-to-cell conversion as getReprojectedRasterSubset, but it takes no band count and
   * hands back the result BLOB itself instead of its bytes.
   */
  public BLOB getReprojectedRasterSubsetBlob(
                        int pyramidLevel,
                        JGeometry outArea,
                        String resampling,
                        String srsName,
                        String cellDepth,
                        String compression,
                        String interleaving,
                        int quality,
                        int nodata,
                        long[] window,
                        double[] values) {
                // A null or non-2D area returns null at once, before the shared window fields are
                // touched.
                if (outArea == null || outArea.getDimensions() != 2)
                        return null;
                // Cell-space bounding box at the requested pyramid level; index 0 and 2 give rows,
                // 1 and 3 give columns.
                double[] cellCoords =
                        m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(outArea, pyramidLevel).getMBR();
                // Truncating casts, so 7.8 becomes 7; the same rule as every other geometry
                // overload, keeping their windows consistent.
                long minX = (long)cellCoords[0];
                long minY = (long)cellCoords[1];
                long maxX = (long)cellCoords[2];
                long maxY = (long)cellCoords[3];
                // Subtracting the ULT offsets here and adding them back in the row/column overload
                // leaves the database window equal to the truncated MBR.
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
                        minX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                        maxX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                }
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
                        minY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                        maxY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                }

                // Delegates to the BLOB-returning row/column overload with the ULT-relative
                // bounds.
                return getReprojectedRasterSubsetBlob(
                                                pyramidLevel,
                                                minX,
                                                minY,
                                                maxX,
                                                maxY,
                                                resampling,
                                                srsName,
                                                cellDepth,
                                                compression,
                                                interleaving,
                                                quality,
                                                nodata,
                                                window,
                                                values);

        }

  /**
   * Builds and runs the same reproject block as the byte-array variant but returns the temporary
   * result BLOB without reading it. The caller receives a live temporary LOB and owns it; the
   * method returns null on databases older than major version 11 or on any failure.
   */
  public BLOB getReprojectedRasterSubsetBlob(
                        int pyramidLevel,
                        long minX,
                        long minY,
                        long maxX,
                        long maxY,
                        String resampling,
                        String srsName,
                        String cellDepth,
                        String compression,
                        String interleaving,
                        int quality,
                        int nodata,
                        long[] window,
                        double[] values) {
                // Column offset from ULT coordinate 1 and row offset from ULT coordinate 0, with 0
                // when the metadata holds no value.
                long userULTX = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
                        userULTX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);

                long userULTY = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
                        userULTY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);

                // Back to absolute cells: rows gain the ULT row offset and columns the ULT column
                // offset.
                long startRow = minX + userULTY;
                long endRow = maxX + userULTY;
                long startColumn = minY + userULTX;
                long endColumn = maxY + userULTX;

                InputStream stream = null;
                ByteArrayOutputStream buffer = null;
                BLOB data = null;
                CallableStatement stmt = null;
                BLOB blob = null;
                Connection con = m_georaster.getConnection();
                String schemaName = m_georaster.getSchemaName();
                String grTableName = m_georaster.getGeoRasterTable();
                String grColName = m_georaster.getGeoRasterColumn();
                NUMBER rid = m_georaster.getRasterID();
                String rdtTableName = m_georaster.getRasterDataTable();

                int bitDepth = 1;
                if (cellDepth.equals("1BIT"))
                        bitDepth = 1;
                else if (cellDepth.equals("2BIT"))
                        bitDepth = 2;
                else if (cellDepth.equals("4BIT"))
                        bitDepth = 4;
                else if (cellDepth.equals("8BIT_U"))
                        bitDepth = 8;
                else if (cellDepth.equals("8BIT_S"))
                        bitDepth = 8;
                else if (cellDepth.equals("16BIT_U"))
                        bitDepth = 16;
                else if (cellDepth.equals("16BIT_S"))
                        bitDepth = 16;
                else if (cellDepth.equals("32BIT_U"))
                        bitDepth = 32;
                else if (cellDepth.equals("32BIT_S"))
                        bitDepth = 32;
                else if (cellDepth.equals("32BIT_REAL"))
                        bitDepth = 32;
                else if (cellDepth.equals("64BIT_REAL"))
                        bitDepth = 64;
                else if (cellDepth.equals("64BIT_COMPLEX"))
                        bitDepth = 64;
                else if (cellDepth.equals("128BIT_COMPLEX"))
                        bitDepth = 128;

                // As in the byte-array variant, cellDepth appears in the options only when it
                // differs, ignoring case, from the raster's stored cell depth.
                String options = "";

                if (cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
                        options = "compression=" + compression + ",interleaving=" + interleaving;
                else
                        options = "compression=" + compression + ",cellDepth=" + cellDepth + ",interleaving="
                                        + interleaving;

                // cellDepth and compression must be non-null; both are dereferenced before the try
                // block, so a null one throws to the caller.
                if (compression.equals("JPEG-B") || compression.equals("JPEG-F"))
                        options += ",quality=" + quality;

                String quotedOptions = quoteLiteral(options);

                // Records this request as the latest, so a concurrent getRasterSubset read of
                // another window stops at its next chunk.
                synchronized (this) {
                        m_pyramidLevel = pyramidLevel;
                        m_startRow = startRow;
                        m_startColumn = startColumn;
                        m_endRow = endRow;
                        m_endColumn = endColumn;
                }

                try {
                        // Older databases skip the call entirely and the method returns null.
                        if (m_georaster.m_dbMajorVersion >= 11) {
                                // ",null" supplies an explicit NULL argument; a non-empty array
                                // becomes a literal sdo_number_array of its values in Java double
                                // notation.
                                String numberArray = ",null";
                                if (values != null) {
                                        numberArray = ",sdo_number_array(" + values[0];
                                        for (int index = 1; index < values.length; index++)
                                                numberArray += "," + values[index];
                                        numberArray += ")";
                                }
                                // Same PL/SQL as the byte-array reproject: oWin is seeded with the
                                // request, the temporary BLOB is created before the call, and
                                // results come back through five scalar out-binds and one geometry
                                // out-bind, in that order after the two inputs.
                                String sql =
                                        "declare\n" +
                                          "  gr sdo_georaster;\n" +
                                          "  lb blob;\n" +
                                          "  oArea sdo_geometry;\n" +
                                          "  oWin sdo_number_array;\n" +
                                          "begin\n" +
                                          "oWin:=sdo_number_array(" + startRow + "," +
                                          startColumn + "," +
                                          endRow + "," +
                                          endColumn + ");\n" +
                                          "dbms_lob.createtemporary(lb,true);\n" +
                                          "select a." + grColName + " into gr from " + schemaName + "." + grTableName + " a " +
                                          "where a." + grColName + ".rasterid = ? and " +
                                          "UPPER(a." + grColName + ".rasterdatatable) = ?;\n" +
                                          "sdo_geor.reproject(gr," + pyramidLevel + ", sdo_number_array(" +
                                          startRow + "," + startColumn + "," +
                                          endRow + "," + endColumn + ")," +
                                          quoteLiteral(srsName) + "," + quoteLiteral("resampling=" + resampling) + "," +
                                          quotedOptions + "," + nodata + ",lb,oArea,oWin" + numberArray + ");\n" +
                                          "?:=lb;\n" +
                                          "?:=oWin(1);\n" +
                                          "?:=oWin(2);\n" +
                                          "?:=oWin(3);\n" +
                                          "?:=oWin(4);\n" +
                                          "?:=oArea;\n" +
                                          "end;\n";

                                // Assigned to stmt first so the finally block can close it if a
                                // later bind or execute throws.
                                stmt = con.prepareCall(sql);

                                ((OracleCallableStatement) stmt).setNUMBER(1, rid);
                                stmt.setString(2, rdtTableName);
                                // Out-bind positions 3 to 8 follow the order of the ?:= lines in
                                // the block; changing one requires changing the other.
                                stmt.registerOutParameter(3, Types.BLOB);
                                stmt.registerOutParameter(4, Types.NUMERIC);
                                stmt.registerOutParameter(5, Types.NUMERIC);
                                stmt.registerOutParameter(6, Types.NUMERIC);
                                stmt.registerOutParameter(7, Types.NUMERIC);
                                stmt.registerOutParameter(8, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

                                // Fails unless exactly one GeoRaster row matches; the catch then
                                // leaves data null.
                                stmt.execute();
                                blob = (BLOB) stmt.getBlob(3);
                                long winStartRow = stmt.getLong(4);
                                long winStartColumn = stmt.getLong(5);
                                long winEndRow = stmt.getLong(6);
                                long winEndColumn = stmt.getLong(7);
                                // Updates the shared output geometry that getOutArea returns.
                                m_outArea = JGeometry.load((STRUCT) stmt.getObject(8));

                                // Copies the database's window only into a caller array with at
                                // least four slots.
                                if (m_georaster.m_dbMajorVersion >= 11 && window != null && window.length >= 4) {
                                        window[0] = winStartRow;
                                        window[1] = winStartColumn;
                                        window[2] = winEndRow;
                                        window[3] = winEndColumn;
                                }

                                // Handing the locator out is what makes the finally block keep the
                                // temporary LOB alive instead of freeing it.
                                if (blob != null) {
                                        data = blob;
                                }
                        }
                } catch (Exception exception) {
                        // Errors are printed and swallowed; the caller gets null.
                        exception.printStackTrace();

                } finally {
                        try {
                                stream.close();
                                buffer.close();
                        } catch (Exception streme) {
                                if (JGeoRaster.m_debug)
                                        streme.printStackTrace();
                        }
                        // Once the BLOB is returned the caller owns the temporary LOB and must
                        // free it; it is freed here only when nothing is returned.
                        try {
                                // the returned temporary BLOB must stay valid for the caller
                                if (data == null)
                                        blob.freeTemporary();
                        } catch (Exception blobe) {
                                blobe.printStackTrace();
                        }
                        try {
                                // A failing close returns null in place of the BLOB.
                                stmt.close();
                        } catch (Exception stmte) {
                                stmte.printStackTrace();
                                return null;
                        }
                }

                return data;

        }

        /**
         * Converts the area to ULT-relative cell bounds as the other geometry overloads do and
         * forwards them to the BLOB-returning getRasterSubsetBlob.
         */
        public BLOB getRasterSubsetBlob(
                        int pyramidLevel,
                        JGeometry outArea,
                        String resampling,
                        String cellDepth,
                        String compression,
                        String interleaving,
                        int quality,
                        long[] window,
                        double[] values) {
                // No database work and no window output for a null or non-2D area.
                if (outArea == null || outArea.getDimensions() != 2)
                        return null;
                // Cell-space MBR of the area at the pyramid level; [0],[2] are the row bounds and
                // [1],[3] the column bounds.
                double[] cellCoords =
                        m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(outArea, pyramidLevel).getMBR();
                long minX = (long)cellCoords[0];
                long minY = (long)cellCoords[1];
                long maxX = (long)cellCoords[2];
                long maxY = (long)cellCoords[3];
                // ULT coordinate 0 shifts the row bounds and ULT coordinate 1 the column bounds.
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
                        minX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                        maxX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                }
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
                        minY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                        maxY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                }

                // The row/column overload re-adds the offsets, so the database sees the MBR's own
                // cells.
                return getRasterSubsetBlob(
                                                pyramidLevel,
                                                minX,
                                                minY,
                                                maxX,
                                                maxY,
                                                resampling,
                                                cellDepth,
                                                compression,
                                                interleaving,
                                                quality,
                                                window,
                                                values);

        }

        /**
         * Fetches a raster subset as a temporary BLOB and returns it unread. Unlike
         * getRasterSubset it never writes the shared window fields, so it cannot cancel, or be
         * cancelled by, another request. It supports both database generations, writing the window
         * from the database on major version 11 or later and from a clamped request otherwise.
         */
        public BLOB getRasterSubsetBlob(
                        int pyramidLevel,
                        long minX,
                        long minY,
                        long maxX,
                        long maxY,
                        String resampling,
                        String cellDepth,
                        String compression,
                        String interleaving,
                        int quality,
                        long[] window,
                        double[] values) {
                // ULT coordinate 1 offsets columns and ULT coordinate 0 offsets rows; missing
                // values count as 0.
                long userULTX = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
                        userULTX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);

                long userULTY = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
                        userULTY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);

                // Absolute window sent to the database; example: rows 0 to 99 with ULT row 500
                // become 500 to 599.
                long startRow = minX + userULTY;
                long endRow = maxX + userULTY;
                long startColumn = minY + userULTX;
                long endColumn = maxY + userULTX;

                CallableStatement stmt = null;
                BLOB blob = null;
                Connection con = m_georaster.getConnection();
                String schemaName = m_georaster.getSchemaName();
                String grTableName = m_georaster.getGeoRasterTable();
                String grColName = m_georaster.getGeoRasterColumn();
                NUMBER rid = m_georaster.getRasterID();
                String rdtTableName = m_georaster.getRasterDataTable();

                // Always passes cellDepth, even when it matches the raster's own depth, unlike the
                // byte-array getRasterSubset.
                String options = "compression=" + compression + ",cellDepth=" + cellDepth + ",interleaving=" + interleaving;

                // quality is added only for the two JPEG compression names, compared with exact
                // case.
                if (compression.equals("JPEG-B") || compression.equals("JPEG-F"))
                        options += ",quality=" + quality;

                String quotedOptions = quoteLiteral(options);

                // The SQL text and the out-bind registrations are both chosen by the same version
                // test and must stay in step; the older block has three placeholders, the newer
                // one seven.
                try {
                        String sql = "";
                        if (m_georaster.m_dbMajorVersion >= 11) {
                                // An empty string omits the trailing argument altogether, where
                                // the other subset methods pass ",null".
                                String numberArray = "";
                                if (values != null) {
                                        numberArray = ",sdo_number_array(" + values[0];
                                        for (int index = 1; index < values.length; index++)
                                                numberArray += "," + values[index];
                                        numberArray += ")";
                                }
                                // Newer block: the call receives the window, the resampling
                                // string, the temporary BLOB, oWin and the options, then returns
                                // the BLOB and the four oWin values through out-binds 3 to 7.
                                sql =
                                                "declare\n" +
                                                "  gr sdo_georaster;\n" +
                                                "  lb blob;\n" +
                                                "  oWin sdo_number_array;\n" +
                                                "begin\n" +
                                                "oWin:=sdo_number_array(" + startRow + "," +
                                                startColumn + "," +
                                                endRow + "," +
                                                endColumn + ");\n" +
                                                "dbms_lob.createtemporary(lb,true);\n" +
                                                "select a." + grColName + " into gr from " + schemaName + "." + grTableName + " a " +
                                                "where a." + grColName + ".rasterid = ? and " +
                                                "UPPER(a." + grColName + ".rasterdatatable) = ?;\n" +
                                                "sdo_geor.getRasterSubset(gr," + pyramidLevel + ", sdo_number_array(" +
                                                startRow + "," + startColumn + "," + endRow + "," + endColumn + ")," +
                                                quoteLiteral(resampling) + ",lb,oWin," + quotedOptions + numberArray + ");\n" +
                                                "?:=lb;\n" +
                                                "?:=oWin(1);\n" +
                                                "?:=oWin(2);\n" +
                                                "?:=oWin(3);\n" +
                                                "?:=oWin(4);\n" +
                                                "end;\n";
                        } else {
                                // Older block: no oWin and no extra values, so the call returns
                                // only the BLOB and the window must be worked out in Java
                                // afterwards.
                                sql =
                                                "declare\n" +
                                                "gr sdo_georaster;\n" +
                                                "lb blob;\n" +
                                                "begin\n" +
                                                "dbms_lob.createtemporary(lb,true);\n" +
                                                "select a." + grColName + " into gr from " + schemaName + "." + grTableName + " a " +
                                                "where a." + grColName + ".rasterid = ? and " +
                                                "UPPER(a." + grColName + ".rasterdatatable) = ?;\n" +
                                                "sdo_geor.getRasterSubset(gr," + pyramidLevel + ", sdo_number_array(" +
                                                startRow + "," + startColumn + "," + endRow + "," + endColumn + ")," +
                                                quoteLiteral(resampling) + ", lb," + quotedOptions + ");\n" +
                                                "?:=lb;\n" +
                                                "end;\n";
                        }

                        // Assigned before binding so the finally block can close it on any later
                        // failure.
                        stmt = con.prepareCall(sql);

                        ((OracleCallableStatement) stmt).setNUMBER(1, rid);
                        stmt.setString(2, rdtTableName);
                        stmt.registerOutParameter(3, Types.BLOB);
                        // The four NUMERIC out-binds exist only in the newer block; registering
                        // them for the older block would refer to placeholders it does not have.
                        if (m_georaster.m_dbMajorVersion >= 11) {
                                stmt.registerOutParameter(4, Types.NUMERIC);
                                stmt.registerOutParameter(5, Types.NUMERIC);
                                stmt.registerOutParameter(6, Types.NUMERIC);
                                stmt.registerOutParameter(7, Types.NUMERIC);
                        }

                        stmt.execute();
                        // The result BLOB is a temporary LOB from the block; it is returned
                        // without being freed.
                        blob = (BLOB) stmt.getBlob(3);
                        // The database window is used when the database is version 11 or later and
                        // the caller's array has four or more slots.
                        if (m_georaster.m_dbMajorVersion >= 11 && window != null && window.length >= 4) {
                                window[0] = stmt.getLong(4);
                                window[1] = stmt.getLong(5);
                                window[2] = stmt.getLong(6);
                                window[3] = stmt.getLong(7);
                        } else if (window != null) {	// requested window clamped to the raster extent at the pyramid level
                                // Subtracting the offsets makes the window relative to the
                                // raster's first cell again, the frame in which the clamp bounds
                                // below are expressed.
                                long clampedStartRow = startRow - userULTY;
                                long clampedEndRow = endRow - userULTY;
                                long clampedStartColumn = startColumn - userULTX;
                                long clampedEndColumn = endColumn - userULTX;

                                // A missing dimension size counts as 0, which makes the upper
                                // clamp -1 and pulls the end row below any start.
                                long rasterHeight = 0;
                                if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.ROW_DIMENSION) != null)
                                        rasterHeight = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.ROW_DIMENSION);

                                long rasterWidth = 0;
                                if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.COLUMN_DIMENSION) != null)
                                        rasterWidth = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.COLUMN_DIMENSION);

                                // Each pyramid level halves both dimensions, so the divisor is 2
                                // to the level: 1 at level 0, 8 at level 3.
                                int factor = (int) Math.pow(2, pyramidLevel);

                                // Example: a 1000-row raster at level 2 has 1000 / 4 = 250 rows,
                                // so rows are kept within 0 to 249; a request for rows -10 to 300
                                // is reported as 0 to 249.
                                if (clampedStartRow < 0)
                                        clampedStartRow = 0;
                                if (clampedEndRow > rasterHeight / factor - 1)
                                        clampedEndRow = rasterHeight / factor - 1;
                                if (clampedStartColumn < 0)
                                        clampedStartColumn = 0;
                                // The same clamp for columns, using integer division of the width
                                // by the pyramid factor.
                                if (clampedEndColumn > rasterWidth / factor - 1)
                                        clampedEndColumn = rasterWidth / factor - 1;

                                // The clamped window is written back in the same order as the
                                // database window: start row, start column, end row, end column.
                                window[0] = clampedStartRow;
                                window[1] = clampedStartColumn;
                                window[2] = clampedEndRow;
                                window[3] = clampedEndColumn;
                        }

                } catch (Exception exception) {
                        // Any failure discards the BLOB and returns null after printing the
                        // exception.
                        exception.printStackTrace();
                        blob = null;

                } finally {
                        try {
                                // Close errors, including the NullPointerException when preparing
                                // the statement failed, are ignored here and do not change the
                                // result.
                                stmt.close();
                        } catch (Exception stmte) {
                        }
                }

                // The caller owns the returned temporary LOB.
                return blob;

        }

        /**
         * Gets a georeferenced RDT subset from the GeoRaster.
         * @param pyramidLevel Pyramid level.
         * @param outArea A geometry representing the area to be retrieved from the GeoRaster.
         * @param resampling The bands to return, 0-based ("0,2", "0-2"); null for all.
         * @param bandCount The number of bands.
         * @param cellDepth The cell depth defines the bit depth of the pixels found 
         * in the raster. Recognized values are 1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S,
         * 16BIT_U, 16BIT_S, 32BIT_U, 32BIT_S, 32BIT_REAL, 64BIT_REAL, 64BIT_COMPLEX, 128BIT_COMPLEX.
         * @param compression Type of compression.
         * @param interleaving Type of interleaving.
         * @param quality JPEG compression quality. Only used with JPEG-B or JPEG-F compression.
         * @param window An array of at least 4 elements that receives the row and 
         * column range of the returned subset.
         * @param values Values passed as an additional number array; may be <code>null</code>.
         * @return A byte array with the values found in the GeoRaster. Returns <code>null</code> 
         * if there is no data for the the specified area.
   */
        public byte[] getRasterSubset(
                        int pyramidLevel,
                        JGeometry outArea,
                        String resampling,
                        int bandCount,
                        String cellDepth,
                        String compression,
                        String interleaving,
                        int quality,
                        long[] window,
                        double[] values) {
                // A null or non-2D area yields null without touching the shared window fields, so
                // it does not cancel a read in progress.
                if (outArea == null || outArea.getDimensions() != 2)
                        return null;
                // The bounding box of the area in cells at the pyramid level; row bounds are at 0
                // and 2, column bounds at 1 and 3.
                double[] cellCoords =
                        m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(outArea, pyramidLevel).getMBR();
                long minX = (long)cellCoords[0];
                long minY = (long)cellCoords[1];
                long maxX = (long)cellCoords[2];
                long maxY = (long)cellCoords[3];
                // Converts to ULT-relative bounds; the row/column overload adds the same values
                // back.
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
                        minX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                        maxX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                }
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
                        minY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                        maxY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                }

                // Passes the band count and cell depth through so the row/column overload can size
                // its read.
                return getRasterSubset(
                                                pyramidLevel,
                                                minX,
                                                minY,
                                                maxX,
                                                maxY,
                                                resampling,
                                                bandCount,
                                                cellDepth,
                                                compression,
                                                interleaving,
                                                quality,
                                                window,
                                                values);

        }

        /**
         * Gets a georeferenced RDT subset from the GeoRaster.
         * @param pyramidLevel Pyramid level.
         * @param minX Top left row.
         * @param minY Top left column.
         * @param maxX Bottom right row.
         * @param maxY Bottom right column.
         * @param resampling The bands to return, 0-based ("0,2", "0-2"); null for all.
         * @param bandCount The number of bands.
         * @param cellDepth The cell depth defines the bit depth of the pixels found 
         * in the raster. Recognized values are 1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S,
         * 16BIT_U, 16BIT_S, 32BIT_U, 32BIT_S, 32BIT_REAL, 64BIT_REAL, 64BIT_COMPLEX, 128BIT_COMPLEX.
         * @param compression Type of compression.
         * @param interleaving Type of interleaving.
         * @param quality JPEG compression quality. Only used with JPEG-B or JPEG-F compression.
         * @param window An array of at least 4 elements that receives the row and 
         * column range of the returned subset.
         * @param values Values passed as an additional number array; may be <code>null</code>.
         * @return A byte array with the values found in the GeoRaster. Returns <code>null</code> 
         * if there is no data for the the specified area or if a newer request replaced this one.
   */
        public byte[] getRasterSubset(
                        int pyramidLevel,
                        long minX,
                        long minY,
                        long maxX,
                        long maxY,
                        String resampling,
                        int bandCount,
                        String cellDepth,
                        String compression,
                        String interleaving,
                        int quality,
                        long[] window,
                        double[] values) {
                // Offsets default to 0 when the metadata holds no ULT coordinate on an axis.
                long userULTX = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
                        userULTX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);

                long userULTY = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
                        userULTY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);

                // Absolute window; the same four values are written to the shared fields and
                // recomputed in the read loop for comparison.
                long startRow = minX + userULTY;
                long endRow = maxX + userULTY;
                long startColumn = minY + userULTX;
                long endColumn = maxY + userULTX;

                InputStream stream = null;
                ByteArrayOutputStream buffer = null;
                byte[] data = null;
                CallableStatement stmt = null;
                BLOB blob = null;
                Connection con = m_georaster.getConnection();
                String schemaName = m_georaster.getSchemaName();
                String grTableName = m_georaster.getGeoRasterTable();
                String grColName = m_georaster.getGeoRasterColumn();
                NUMBER rid = m_georaster.getRasterID();
                String rdtTableName = m_georaster.getRasterDataTable();

                int bitDepth = 1;
                if (cellDepth.equals("1BIT"))
                        bitDepth = 1;
                else if (cellDepth.equals("2BIT"))
                        bitDepth = 2;
                else if (cellDepth.equals("4BIT"))
                        bitDepth = 4;
                else if (cellDepth.equals("8BIT_U"))
                        bitDepth = 8;
                else if (cellDepth.equals("8BIT_S"))
                        bitDepth = 8;
                else if (cellDepth.equals("16BIT_U"))
                        bitDepth = 16;
                else if (cellDepth.equals("16BIT_S"))
                        bitDepth = 16;
                else if (cellDepth.equals("32BIT_U"))
                        bitDepth = 32;
                else if (cellDepth.equals("32BIT_S"))
                        bitDepth = 32;
                else if (cellDepth.equals("32BIT_REAL"))
                        bitDepth = 32;
                else if (cellDepth.equals("64BIT_REAL"))
                        bitDepth = 64;
                else if (cellDepth.equals("64BIT_COMPLEX"))
                        bitDepth = 64;
                else if (cellDepth.equals("128BIT_COMPLEX"))
                        bitDepth = 128;

                // cellDepth is included only when it differs, ignoring case, from the raster's own
                // cell depth.
                String options = "";

                if (cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
                        options = "compression=" + compression + ",interleaving=" + interleaving;
                else
                        options = "compression=" + compression + ",cellDepth=" + cellDepth + ",interleaving="
                                        + interleaving;

                // compression must be non-null here because it is dereferenced outside the try
                // block.
                if (compression.equals("JPEG-B") || compression.equals("JPEG-F"))
                        options += ",quality=" + quality;

                String quotedOptions = quoteLiteral(options);

                // Marks this request as the latest; the read loop below stops if another call
                // replaces these values while it streams.
                synchronized (this) {
                        m_pyramidLevel = pyramidLevel;
                        m_startRow = startRow;
                        m_startColumn = startColumn;
                        m_endRow = endRow;
                        m_endColumn = endColumn;
                }

                try {
                        String sql = "";
                        // Three SQL shapes: major version 11 or later passes window out-binds and
                        // extra values, older ones with minor version 2 or more pass only the
                        // options, and the rest pass neither options nor values.
                        if (m_georaster.m_dbMajorVersion >= 11) {
                                // ",null" fills the trailing argument with NULL when no values are
                                // given.
                                String numberArray = ",null";
                                if (values != null) {
                                        numberArray = ",sdo_number_array(" + values[0];
                                        for (int index = 1; index < values.length; index++)
                                                numberArray += "," + values[index];
                                        numberArray += ")";
                                }
                                // Placeholders in order: raster id, data table name, the BLOB
                                // out-bind, then oWin(1) to oWin(4) as out-binds 4 to 7.
                                sql =
                                                "declare\n" +
                                                "  gr sdo_georaster;\n" +
                                                "  lb blob;\n" +
                                                "  oWin sdo_number_array;\n" +
                                                "begin\n" +
                                                "oWin:=sdo_number_array(" + startRow + "," + startColumn + "," + endRow + "," + endColumn + ");\n" +
                                                "dbms_lob.createtemporary(lb,true);\n" +
                                                "select a." + grColName + " into gr from " + schemaName + "." + grTableName + " a " +
                                                "where a." + grColName + ".rasterid = ? and " +
                                                "UPPER(a." + grColName + ".rasterdatatable) = ?;\n" +
                                                "sdo_geor.getRasterSubset(gr," + pyramidLevel + ", sdo_number_array(" + startRow + "," + startColumn + "," + endRow + "," + endColumn + ")," +
                                                quoteLiteral(resampling) + ",lb,oWin," + quotedOptions + numberArray + ");\n" +
                                                "?:=lb;\n" +
                                                "?:=oWin(1);\n" +
                                                "?:=oWin(2);\n" +
                                                "?:=oWin(3);\n" +
                                                "?:=oWin(4);\n" +
                                                "end;\n";
                        } else if (m_georaster.m_dbMinorVersion >= 2) {
                                // Options are passed but there is no oWin, so the window returned
                                // to the caller is the clamped request.
                                sql =
                                                "declare\n" +
                                                "gr sdo_georaster;\n" +
                                                "lb blob;\n" +
                                                "begin\n" +
                                                "dbms_lob.createtemporary(lb,true);\n" +
                                                "select a." + grColName + " into gr from " + schemaName + "." + grTableName + " a " +
                                                "where a." + grColName + ".rasterid = ? and " +
                                                "UPPER(a." + grColName + ".rasterdatatable) = ?;\n" +
                                                "sdo_geor.getRasterSubset(gr," + pyramidLevel + ", sdo_number_array(" + startRow + "," + startColumn + "," + endRow + "," + endColumn + ")," +
                                                quoteLiteral(resampling) + ", lb ," + quotedOptions + ");\n" +
                                                "?:=lb;\n" +
                                                "end;\n";
                        } else {
                                // The oldest form takes neither options nor values, so
                                // compression, interleaving, cellDepth and quality have no effect
                                // on these databases.
                                sql =
                                                "declare\n" +
                                                "gr sdo_georaster;\n" +
                                                "lb blob;\n" +
                                                "begin\n" +
                                                "dbms_lob.createtemporary(lb,true);\n" +
                                                "select a." + grColName + " into gr from " + schemaName + "." + grTableName + " a " +
                                                "where a." + grColName + ".rasterid = ? and " +
                                                "UPPER(a." + grColName + ".rasterdatatable) = ?;\n" +
                                                "sdo_geor.getRasterSubset(gr," + pyramidLevel + ", sdo_number_array(" + startRow + "," + startColumn + "," + endRow + "," + endColumn + ")," +
                                                quoteLiteral(resampling) + ", lb);\n" +
                                                "?:=lb;\n" +
                                                "end;\n";
                        }

                        // Assigned before binding so the finally block can close it if a bind
                        // fails.
                        stmt = con.prepareCall(sql);

                        ((OracleCallableStatement) stmt).setNUMBER(1, rid);
                        stmt.setString(2, rdtTableName);
                        stmt.registerOutParameter(3, Types.BLOB);
                        // Registered only for the newer block, matching the number of placeholders
                        // in its text.
                        if (m_georaster.m_dbMajorVersion >= 11) {
                                stmt.registerOutParameter(4, Types.NUMERIC);
                                stmt.registerOutParameter(5, Types.NUMERIC);
                                stmt.registerOutParameter(6, Types.NUMERIC);
                                stmt.registerOutParameter(7, Types.NUMERIC);
                        }

                        stmt.execute();
                        blob = (BLOB) stmt.getBlob(3);
                        // The request bounds are overwritten with the database's window; the read
                        // loop therefore rebuilds the original request from minX, minY, maxX and
                        // maxY rather than these variables.
                        if (m_georaster.m_dbMajorVersion >= 11) {
                                startRow = stmt.getLong(4);
                                startColumn = stmt.getLong(5);
                                endRow = stmt.getLong(6);
                                endColumn = stmt.getLong(7);
                        }

                        // Reports the database window when the caller's array has at least four
                        // slots on a newer database.
                        if (m_georaster.m_dbMajorVersion >= 11 && window != null && window.length >= 4) {
                                window[0] = startRow;
                                window[1] = startColumn;
                                window[2] = endRow;
                                window[3] = endColumn;
                        } else if (window != null) {	// requested window clamped to the raster extent at the pyramid level
                                // Removes the ULT offsets so the clamp below works from the
                                // raster's first cell.
                                startRow -= userULTY;
                                endRow -= userULTY;
                                startColumn -= userULTX;
                                endColumn -= userULTX;

                                long rasterHeight = 0;
                                if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.ROW_DIMENSION) != null)
                                        rasterHeight = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.ROW_DIMENSION);

                                long rasterWidth = 0;
                                if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.COLUMN_DIMENSION) != null)
                                        rasterWidth = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.COLUMN_DIMENSION);

                                // Pyramid divisor 2 to the level; level 1 halves each dimension,
                                // so a width of 513 gives 256 columns, numbered 0 to 255, after
                                // integer division.
                                int factor = (int) Math.pow(2, pyramidLevel);

                                // Keeps the window inside the level's extent, clamping starts at 0
                                // and ends at size / factor - 1.
                                if (startRow < 0)
                                        startRow = 0;
                                if (endRow > rasterHeight / factor - 1)
                                        endRow = rasterHeight / factor - 1;
                                if (startColumn < 0)
                                        startColumn = 0;
                                if (endColumn > rasterWidth / factor - 1)
                                        endColumn = rasterWidth / factor - 1;

                                window[0] = startRow;
                                window[1] = startColumn;
                                window[2] = endRow;
                                window[3] = endColumn;
                        }

                        // No BLOB means no data for the area, and the method returns null.
                        if (blob != null) {
                                stream = blob.getBinaryStream();
                                long size =
                                        ((endRow - startRow + 1) *
                                         (endColumn - startColumn + 1) * bandCount * bitDepth +
                                         7) / 8;
                                buffer = new ByteArrayOutputStream();
                                // Reads in LOB chunk-size pieces so each pass makes one read call.
                                int segment = blob.getChunkSize();
                                byte[] buf = new byte[segment];
                                int read;
                                read = segment;
                                // Between chunks the loop re-checks the shared fields against this
                                // call's own request, rebuilt from the parameters plus the ULT
                                // offsets. Returning null from inside the try still runs the
                                // finally block, so the stream is closed and the temporary BLOB
                                // freed.
                                while (read > 0) {
                                        // a newer request replaced the requested window: give up on this one
                                        if (pyramidLevel == m_pyramidLevel &&
                                                        minX + userULTY == m_startRow &&
                                                        minY + userULTX == m_startColumn &&
                                                        maxX + userULTY == m_endRow &&
                                                        maxY + userULTX == m_endColumn) {
                                                // A read of -1 at the end of the stream, or 0, ends
                                                // the loop; only positive counts are appended.
                                                read = stream.read(buf, 0, segment);
                                                if (read > 0)
                                                        buffer.write(buf, 0, read);
                                        } else
                                                return null;

                                }
                                // The result is the complete BLOB content, not trimmed or padded
                                // to any computed size.
                                data = buffer.toByteArray();

                        }
                } catch (Exception exception) {
                        // Errors are printed and swallowed, so the caller sees only null.
                        exception.printStackTrace();

                } finally {
                        // Separate try blocks let each resource be released even when an earlier
                        // one is null or its close fails.
                        try {
                                stream.close();
                                buffer.close();
                        } catch (Exception streme) {
                                if (JGeoRaster.m_debug)
                                        streme.printStackTrace();
                        }
                        try {
                                // Frees the temporary LOB from the PL/SQL block, whose bytes are
                                // already copied or no longer wanted.
                                blob.freeTemporary();
                        } catch (Exception blobe) {
                                blobe.printStackTrace();
                        }
                        try {
                                // A close failure returns null and discards any data already read.
                                stmt.close();
                        } catch (Exception stmte) {
                                stmte.printStackTrace();
                                return null;
                        }
                }

                return data;

        }



        /**
         * The band comes first and the pyramid level third, unlike the other subset methods; the
         * area is reduced to ULT-relative cell bounds and passed to the row/column overload.
         */
        public BLOB getBitmapMaskSubsetBlob(
                        int band,
                        JGeometry outArea,
                        int pyramidLevel,
                        String cellDepth,
                        String compression,
                        long[] window) {
                // A null or non-2D area returns null before any database work.
                if (outArea == null || outArea.getDimensions() != 2)
                        return null;
                // Cell-space bounding box at the pyramid level, read as row bounds at 0 and 2 and
                // column bounds at 1 and 3.
                double[] cellCoords =
                        m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(outArea, pyramidLevel).getMBR();
                long minX = (long)cellCoords[0];
                long minY = (long)cellCoords[1];
                long maxX = (long)cellCoords[2];
                long maxY = (long)cellCoords[3];
                // Subtracts ULT coordinate 0 from the rows and ULT coordinate 1 from the columns;
                // the callee adds them back.
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
                        minX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                        maxX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                }
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
                        minY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                        maxY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                }

                // Forwards the band and level in the callee's order, which puts the level after
                // the four bounds.
                return getBitmapMaskSubsetBlob(
                                                band,
                                                minX,
                                                minY,
                                                maxX,
                                                maxY,
                                                pyramidLevel,
                                                cellDepth,
                                                compression,
                                                window);

        }

        /**
         * Returns the bitmap mask of one layer for the window as a temporary BLOB, unread. It does
         * not touch the shared window fields. The band value is bound as a parameter rather than
         * written into the SQL text.
         */
        public BLOB getBitmapMaskSubsetBlob(
                        int band,
                        long minX,
                        long minY,
                        long maxX,
                        long maxY,
                        int pyramidLevel,
                        String cellDepth,
                        String compression,
                        long[] window) {
                // Column offset from ULT coordinate 1 and row offset from ULT coordinate 0, each 0
                // when absent.
                long userULTX = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
                        userULTX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);

                long userULTY = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
                        userULTY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);

                // The absolute window that is written into the SQL as literal numbers.
                long startRow = minX + userULTY;
                long endRow = maxX + userULTY;
                long startColumn = minY + userULTX;
                long endColumn = maxY + userULTX;

                CallableStatement stmt = null;
                BLOB blob = null;
                Connection con = m_georaster.getConnection();
                String schemaName = m_georaster.getSchemaName();
                String grTableName = m_georaster.getGeoRasterTable();
                String grColName = m_georaster.getGeoRasterColumn();
                NUMBER rid = m_georaster.getRasterID();
                String rdtTableName = m_georaster.getRasterDataTable();

                // Mask requests pass only compression and cellDepth; no interleaving or quality
                // option is sent.
                String options = "compression=" + compression + ",cellDepth=" + cellDepth;

                // Quoted so that the whole options string is one PL/SQL literal.
                String quotedOptions = quoteLiteral(options);

                try {
                        // Both branches bind the band at position 3, so bind positions 1 to 4
                        // match in both; only the four window out-binds differ.
                        if (m_georaster.m_dbMajorVersion >= 11) {
                                // The band placeholder sits inside the getBitmapMaskSubset call,
                                // after the level and before the window, which makes it the third
                                // placeholder and pushes the BLOB out-bind to 4 and oWin to 5 to
                                // 8.
                                String sql =
                                                "declare\n" +
                                                "  gr sdo_georaster;\n" +
                                                "  lb blob;\n" +
                                                "  oWin sdo_number_array;\n" +
                                                "begin\n" +
                                                "dbms_lob.createtemporary(lb,true);\n" +
                                                "select a." + grColName + " into gr from " + schemaName + "." + grTableName + " a " +
                                                "where a." + grColName + ".rasterid = ? and " +
                                                "UPPER(a." + grColName + ".rasterdatatable) = ?;\n" +
                                                "sdo_geor.getBitmapMaskSubset(gr," + pyramidLevel + ", ?" + ", sdo_number_array(" +
                                                startRow + "," + startColumn + "," + endRow + "," + endColumn + ")," +
                                                "lb,oWin," + quotedOptions + ");\n" +
                                                "?:=lb;\n" +
                                                "?:=oWin(1);\n" +
                                                "?:=oWin(2);\n" +
                                                "?:=oWin(3);\n" +
                                                "?:=oWin(4);\n" +
                                                "end;\n";

                                // Prepared inside the branch that built its SQL; the bind code
                                // below is shared.
                                stmt = con.prepareCall(sql);
                        } else {
                                // Older block: BLOB only, no window out-binds.
                                String sql =
                                                "declare\n" +
                                                "gr sdo_georaster;\n" +
                                                "lb blob;\n" +
                                                "begin\n" +
                                                "dbms_lob.createtemporary(lb,true);\n" +
                                                "select a." + grColName + " into gr from " + schemaName + "." + grTableName + " a " +
                                                "where a." + grColName + ".rasterid = ? and " +
                                                "UPPER(a." + grColName + ".rasterdatatable) = ?;\n" +
                                                "sdo_geor.getBitmapMaskSubset(gr," + pyramidLevel + ", ?" + ", sdo_number_array(" +
                                                startRow + "," + startColumn + "," + endRow + "," + endColumn + ")," +
                                                "lb ," + quotedOptions + ");\n" +
                                                "?:=lb;\n" +
                                                "end;\n";

                                stmt = con.prepareCall(sql);
                        }

                        ((OracleCallableStatement) stmt).setNUMBER(1, rid);
                        // Trimmed, so stray spaces around the stored name do not break the match;
                        // it still has to be upper case to equal UPPER of the column.
                        stmt.setString(2, rdtTableName.trim());
                        // Band value for the band placeholder; a layer number is expected here.
                        stmt.setInt(3, band);
                        // Position 4 because the band placeholder occupies position 3.
                        stmt.registerOutParameter(4, Types.BLOB);
                        // The window out-binds are registered only when the newer block is in use.
                        if (m_georaster.m_dbMajorVersion >= 11) {
                                stmt.registerOutParameter(5, Types.NUMERIC);
                                stmt.registerOutParameter(6, Types.NUMERIC);
                                stmt.registerOutParameter(7, Types.NUMERIC);
                                stmt.registerOutParameter(8, Types.NUMERIC);
                        }

                        stmt.execute();
                        // The temporary mask BLOB, returned to the caller unfreed.
                        blob = (BLOB) stmt.getBlob(4);
                        // Replaces the request with the window the database reports.
                        if (m_georaster.m_dbMajorVersion >= 11) {
                                startRow = stmt.getLong(5);
                                startColumn = stmt.getLong(6);
                                endRow = stmt.getLong(7);
                                endColumn = stmt.getLong(8);
                        }

                        // The reported window goes to a caller array with at least four slots.
                        if (m_georaster.m_dbMajorVersion >= 11 && window != null && window.length >= 4) {
                                window[0] = startRow;
                                window[1] = startColumn;
                                window[2] = endRow;
                                window[3] = endColumn;
                        } else if (window != null) {	// requested window clamped to the raster extent at the pyramid level
                                // Works on copies, leaving startRow and the rest unchanged.
                                long clampedStartRow = startRow - userULTY;
                                long clampedEndRow = endRow - userULTY;
                                long clampedStartColumn = startColumn - userULTX;
                                long clampedEndColumn = endColumn - userULTX;

                                long rasterHeight = 0;
                                if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.ROW_DIMENSION) != null)
                                        rasterHeight = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.ROW_DIMENSION);

                                long rasterWidth = 0;
                                if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.COLUMN_DIMENSION) != null)
                                        rasterWidth = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.COLUMN_DIMENSION);

                                // Divisor 2 to the level for the dimensions at this pyramid level.
                                int factor = (int) Math.pow(2, pyramidLevel);

                                // Clamps to 0 through size / factor - 1 on each axis; example: a
                                // width of 600 at level 1 gives columns 0 to 299.
                                if (clampedStartRow < 0)
                                        clampedStartRow = 0;
                                if (clampedEndRow > rasterHeight / factor - 1)
                                        clampedEndRow = rasterHeight / factor - 1;
                                if (clampedStartColumn < 0)
                                        clampedStartColumn = 0;
                                if (clampedEndColumn > rasterWidth / factor - 1)
                                        clampedEndColumn = rasterWidth / factor - 1;

                                // Written as start row, start column, end row, end column.
                                window[0] = clampedStartRow;
                                window[1] = clampedStartColumn;
                                window[2] = clampedEndRow;
                                window[3] = clampedEndColumn;
                        }
                } catch (Exception exception) {
                        // Errors print and return null.
                        exception.printStackTrace();
                        blob = null;

                } finally {
                        try {
                                // Close failures are ignored.
                                stmt.close();
                        } catch (Exception stmte) {
                        }
                }

                // The caller owns the returned temporary LOB.
                return blob;

        }

        /**
         * Gets a georeferenced mask subset from the GeoRaster.
         * @param band Layer number: 0 the object layer, k band k.
         * @param outArea A geometry representing the area to be retrieved from the GeoRaster.
         * @param pyramidLevel Pyramid level.
         * @param cellDepth The cell depth defines the bit depth of the pixels found 
         * in the raster. Recognized values are 1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S,
         * 16BIT_U, 16BIT_S, 32BIT_U, 32BIT_S, 32BIT_REAL, 64BIT_REAL, 64BIT_COMPLEX, 128BIT_COMPLEX.
         * @param compression Type of compression.
         * @param quality Not used.
         * @param window An array of at least 4 elements that receives the row and 
         * column range of the returned subset.
         * @return A byte array with the values found in the GeoRaster. Returns <code>null</code> 
         * if there is no data for the the specified area.
   */
        public byte[] getBitmapMaskSubset(
                        int band,
                        JGeometry outArea,
                        int pyramidLevel,
                        String cellDepth,
                        String compression,
                        int quality,
                        long[] window) {
                // quality is accepted but not forwarded; a null or non-2D area returns null.
                if (outArea == null || outArea.getDimensions() != 2)
                        return null;
                // Cell-space MBR at the pyramid level; rows at 0 and 2, columns at 1 and 3.
                double[] cellCoords =
                        m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(outArea, pyramidLevel).getMBR();
                long minX = (long)cellCoords[0];
                long minY = (long)cellCoords[1];
                long maxX = (long)cellCoords[2];
                long maxY = (long)cellCoords[3];
                // ULT-relative bounds; the callee restores the absolute window.
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
                        minX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                        maxX -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
                }
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
                        minY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                        maxY -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
                }

                // The callee reads the whole mask into a byte array sized from the window and the
                // cell depth.
                return getBitmapMaskSubset(band, minX, minY, maxX, maxY, pyramidLevel, cellDepth, compression, window);

        }

        /**
         * Gets a georeferenced mask subset from the GeoRaster.
         * @param band Layer number: 0 the object layer, k band k.
         * @param minX Top left row.
         * @param minY Top left column.
         * @param maxX Bottom right row.
         * @param maxY Bottom right column.
         * @param pyramidLevel Pyramid level.
         * @param cellDepth The cell depth defines the bit depth of the pixels found 
         * in the raster. Recognized values are 1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S,
         * 16BIT_U, 16BIT_S, 32BIT_U, 32BIT_S, 32BIT_REAL, 64BIT_REAL, 64BIT_COMPLEX, 128BIT_COMPLEX.
         * @param compression Type of compression.
         * @param window An array of at least 4 elements that receives the row and 
         * column range of the returned subset.
         * @return A byte array with the values found in the GeoRaster. Returns <code>null</code> 
         * if there is no data for the the specified area.
   */
        public byte[] getBitmapMaskSubset(
                        int band,
                        long minX,
                        long minY,
                        long maxX,
                        long maxY,
                        int pyramidLevel,
                        String cellDepth,
                        String compression,
                        long[] window) {

                // Column offset from ULT coordinate 1 and row offset from ULT coordinate 0.
                long userULTX = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
                        userULTX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);

                long userULTY = 0;
                if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
                        userULTY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);

                // Absolute request window; replaced by the database's window on newer databases
                // before the buffer is sized.
                long startRow = minX + userULTY;
                long endRow = maxX + userULTY;
                long startColumn = minY + userULTX;
                long endColumn = maxY + userULTX;

                InputStream stream = null;
                byte[] data = null;
                CallableStatement stmt = null;
                BLOB blob = null;
                Connection con = m_georaster.getConnection();
                String schemaName = m_georaster.getSchemaName();
                String grTableName = m_georaster.getGeoRasterTable();
                String grColName = m_georaster.getGeoRasterColumn();
                NUMBER rid = m_georaster.getRasterID();
                String rdtTableName = m_georaster.getRasterDataTable();

                // Only compression and cellDepth are sent for masks.
                String options = "compression=" + compression + ",cellDepth=" + cellDepth;

                String quotedOptions = quoteLiteral(options);

                // Unlike the other byte-array readers, the bit depth here decides the size of the
                // returned array; an unknown name counts as 1 bit per cell, and a null name throws
                // to the caller because this is outside the try block.
                int bitDepth = 1;
                if (cellDepth.equals("1BIT"))
                        bitDepth = 1;
                else if (cellDepth.equals("2BIT"))
                        bitDepth = 2;
                else if (cellDepth.equals("4BIT"))
                        bitDepth = 4;
                else if (cellDepth.equals("8BIT_U"))
                        bitDepth = 8;
                else if (cellDepth.equals("8BIT_S"))
                        bitDepth = 8;
                else if (cellDepth.equals("16BIT_U"))
                        bitDepth = 16;
                else if (cellDepth.equals("16BIT_S"))
                        bitDepth = 16;
                else if (cellDepth.equals("32BIT_U"))
                        bitDepth = 32;
                else if (cellDepth.equals("32BIT_S"))
                        bitDepth = 32;
                else if (cellDepth.equals("32BIT_REAL"))
                        bitDepth = 32;
                else if (cellDepth.equals("64BIT_REAL"))
                        bitDepth = 64;
                else if (cellDepth.equals("64BIT_COMPLEX"))
                        bitDepth = 64;
                else if (cellDepth.equals("128BIT_COMPLEX"))
                        bitDepth = 128;

                try {
                  // Each branch prepares, binds and registers its own statement, because the newer
                  // block has four more out-binds.
                  if (m_georaster.m_dbMajorVersion >= 11) {
                    // Placeholders: raster id, table name, band, the BLOB out-bind, then oWin(1)
                    // to oWin(4) at positions 5 to 8.
                    String sql =
                            "declare\n" +
                            "  gr sdo_georaster;\n" +
                            "  lb blob;\n" +
                            "  oWin sdo_number_array;\n" +
                            "begin\n" +
                            "dbms_lob.createtemporary(lb,true);\n" +
                            "select a." + grColName + " into gr from " + schemaName + "." + grTableName + " a " +
                            "where a." + grColName + ".rasterid = ? and " +
                            "UPPER(a." + grColName + ".rasterdatatable) = ?;\n" +
                            "sdo_geor.getBitmapMaskSubset(gr," + pyramidLevel + ", ?" + ", sdo_number_array(" + startRow + "," +
                            startColumn + "," + endRow + "," + endColumn + ")," + "lb,oWin," +
                            quotedOptions + ");\n" +
                            "?:=lb;\n" +
                            "?:=oWin(1);\n" + //min row
                            "?:=oWin(2);\n" + //min column
                            "?:=oWin(3);\n" + //max row
                            "?:=oWin(4);\n" + //max column
                            "end;\n";
                    // Assigned to stmt before binding so that the finally block can close it on
                    // failure.
                    stmt = con.prepareCall(sql);

                    ((OracleCallableStatement) stmt).setNUMBER(1, rid);
                    // Trimmed name, compared with the upper-cased stored name.
                    stmt.setString(2, rdtTableName.trim());
                    stmt.setInt(3, band);
                    stmt.registerOutParameter(4, Types.BLOB);
                    stmt.registerOutParameter(5, Types.NUMERIC);
                    stmt.registerOutParameter(6, Types.NUMERIC);
                    stmt.registerOutParameter(7, Types.NUMERIC);
                    stmt.registerOutParameter(8, Types.NUMERIC);
                  } else {
                    // Older block: the same call without oWin, returning only the BLOB.
                    String sql =
                      "declare\n" +
                      "gr sdo_georaster;\n" +
                      "lb blob;\n" +
                      "begin\n" +
                      "dbms_lob.createtemporary(lb,true);\n" +
                      "select a." + grColName + " into gr from " + schemaName + "." + grTableName + " a " +
                      "where a." + grColName + ".rasterid = ? and " +
                      "UPPER(a." + grColName + ".rasterdatatable) = ?;\n" +
                      "sdo_geor.getBitmapMaskSubset(gr," + pyramidLevel + ", ?" + ", sdo_number_array(" + startRow + "," + startColumn + "," + endRow + "," + endColumn + ")," + "lb ," +
                      quotedOptions + ");\n" +
                      "?:=lb;\n" +
                      "end;\n";

                    stmt = con.prepareCall(sql);

                    ((OracleCallableStatement) stmt).setNUMBER(1, rid);
                    stmt.setString(2, rdtTableName.trim());
                    stmt.setInt(3, band);
                    stmt.registerOutParameter(4, Types.BLOB);
                  }
                  // SELECT INTO needs exactly one matching GeoRaster row, or the call fails and
                  // the catch returns null.
                  stmt.execute();
                  blob = (BLOB) stmt.getBlob(4);
                  // On newer databases the database's window replaces the request before the
                  // bounds are used.
                  if (m_georaster.m_dbMajorVersion >= 11) {
                    startRow = stmt.getLong(5);
                    startColumn = stmt.getLong(6);
                    endRow = stmt.getLong(7);
                    endColumn = stmt.getLong(8);
                  }

                  // The unshifted database window goes to a caller array with four or more slots.
                  if (m_georaster.m_dbMajorVersion >= 11 && window != null && window.length >= 4) {
                    window[0] = startRow;
                    window[1] = startColumn;
                    window[2] = endRow;
                    window[3] = endColumn;
                  } else {	// requested window clamped to the raster extent at the pyramid level
                    startRow -= userULTY;
                    endRow -= userULTY;
                    startColumn -= userULTX;
                    endColumn -= userULTX;

                    long rasterHeight = 0;
                    if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.ROW_DIMENSION) != null)
                      rasterHeight = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.ROW_DIMENSION);
                    long rasterWidth = 0;
                    if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.COLUMN_DIMENSION) != null)
                      rasterWidth = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.COLUMN_DIMENSION);
                    // Divisor 2 to the level for the level's extent.
                    int factor = (int) Math.pow(2, pyramidLevel);

                    // Clamp to 0 through size / factor - 1; a 300-row raster at level 0 allows
                    // rows 0 to 299.
                    if (startRow < 0)
                      startRow = 0;
                    if (endRow > rasterHeight / factor - 1)
                      endRow = rasterHeight / factor - 1;
                    if (startColumn < 0)
                      startColumn = 0;
                    if (endColumn > rasterWidth / factor - 1)
                      endColumn = rasterWidth / factor - 1;

                    // Only a non-null array receives the clamped window; an array shorter than
                    // four throws here and the catch returns null.
                    if (window != null) {
                      window[0] = startRow;
                      window[1] = startColumn;
                      window[2] = endRow;
                      window[3] = endColumn;
                    }
                  }

                  // With no BLOB, data stays null and the method returns null.
                  if (blob != null) {
                    stream = blob.getBinaryStream();
                    // The array size is the cell count times bits per cell, rounded up to whole
                    // bytes; example: 10 rows by 10 columns at 1BIT gives (100 + 7) / 8 = 13
                    // bytes. It is cast to int, so the window must hold fewer than about 2^31
                    // bytes.
                    data = new byte[(int) (((endRow - startRow + 1) * (endColumn - startColumn + 1) * bitDepth + 7) / 8)];
                    int segment = blob.getChunkSize();
                    int read;
                    read = segment;
                    // Runs length / segment + 1 passes, each asking for a full segment or the
                    // remainder. Example: 13 bytes with a segment of 8 asks for 8 bytes at offset
                    // 0, then 5 at offset 8; 16 bytes asks for 8, 8, then 0.
                    for (int index = 0; index < data.length / segment + 1; index++) {
                      if (data.length <= segment * (index + 1))
                        read = data.length - segment * index;
                      else
                        read = segment;
                      // The read goes straight into data at the pass's offset, and its return
                      // value is not checked.
                      stream.read(data, segment * index, read);
                    }
                  }
                } catch (Exception exception) {
                  // Errors are printed only in debug mode, and any partly filled array is dropped.
                  if (JGeoRaster.m_debug)
                    exception.printStackTrace();
                  data = null;
                } finally {
                        try {
                                // The stream close has its own try so that a null stream, left by
                                // an early failure, does not stop the BLOB from being freed.
                                stream.close();
                        } catch (Exception streme) {
                                if (JGeoRaster.m_debug)
                                        streme.printStackTrace();
                        }
                        try {
                                // Frees the temporary LOB from the block; its bytes are already in
                                // data.
                                blob.freeTemporary();
                        } catch (Exception blobe) {
                                if (JGeoRaster.m_debug)
                                        blobe.printStackTrace();
                        }
                        try {
                                stmt.close();
                        } catch (Exception stmte) {
                                if (JGeoRaster.m_debug)
                                        stmte.printStackTrace();
                                // A close failure returns null even after a successful read.
                                return null;
                        }
                }

                // Returns the mask bytes, sized to the window and bit depth.
                return data;

        }




  /**
         * Deletes all raster blocks of this GeoRaster from its raster data table.
         * @throws Exception if a database access error occurs.
   */
  public void dropAllRasterBlocks() throws Exception {
                // Targets every row of this raster id in the raster data table, across all pyramid
                // levels and blocks; the raster id is bound, while the table names go into the SQL
                // text.
                String sql = "delete from " + m_georaster.getSchemaName() + "." + m_georaster.getRasterDataTable() +
                                " where rasterID=?";

                // A prepared statement with a single NUMBER bind for the raster id.
                PreparedStatement stmt = m_georaster.getConnection().prepareStatement(sql);
                ((OraclePreparedStatement) stmt).setNUMBER(1, m_georaster.getRasterID());
                // A failure here throws to the caller before close is reached.
                stmt.execute();

                stmt.close();
  }

  /**
   * Creates one raster block row and returns the locator of its empty BLOB for storeRasterBlock to
   * fill. The insert and the RETURNING clause run in one statement, so the locator refers to the
   * row just added.
   */
  public BLOB initRasterBlock(
                        int level,
                        int band,
                        int row,
                        int col,
                        JGeometry blockMBR) throws Exception {

                STRUCT sdoRaster = null;
                BLOB blob = null;
                CallableStatement stmt = null;
                // VALUES supplies the columns positionally, so the table's column order must be
                // raster id, level, band block, row block, column block, MBR, raster block;
                // RETURNING wraps the new row in an SDO_RASTER object, out-bind 7.
                String sql =
                  "begin\n" +
                        "  insert into " + m_georaster.getSchemaName() + "." + m_georaster.getRasterDataTable() +
                        " values (?,?,?,?,?,?, EMPTY_BLOB()) " +
                        "   RETURNING MDSYS.SDO_RASTER(rasterid, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber, blockmbr, rasterblock) INTO ?; \n" +
                        "end;\n";


                stmt = m_georaster.getConnection().prepareCall(sql);
                ((OracleCallableStatement) stmt).setNUMBER(1, m_georaster.getRasterID());

                // Binds follow the positional order: level 2, band 3, row 4, column 5.
                stmt.setInt(2, level);
                stmt.setInt(3, band);
                stmt.setInt(4, row);
                stmt.setInt(5, col);
                // JGeometry.store turns the block MBR into a database geometry object for the
                // sixth column.
                stmt.setObject(6, JGeometry.store(blockMBR, m_georaster.getConnection()));
                // Typed as MDSYS.SDO_RASTER so that the driver returns the RETURNING value as a
                // STRUCT.
                stmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_RASTER");

                // execute the statement, thereby inserting a new row with an empty blob
                // then, return the sdo_raster object as a STRUCT
                stmt.execute();
                // The SDO_RASTER object built from the inserted row, including its BLOB locator.
                sdoRaster = (STRUCT) stmt.getObject(7);

                // get the blob out of the object
                Object [] attributes = sdoRaster.getOracleAttributes();
                // Index 6 is the seventh attribute, rasterblock, following the order listed in the
                // RETURNING clause.
                blob = (BLOB)(attributes[6]);

                // The statement is closed only on success; an exception earlier propagates to the
                // caller.
                stmt.close();

    return blob;
  }


  /**
   * Copies the whole stream into the BLOB from its first byte, in pieces of the LOB's buffer size.
   * reset rewinds to the position saved by the caller's latest mark, so the caller should mark the
   * start of the data. The input stream is closed afterwards.
   */
  public void storeRasterBlock(ImageInputStream data, BLOB blob) throws Exception {
    // getBufferSize gives the LOB's suggested write size, used for both the buffer and each read.
    int chunkSize = blob.getBufferSize();
    // Position 1 is the first byte, since LOB offsets are 1-based.
    OutputStream out = blob.setBinaryStream(1);
    byte[] buffer = new byte[chunkSize];

    data.reset();
    // A read returns -1 at end of stream, which ends the loop without writing.
    int bytesRead = data.read(buffer, 0, chunkSize);

    // Each pass writes exactly the bytes read, so a short read near the end does not write stale
    // buffer contents.
    while (bytesRead > 0)
      {
      out.write(buffer, 0, bytesRead);
      bytesRead = data.read(buffer, 0, chunkSize);
      }

    // Flushing and closing the LOB stream commits the written bytes to the BLOB.
    out.flush();
    out.close();
    // The caller's stream is closed here and cannot be reused.
    data.close();
  }


        /**
         * Writes the array into the BLOB from its first byte in slices of the buffer size, without
         * closing anything the caller owns. Example: 10 bytes with a buffer size of 4 writes 4, 4
         * and 2 bytes. An empty array writes nothing.
         */
        public void storeRasterBlock(byte[] data, BLOB blob) throws Exception {
                int chunkSize = blob.getBufferSize();
                OutputStream out = blob.setBinaryStream(1);
                int index = 0;
                // The last slice is cut to what remains, so the loop never writes past the array.
                while (index < data.length) {
                        if (index + chunkSize > data.length)
                                out.write(data, index, data.length - index);
                        else
                                out.write(data, index, chunkSize);

                        index += chunkSize;
                }
                // Closing the LOB stream finishes the write.
                out.flush();
                out.close();
        }

        /**
         * Column comes before row in the parameters, but the window is passed as (row, col, row,
         * col): one cell, with rows first as in every sdo_number_array window here.
         */
        public void changeCellValue(long col, long row, String userMode, double userValue, double[] values) throws
                        Exception {
                changeCellValue(row, col, row, col, userMode, userValue, values);
        }

        /**
         * Changes cells in the window to the given value. The GeoRaster row is locked FOR UPDATE
         * inside the block and nothing writes the object back afterwards.
         */
        public void changeCellValue(long minX, long minY, long maxX, long maxY, String userMode, double userValue,
                        double[] values) throws Exception {

                // Window literal in start row, start column, end row, end column order.
                String arrayInfo = "sdo_number_array(" + minX + "," + minY + "," + maxX + "," + maxY + ")";
                String valueString = "";
                // A null or empty values array omits the optional last argument; {3, 4} becomes
                // ",sdo_number_array(3.0,4.0)".
                if (values != null && values.length > 0) {
                        valueString = ",sdo_number_array(";
                        for (int index = 0; index < values.length; index++) {
                                if (index > 0)
                                        valueString += ",";
                                valueString += values[index];
                        }
                        valueString += ")";
                }

                // The raster id goes in as a double, so id 5 becomes 5.0, and the data table name
                // is upper-cased and quoted by hand; userValue is written with Java double
                // formatting.
                String sql =
                        "declare\n" +
                          "  gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr " +
                          "  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "'  for update;\n" +
                          "   sdo_geor.changeCellValue(gr," + arrayInfo + "," + quoteLiteral(userMode) + "," + userValue + valueString + ");\n" +
                          "end;";
                // A PreparedStatement is enough because the block has no placeholders and no
                // results.
                PreparedStatement stmt = m_georaster.getConnection().prepareStatement(sql);
                stmt.execute();

                stmt.close();
        }

        /**
         * Same update as the window version but with a geometry, bound as the single placeholder,
         * selecting the cells to change.
         */
        public void changeCellValue(JGeometry blockMBR, String userMode, double userValue, double[] values) throws
                        Exception {
                // Optional values array, omitted when null or empty.
                String valueString = "";
                if (values != null && values.length > 0) {
                        valueString = ",sdo_number_array(";
                        for (int index = 0; index < values.length; index++) {
                                if (index > 0)
                                        valueString += ",";
                                valueString += values[index];
                        }
                        valueString += ")";
                }

                // The geometry argument is placeholder 1; every other argument is written into the
                // text.
                String sql =
                        "declare\n" +
                          "gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr " +
                          "  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "'  for update;\n" +
                          "  sdo_geor.changeCellValue(gr,?," + quoteLiteral(userMode) + "," + userValue + valueString + ");\n" +
                          "end;";
                PreparedStatement stmt = m_georaster.getConnection().prepareStatement(sql);
                // JGeometry.store converts the area into a database geometry object for the bind.
                stmt.setObject(1, JGeometry.store(blockMBR, m_georaster.getConnection()));
                stmt.execute();

                stmt.close();
        }

        /**
         * Reads one cell value at the point described by the geometry on the given level and band;
         * the result comes back as a DOUBLE.
         */
        public double getCellValue(JGeometry extent, int level, int band) throws Exception {

                // The return-value placeholder comes before the geometry placeholder in the text,
                // making them positions 1 and 2.
                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                        "begin\n" +
                        "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                        "  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                        m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                        " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                        m_georaster.getRasterDataTable().toUpperCase() + "';\n" +
                        "   ?:=sdo_geor.getCellValue(gr," + level + ",?," + band + ");\n" +
                        "end;";
                CallableStatement stmt = m_georaster.getConnection().prepareCall(sql);
                // Registers the function result at position 1.
                stmt.registerOutParameter(1, Types.DOUBLE);
                // The geometry is position 2, the second ? in the block.
                stmt.setObject(2, JGeometry.store(extent, m_georaster.getConnection()));
                stmt.execute();

                double ret;
                // getDouble returns 0 if the database result is NULL.
                ret = stmt.getDouble(1);

                stmt.close();

                return ret;
        }

        /**
         * The parameters are (level, col, row, band), but the SQL passes row before col, matching
         * the routine's argument order.
         */
        public double getCellValue(int level, int col, int row, int band) throws Exception {

                // All four numbers are written into the text, so the block has a single
                // placeholder, the result.
                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                          "  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "' ;\n" +
                          "   ?:=sdo_geor.getCellValue(gr," + level + "," + row + "," + col + "," + band + ");\n" +
                          "end;";
                CallableStatement stmt = m_georaster.getConnection().prepareCall(sql);
                stmt.registerOutParameter(1, Types.DOUBLE);
                stmt.execute();

                double ret;
                ret = stmt.getDouble(1);

                stmt.close();

                return ret;
        }

        public BigDecimal[] getCellValues(JGeometry extent, int level, String options) throws Exception {
                // Requires version 11.2 or later: 11.1 throws, 11.2 and 12.0 pass; the exception
                // carries "major.minor" built from the stored version numbers.
                if (!(m_georaster.m_dbMajorVersion > 11 || (m_georaster.m_dbMajorVersion == 11 && m_georaster.m_dbMinorVersion >= 2)))
                        throw (GeoRasterException.getVersionException(m_georaster.m_dbMajorVersion + "." +
                                        m_georaster.m_dbMinorVersion));

                // Passes options in place of a band, so the routine returns an array of values,
                // one per cell value it yields for that point.
                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                          "  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "' ;\n" +
                          "   ?:=sdo_geor.getCellValue(gr," + level + ",?," + quoteLiteral(options) + ");\n" +
                          "end;";
                CallableStatement stmt = m_georaster.getConnection().prepareCall(sql);
                // The result type must be named as MDSYS.SDO_NUMBER_ARRAY for the driver to map
                // the array.
                stmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
                stmt.setObject(2, JGeometry.store(extent, m_georaster.getConnection()));
                stmt.execute();

                BigDecimal[] ret;
                // NUMBER elements come back as BigDecimal under the standard JDBC mapping, which
                // is why the cast holds.
                ret = (BigDecimal[]) stmt.getArray(1).getArray();

                stmt.close();

                return ret;
        }

        /**
         * Same version gate as the geometry form; row and col are again written in row-first
         * order.
         */
        public BigDecimal[] getCellValues(int level, int col, int row, String options) throws Exception {
                if (!(m_georaster.m_dbMajorVersion > 11 || (m_georaster.m_dbMajorVersion == 11 && m_georaster.m_dbMinorVersion >= 2)))
                        throw (GeoRasterException.getVersionException(m_georaster.m_dbMajorVersion + "." +
                                        m_georaster.m_dbMinorVersion));

                // Only the result placeholder remains; level, row, column and options are inline.
                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                          "  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "';\n" +
                          "   ?:=sdo_geor.getCellValue(gr," + level + "," + row + "," + col + "," + quoteLiteral(options) + ");\n" +
                          "end;";
                CallableStatement stmt = m_georaster.getConnection().prepareCall(sql);
                stmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
                stmt.execute();

                BigDecimal[] ret;
                ret = (BigDecimal[]) stmt.getArray(1).getArray();

                stmt.close();

                return ret;
        }

        /**
         * The routine computes block MBRs on a local copy of the GeoRaster object, so the block
         * writes that copy back to its row; without the UPDATE the result would be lost when the
         * block ends.
         */
        public void generateBlockMBR() throws Exception {
                // Both the SELECT and the UPDATE find the row by the same raster id and
                // upper-cased table name.
                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                          "  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "';\n" +
                          "   sdo_geor.generateBlockMBR(gr);\n" +
                          "   UPDATE " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a SET a." +
                          m_georaster.getGeoRasterColumn() + "=gr " +
                          "WHERE a." + m_georaster.getGeoRasterColumn() + "." + "rasterid=" +
                          m_georaster.getRasterID().doubleValue() + " and a." + m_georaster.getGeoRasterColumn() +
                          ".RASTERDATATABLE='" + m_georaster.getRasterDataTable().toUpperCase() + "';\n" +
                          "end;";
                // No binds and no results, so a plain PreparedStatement runs the block.
                PreparedStatement stmt = m_georaster.getConnection().prepareStatement(sql);
                stmt.execute();

                stmt.close();
        }

        /**
         * Returns one mask value for the cell at (row, col) on the level and band; the SELECT
         * takes a row lock with FOR UPDATE.
         */
        public byte getBitmapMaskValue(int level, int col, int row, int band) throws Exception {
                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                          "  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "' for update;\n" +
                          "   ?:=sdo_geor.getBitmapMaskValue(gr," + level + "," + row + "," + col + "," + band + ");\n" +
                          "end;";
                CallableStatement stmt = m_georaster.getConnection().prepareCall(sql);
                // Registered as DOUBLE; getByte below narrows it.
                stmt.registerOutParameter(1, Types.DOUBLE);
                stmt.execute();

                byte ret;
                // getByte converts the numeric result to a byte.
                ret = stmt.getByte(1);

                stmt.close();

                return ret;
        }

        /**
         * Geometry form: the routine takes level, band and then the geometry placeholder, which
         * becomes position 2.
         */
        public byte getBitmapMaskValue(int level, int band, JGeometry outArea) throws Exception {
                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                          "  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "' for update;\n" +
                          "   ?:=sdo_geor.getBitmapMaskValue(gr," + level + "," + band + ",?);\n" +
                          "end;";
                CallableStatement stmt = m_georaster.getConnection().prepareCall(sql);
                stmt.registerOutParameter(1, Types.DOUBLE);
                // JGeometry.store builds the database object for the area.
                stmt.setObject(2, JGeometry.store(outArea, m_georaster.getConnection()));
                stmt.execute();

                byte ret;
                ret = stmt.getByte(1);

                stmt.close();

                return ret;
        }

        /**
         * Returns the locator of one raster block selected by level, band, row and column; the
         * booleans become the string literals 'TRUE' or 'FALSE' in the call. The row is locked FOR
         * UPDATE before the call.
         */
        public BLOB getRasterBlockLocator(int level, long row, long col, long band, boolean exactSearch,
                        boolean forRead) throws Exception {
                // Rendered as quoted text, not PL/SQL booleans, because the routine's argument is
                // passed as a string here.
                String bexact = "";
                if (exactSearch)
                        bexact = "'TRUE'";
                else
                        bexact = "'FALSE'";

                String bfor = "";
                if (forRead)
                        bfor = "'TRUE'";
                else
                        bfor = "'FALSE'";

                // The locator out-bind sits after the four block numbers and before the two flags;
                // band is passed ahead of row and column.
                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                          "   FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          "   and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "' for update;\n" +
                          "   sdo_geor.getRasterBlockLocator(gr," + level + "," + band + "," + row + "," + col + ",?," +
                          bexact + "," + bfor + ");\n" +
                          "end;";
                CallableStatement stmt = m_georaster.getConnection().prepareCall(sql);
                // The single placeholder is the BLOB out-argument of the routine.
                stmt.registerOutParameter(1, Types.BLOB);
                stmt.execute();

                // The BLOB may be any LOB the routine returns; it is handed over without being
                // read.
                BLOB blob = (BLOB) stmt.getBlob(1);
                stmt.close();

                return blob;
        }

        /**
         * Same lookup as getRasterBlockLocator, with the parameters in (level, band, row, col)
         * order, but it returns the getBytes() result of the located BLOB instead of the locator.
         */
        public byte[] getRasterBlock(int level, long band, long row, long col, boolean exactSearch, boolean forRead) throws
                        Exception {
                String bexact = "";
                if (exactSearch)
                        bexact = "'TRUE'";
                else
                        bexact = "'FALSE'";

                String bfor = "";
                if (forRead)
                        bfor = "'TRUE'";
                else
                        bfor = "'FALSE'";

                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                          "   FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          "   and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "' for update;\n" +
                          "   sdo_geor.getRasterBlockLocator(gr," + level + "," + band + "," + row + "," + col + ",?," + bexact +
                          "," + bfor + ");\n" +
                          "end;";
                CallableStatement stmt = m_georaster.getConnection().prepareCall(sql);
                stmt.registerOutParameter(1, Types.BLOB);
                stmt.execute();

                // The statement is closed only after the bytes are taken.
                byte[] data = ((BLOB) stmt.getBlob(1)).getBytes();
                stmt.close();

                return data;
        }

        /**
         * Gets the data stored in the specified pyramid level.
         *
         * @param pyramid	Pyramid level.
         * @param tableName	Passed to sdo_geor.getRasterData after the result BLOB; <code>null</code> passes NULL.
         * @param reproject_info 	Values passed as an additional number array; may be <code>null</code>.
         * @return The blob object contained the data.
         */
        public BLOB getRasterData(int pyramid, String tableName, double[] reproject_info) throws Exception {

                // Builds the optional trailing array; for {1, 2} the call gains
                // ",sdo_number_array(1.0,2.0)".
                String reprojectString = "";
                if (reproject_info != null && reproject_info.length > 0) {
                        reprojectString = ",sdo_number_array(";
                        for (int index = 0; index < reproject_info.length; index++) {
                                if (index > 0)
                                        reprojectString += ",";
                                reprojectString += reproject_info[index];
                        }
                        reprojectString += ")";
                }
                // Placeholder 1 is the result BLOB out-argument and 2 is the table name argument
                // that follows it.
                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                          "   FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          "   and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "' for update;\n" +
                          "   sdo_geor.getRasterData(gr," + pyramid + ",?,?" + reprojectString + ");\n" +
                          "end;";
                CallableStatement stmt = m_georaster.getConnection().prepareCall(sql);
                // The routine writes the data into this out-bound BLOB.
                stmt.registerOutParameter(1, Types.BLOB);
                // A null tableName is bound as SQL NULL.
                stmt.setString(2, tableName);
                stmt.execute();

                BLOB blob = (BLOB) stmt.getBlob(1);
                stmt.close();

                return blob;
        }


        /**
         * Copies a bitmap mask from another GeoRaster into band bandNo of this one. The target is
         * locked FOR UPDATE, changed in a local variable, and written back by the UPDATE; the
         * source is only read.
         */
        public void setBitmapMask(int bandNo, JGeoRaster sourceGeoRaster, String forUsingColumns) throws Exception {
                // The second SELECT reads the source object by its own raster id and table, which
                // may be in another schema or table.
                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                          "  gr1 sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                          "  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "' for update;\n" +
                          "   SELECT a." + sourceGeoRaster.getGeoRasterColumn() + " into gr1" +
                          "  FROM " + sourceGeoRaster.getSchemaName() + "." + sourceGeoRaster.getGeoRasterTable() + " a WHERE a." +
                          sourceGeoRaster.getGeoRasterColumn() + "." + "rasterid=" + sourceGeoRaster.getRasterID().doubleValue() +
                          " and a." + sourceGeoRaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          sourceGeoRaster.getRasterDataTable().toUpperCase() + "';\n" +
                          "   sdo_geor.setBitmapMask(gr," + bandNo + ",gr1," + quoteLiteral(forUsingColumns) + ");\n" +
                          "   UPDATE " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a SET a." +
                          m_georaster.getGeoRasterColumn() + "=gr " +
                          "WHERE a." + m_georaster.getGeoRasterColumn() + "." + "rasterid=" +
                          m_georaster.getRasterID().doubleValue() + " and a." + m_georaster.getGeoRasterColumn() +
                          ".RASTERDATATABLE='" + m_georaster.getRasterDataTable().toUpperCase() + "';\n" +
                          "end;";
                PreparedStatement stmt = m_georaster.getConnection().prepareStatement(sql);
                stmt.execute();

                stmt.close();
        }

        /**
         * Returns true when the routine's string result equals TRUE, ignoring case; a NULL result
         * throws a NullPointerException to the caller.
         */
        public boolean validateBlockMBR() throws Exception {
                String sql =
                        "declare\n  gr sdo_georaster;\n" +
                          "begin\n" +
                          "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr" +
                          "  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE a." +
                          m_georaster.getGeoRasterColumn() + "." + "rasterid=" + m_georaster.getRasterID().doubleValue() +
                          " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE='" +
                          m_georaster.getRasterDataTable().toUpperCase() + "' ;\n" +
                          "   ?:=sdo_geor.validateBlockMBR(gr);\n" +
                          "end;";
                CallableStatement stmt = m_georaster.getConnection().prepareCall(sql);
                stmt.registerOutParameter(1, Types.VARCHAR);
                stmt.execute();

                boolean ret;
                // The result is compared as text after upper-casing, so "true" also counts.
                ret = stmt.getString(1).toUpperCase().equals("TRUE");

                stmt.close();

                return ret;
        }


  /**
   * Empties this raster's data table rows and recreates one row per block with an empty BLOB and
   * NULL MBR, for every pyramid level from 0 through the maximum. All deletes and inserts run as
   * one PL/SQL block, so they succeed or fail together.
   */
  public void initRDT() throws Exception {
    // Defaults of 0 apply only for sizes that are never read, such as the block sizes of an
    // untiled raster.
    long rdtHeight = 0, rdtWidth = 0, numberOfBands = 0, bandBlockSize = 0, rowBlockSize = 0, columnBlockSize = 0;
    boolean tiled = false;
    long numPyramid = 0;
    try {
      // Unboxes the dimension sizes; a missing size throws a NullPointerException, which the catch
      // turns into a GeoRasterException.
      rdtWidth = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.COLUMN_DIMENSION);
      rdtHeight = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.ROW_DIMENSION);
      // A raster without a band dimension is treated as one band.
      if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.BAND_DIMENSION) == null)
        numberOfBands = 1;
      else
        numberOfBands = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.BAND_DIMENSION);
      // Any blocking type other than the "none" value counts as tiled.
      tiled = !m_georaster.getMetadataObject().getRasterInfo().getBlockingType().equalsIgnoreCase(RasterInfo.BLOCKING_NONE);
      // The maximum pyramid level, inclusive: 2 means levels 0, 1 and 2.
      numPyramid = m_georaster.getMetadataObject().getRasterInfo().getPyramidMaxLevel();

      // Block sizes are read only for tiled rasters; a missing band block size means all bands
      // share one block.
      if (tiled) {
        columnBlockSize = m_georaster.getMetadataObject().getRasterInfo().getBlockSize(RasterInfo.COLUMN_DIMENSION);
        rowBlockSize = m_georaster.getMetadataObject().getRasterInfo().getBlockSize(RasterInfo.ROW_DIMENSION);
        if (m_georaster.getMetadataObject().getRasterInfo().getBlockSize(RasterInfo.BAND_DIMENSION) == null)
          bandBlockSize = numberOfBands;
        else
          bandBlockSize = m_georaster.getMetadataObject().getRasterInfo().getBlockSize(RasterInfo.BAND_DIMENSION);
      }
    } catch (Exception e) {
      // Any metadata failure is replaced by a GeoRasterException with an empty message.
      throw new GeoRasterException("");
    }

    NUMBER rid = m_georaster.getRasterID();

    // Schema-qualified name used in every statement of the block.
    String rdtTable = m_georaster.getSchemaName() + "." + m_georaster.getRasterDataTable();

    // All statements are appended to one anonymous block so the delete and every insert go to the
    // database in a single call.
    String sql = "begin\n";
    // Removes existing rows for this raster first, so repeated calls do not leave duplicate block
    // rows.
    sql += "delete from " + rdtTable + " where rasterID=" + rid.doubleValue() + ";\n";

    // The loop is inclusive of numPyramid.
    for (int level = 0; level <= numPyramid; level++) {
      // An untiled raster gets a single row per level with band, row and column block number 0.
      if (!tiled)
        sql +=
          "insert into " + rdtTable + " values(" + rid.doubleValue() + "," + level + "," + 0 + "," + 0 + "," + 0 + ",null" +
          ", EMPTY_BLOB()); \n";
      else {
        // factor is 2 to the level, built by doubling to stay in long arithmetic.
        long factor = 1;
        for (int index = 0; index < level; index++)
          factor *= 2;

        // Level sizes round up; example: width 1000 at level 3 gives ceil(125.0) = 125, while 1001
        // gives 126.
        long width = (long)Math.ceil((double) rdtWidth / factor);
        long height = (long)Math.ceil((double) rdtHeight / factor);

        // Block counts also round up, so a partial block at the edge still gets a row; example:
        // 300 rows with 256-row blocks gives 2 row blocks.
        long rowBlockNumber = (long)Math.ceil((double) height / rowBlockSize);
        long columnBlockNumber = (long)Math.ceil((double) width / columnBlockSize);
        long bandBlockNumber = (long)Math.ceil((double) numberOfBands / bandBlockSize);

        // One insert per band, row and column block; example: a 500 by 300 level with 256-cell
        // blocks and one band block gives 2 by 2 = 4 rows.
        for (int row = 0; row < rowBlockNumber; row++) {
          for (int column = 0; column < columnBlockNumber; column++) {
            for (int band = 0; band < bandBlockNumber; band++) {
              // insert new row in RDT table with empty blob
              sql +=
                "insert into " + rdtTable + " values(" + rid.doubleValue() + "," + level + "," + band + "," + row + "," +
                column + ",null" + ", EMPTY_BLOB()); \n";
            }
          }
        }
      }
    }
    // Closes the anonymous block; its size grows with the total number of blocks across all
    // levels.
    sql += "end;\n";
    // A failure throws to the caller and leaves the statement unclosed; the block takes no binds.
    CallableStatement stmt = m_georaster.getConnection().prepareCall(sql);
    stmt.execute();

    stmt.close();

  }


}

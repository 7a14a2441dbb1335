/*
 * Tree node tagged with one of the type constants, holding either a raster file path or the
 * connection and location fields that reach a GeoRaster object in an Oracle database. A DBUSER
 * node's refresh connects with its own credentials and reads all_sdo_geor_sysdata ordered by
 * owner, table, column and raster id. It rebuilds its children as schema, table and column groups
 * with one OBJECT leaf per raster. Each OBJECT leaf copies the user's connection fields, so
 * dropFromDB can delete its row alone and then detach itself through the model's removal event.
 */
package oracle.spatial.georaster.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.NUMBER;

/**
 * GeoRasterTreeNode to represent filesytem/database branch
 */
public class GeoRasterTreeNode extends DefaultMutableTreeNode
{
  /**
   * Type codes are set at construction or by setType and are only compared for equality here.
   */
  public static final int ROOT = 1;
  public static final int DATABASE = 2;
  public static final int INSTANCE = 10;
  public static final int FILESYSTEM = 3;
  public static final int DBUSER = 4;
  public static final int SCHEMA = 5;
  public static final int TABLE = 6;
  public static final int COLUMN = 7;
  public static final int OBJECT = 8;
  public static final int FILE = 9;

  private int m_type;
  /**
   * These fields are package-visible; GeoRasterTreeModel and GeoTreeCellRenderer read them
   * directly.
   */
  String m_filePath;
  String m_hostName = "";
  String m_port = "";
  String m_dbName = "";
  String m_userName = "";
  /**
   * Kept so refresh and dropFromDB can open their own connections.
   */
  String m_password = "";
  String m_schema = "";
  String m_tableName = "";
  String m_columnName = "";
  String m_rasterID = "";
  String m_rdt = "";

  public GeoRasterTreeNode(Object userObj, int type)
  {
    super(userObj);
    m_type = type;
  }

  public boolean isLeaf()
  {
    // OBJECT and FILE nodes are always leaves even with no children; other types are leaves only
    // while they have no children.
    if((m_type != OBJECT) && (m_type != FILE))
       return super.isLeaf();
    else
       return true;
  }

  public void setType(int type)
  {
    m_type = type;
  }

  public int getType()
  {
    return m_type;
  }

  public void setFilePath(String path)
  {
    m_filePath = path;
  }

  public String getFilePath()
  {
    return m_filePath;
  }

  /**
   * Delete a GeoRaster object from database
   */
  public void dropFromDB(GeoRasterTreeModel model)
  {
    // Only OBJECT nodes correspond to a database row.
    if(m_type != OBJECT)
      return;

    Connection conn = null;
    try
    {
      // Thin-driver connection built from the node's own fields; a port string that does not parse
      // as an integer throws into the catch below.
      OracleDataSource ds = new OracleDataSource();

      ds.setDriverType("thin");
      ds.setServerName(m_hostName);
      ds.setDatabaseName(m_dbName);
      ds.setPortNumber(new Integer(m_port).intValue());
      ds.setUser(m_userName);
      ds.setPassword(m_password);

      conn = ds.getConnection();

      // Schema, table and column names are concatenated into the SQL text; the raster id and the
      // upper-cased raster data table name are bound as parameters.
      PreparedStatement pdel = conn.prepareStatement("delete from " +
              m_schema+"."+m_tableName + " a where a."+
              m_columnName+".rasterid = ? and " +
              "a."+m_columnName+".rasterdatatable = ?");
      pdel.setString(1, m_rasterID);
      pdel.setString(2, m_rdt.toUpperCase());
      pdel.executeQuery();
      pdel.close();
    }
    catch(Exception e)
    {
      if(GeoRasterTool.m_debug)
        System.out.println(getClass().getName()+ "-->" +e);
      // A failed delete is reported, and the node stays in the tree.
      JOptionPane.showConfirmDialog(null, "Can't delete the GeoRaster object from DB: " +
                                    e.getMessage(), "Error!", JOptionPane.DEFAULT_OPTION);
      return;
    }
    finally
    {
      try { if (conn != null) conn.close(); } catch (Exception e) { }
    }

    // Reached only after the delete succeeded.
    GeoRasterTreeNode parent = (GeoRasterTreeNode)getParent();

    // The index is taken before remove, because the removal event must report where the node was.
    int rcIndex = parent.getIndex(this);

    parent.remove(this);

    model.fireTreeNodesRemoved(parent, parent.getPath(),
                   new int[]{rcIndex}, new Object[]{this});
  }

  /**
   * Delete a GeoRaster object from the treeNode
   */
  public void dropFromTree(GeoRasterTreeModel model)
  {
    // Removes the node from the tree only, leaving the database untouched; the node must have a
    // parent.
    GeoRasterTreeNode parent = (GeoRasterTreeNode)getParent();

    int rcIndex = parent.getIndex(this);

    parent.remove(this);

    model.fireTreeNodesRemoved(parent, parent.getPath(),
                   new int[]{rcIndex}, new Object[]{this});
  }

  /**
   * Refresh GeoRaster objects tree in GeoRasterBrowser
   *
   * @param getId to retrieve the RasteObjectId
   */
  public void refresh(boolean getId)
  {
    // Only DBUSER nodes reload.
    if(m_type != DBUSER)
      return;

    Connection conn = null;
    try
    {
      OracleDataSource ds = new OracleDataSource();

      ds.setDriverType("thin");
      ds.setServerName(m_hostName);
      ds.setDatabaseName(m_dbName);
      ds.setPortNumber(new Integer(m_port).intValue());
      ds.setUser(m_userName);
      ds.setPassword(m_password);

      conn = ds.getConnection();
      PreparedStatement pstat = conn.prepareStatement("select owner,"+
        "table_name, column_name, raster_id, rdt_table_name from "+
        "all_sdo_geor_sysdata order by owner,table_name,"+
        "column_name,raster_id");

      // Rows come back sorted by owner, table, column and raster id. The group checks below depend
      // on that order, since a new group starts only when a value differs from the previous row's.
      ResultSet rset = pstat.executeQuery();
      GeoRasterTreeNode schemaGroup = null;
      GeoRasterTreeNode tableGroup = null;
      GeoRasterTreeNode columnGroup = null;
      GeoRasterTreeNode rasterObj = null;
      String owner, tab, col, rasterId, rdt = null;
      String prevOwner = "";
      String prevTab = "";
      String prevCol = "";
      String objID = "";
      OraclePreparedStatement pstm;
      // Children are cleared only after the query has run, so a failed connection or query leaves
      // the previous subtree in place.
      removeAllChildren();

      while (rset.next())
      {
        owner = rset.getString(1);
        tab = rset.getString(2);
        col = rset.getString(3);
        rasterId = rset.getString(4);
        rdt = rset.getString(5);
        objID = "";

        // With getId, one extra query per raster fetches its id through sdo_geor.getId, keyed by
        // the raster id as a NUMBER and the upper-cased data table name.
        if(getId)
        {
          pstm = ((OraclePreparedStatement)conn.prepareCall(
               "select sdo_geor.getId(a."+col+") from "+owner+"."+
               tab+" a where a."+col+".rasterid = ? and "+
               "a."+col+".rasterdatatable = ?"));
          pstm.setNUMBER(1, new NUMBER(rasterId));
          pstm.setString(2, rdt.toUpperCase());

          ResultSet rsetID = pstm.executeQuery();

          // A raster without a row gets an empty id rather than ending the refresh.
          objID = rsetID.next() ? rsetID.getString(1) : "";

          pstm.close();
        }
        // A SQL NULL id becomes an empty string, so the leaf label never shows "null".
        if(objID == null)
          objID = "";
        //Add a new schema branch
        if (!owner.equals(prevOwner))
        {
          schemaGroup = new GeoRasterTreeNode(owner,
                                         SCHEMA);
          prevOwner = owner;
          // Resetting prevTab forces a new table group under a new schema even when the table name
          // repeats, for example owner A table T followed by owner B table T.
          prevTab = "";
          this.add(schemaGroup);
        }
        //Add a new table branch
        if (!tab.equals(prevTab))
        {
          tableGroup = new GeoRasterTreeNode(tab,
                                        TABLE);
          prevTab = tab;
          // Likewise, a new table always starts a new column group.
          prevCol = "";
          schemaGroup.add(tableGroup);
        }
        //Add a new column branch
        if (!col.equals(prevCol))
        {
          columnGroup = new GeoRasterTreeNode(col,
                                         COLUMN);
          prevCol = col;
          tableGroup.add(columnGroup);
        }
        //Add a GeoRaster Object
        rasterObj = new GeoRasterTreeNode(objID,
                                          OBJECT);
        // Each leaf copies the credentials and its own location so dropFromDB needs nothing beyond
        // the leaf.
        rasterObj.m_hostName = m_hostName;
        rasterObj.m_port = m_port;
        rasterObj.m_dbName = m_dbName;
        rasterObj.m_userName = m_userName;
        rasterObj.m_password = m_password;
        rasterObj.m_schema = owner;
        rasterObj.m_tableName = tab;
        rasterObj.m_columnName = col;
        rasterObj.m_rasterID = rasterId;
        rasterObj.m_rdt = rdt;
        columnGroup.add(rasterObj);
      }
    }
    catch(Exception e)
    {
      if(GeoRasterTool.m_debug)
        e.printStackTrace();
      // The subtree then holds only what was read before the failure.
      JOptionPane.showConfirmDialog(null, "Can't refresh the GeoRaster objects from DB: " +
                                    e.getMessage(), "Error!", JOptionPane.DEFAULT_OPTION);
    }
    finally
    {
      // Closing the connection also closes its statements and result sets.
      try { if (conn != null) conn.close(); } catch (Exception e) { }
    }
  }

  public String toString()
  {
    // OBJECT labels put the data table and raster id before the user object, for example "RDT=R1
    // RasterID=5  " followed by the id text.
    if(m_type == OBJECT)
      return "RDT=" + m_rdt + " RasterID=" + m_rasterID + "  " +
          super.toString();
    else
      return super.toString();
  }
}

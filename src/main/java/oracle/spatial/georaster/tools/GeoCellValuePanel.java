/*
 * Tracks the mouse over a displayed GeoRaster image, writes the cell's row and column to a status
 * text area, and adds model coordinates for georeferenced rasters. It also lists that cell's value
 * in every layer in a two-column table. setConn must supply the raster, image and database details
 * first; until then mouse movement does nothing. Each move scales the pixel position by the
 * pyramid factor and writes the status line. When a connection exists and the panel is visible, it
 * then runs one sdo_geor.getCellValue query per layer and stores each result in
 * CellValueTableModel.
 */
package oracle.spatial.georaster.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.RenderedImage;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.georaster.GeorFunctionalFittingModel;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.sql.NUMBER;

/**
A panel to show pixel values at each band for a cell (pixel) in a GeoRaster image.
*/
public class GeoCellValuePanel extends JPanel implements MouseMotionListener, MouseListener
{
   /**
    * Codes 0 to 5 and 32 equal the java.awt.image.DataBuffer type constants, so a SampleModel data
    * type can be compared with them directly; codes 6 and up have no DataBuffer equivalent.
    */
   static final int TYPE_BYTE        = 0;
   static final int TYPE_USHORT      = 1;
   static final int TYPE_SHORT       = 2;
   static final int TYPE_INT         = 3;
   static final int TYPE_FLOAT       = 4;
   static final int TYPE_DOUBLE      = 5;
   static final int TYPE_UNDEFINED   = 32;
   static final int TYPE_UBYTE       = 6;
   static final int TYPE_UINT        = 7;

   static final int TYPE_1BIT        = 8;
   static final int TYPE_2BIT        = 9;
   static final int TYPE_4BIT        = 10;

   private CellValuePanel m_cellValuePanel = new CellValuePanel();
   private JScrollPane m_scrollPane;
   private JGeoRaster m_jgeor = null;
   private Connection m_conn= null;
   private RenderedImage m_image;
   /**
    * Mouse positions are multiplied by 2 to this power to reach level-0 cell coordinates.
    */
   private int m_pyramidLevel=0;

   private String m_tableName="";
   private String m_columnName="";
   private String m_rasterID="";
   private String m_rdt="";

   private String m_schema="";
   private JTextArea m_statusArea;
   public GeoCellValuePanel()
   {
      setPreferredSize(new Dimension(180,300));
      setMinimumSize(new Dimension(180,300));
      setBackground(Color.white);
      setLayout(new GridBagLayout());
      m_scrollPane = new JScrollPane(m_cellValuePanel);
      add(m_scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                             GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));
   }
   public void setImage(RenderedImage image)
   {
       m_image = image;
   }
   public void setPyramid(int pyramidLevel)
   {
      m_pyramidLevel=pyramidLevel;
   }
   public void setSchema(String schema)
   {
      m_schema=schema;
   }

   /**
     Invoked when the user clicks the mouse button.
   */
   public void mouseClicked(MouseEvent e)
   {
   }
   /**
     Invoked when the user presses the mouse button.
   */
   public void mousePressed(MouseEvent e)
   {
   }
   /**
     Invoked when the user releases the mouse button.
   */
   public void mouseReleased(MouseEvent e)
   {
   }

   /**
     Invoked when the user places the mouse over the component.
   */
   public void mouseEntered(MouseEvent e)
   {
   }

   /**
     Invoked when the user moves the mouse out of the component.
   */
   public void mouseExited(MouseEvent e)
   {
      // Leaving the image drops the row, column and coordinate parts of the status and keeps only
      // the pyramid level.
      String status="    [pyramid level = "+m_pyramidLevel+"]";
      if (m_statusArea != null)
         m_statusArea.setText(status);
   }
   /**
     Invoked when the user drags the mouse over the component.
   */
   public void mouseDragged(MouseEvent e)
   {
      // Dragging is handled like moving, so values keep updating during a drag.
      mouseMoved(e);
   }
   /**
     Invoked when the user moves the mouse over the component.
   */
   public void mouseMoved(MouseEvent e)
   {
      // No image or raster means setConn has not supplied them yet.
      if (m_image==null || m_jgeor==null)
	 return;
      double x=e.getX();
      double y=e.getY();
      JGeoRasterMeta meta = m_jgeor.getMetadataObject();
      int factor= (int) Math.pow(2, m_pyramidLevel);
      // Positions past the raster's extent are ignored: at level 2 with 1000 columns, x=249 passes
      // (250*4=1000) but x=250 does not (1004).
      if ((x+1)*factor>m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(1)) return;
      if ((y+1)*factor>m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(0)) return;
      // row and col are offset by the upper-left coordinate but not scaled, so they are cell
      // indexes at the current pyramid level, the same values the getCellValue query uses below.
      long col = (int)x + m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      long row = (int)y + m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      double colCoordinate=0f;
      double rowCoordinate=0f;
	// With a CENTER model coordinate location, a level cell's centre maps to level-0 space as
	// (x+0.5)*factor-0.5, so level 1 and x=3 give 6.5; otherwise the upper-left corner x*factor,
	// here 6, is used.
	if (meta != null && meta.getSpatialReferenceInfo() != null &&
	    meta.getSpatialReferenceInfo().getModelCoordinateLocation() != null &&
	    meta.getSpatialReferenceInfo().getModelCoordinateLocation().trim().equalsIgnoreCase("CENTER"))
      {
	colCoordinate=(x+0.5)*factor-0.5+
	   m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
	rowCoordinate=(y+0.5)*factor-0.5+
	   m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
      }
      else
      {
	colCoordinate=x*factor+
	   m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
	rowCoordinate=y*factor+
	   m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
      }

      String status="    [pyramid level = "+m_pyramidLevel+"]"+
                             "\t[col = "+col+
                             ", row = "+row+"]";
      // Model coordinates are appended only when the raster is marked georeferenced and has a
      // functional fitting model.
      if (meta != null && meta.getSpatialReferenceInfo() != null &&
	  meta.getSpatialReferenceInfo().isReferenced() != null &&
          meta.getSpatialReferenceInfo().isReferenced().booleanValue())
      {
         GeorFunctionalFittingModel funcFitModel = meta.getSpatialReferenceInfo().getFunctionalFittingModel();

         if(funcFitModel != null)
         {
            double modelX = 0.0;
            double modelY = 0.0;
            // for high (>2) order functional fitting model, we must use another overloaded function to get model coordinate
            if (((Integer)funcFitModel.getRowNumerator().elementAt(1)).intValue() > 2 ||
           ((Integer)funcFitModel.getRowDenominator().elementAt(1)).intValue() > 2||
           ((Integer)funcFitModel.getColNumerator().elementAt(1)).intValue() > 2||
           ((Integer)funcFitModel.getColDenominator().elementAt(1)).intValue() > 2)
            {
               modelX = meta.getSpatialReferenceInfo().getModelCoordinate(rowCoordinate,colCoordinate,0L,0.0)[0];
               modelY = meta.getSpatialReferenceInfo().getModelCoordinate(rowCoordinate,colCoordinate,0L,0.0)[1];
            }
            else
            {
               modelX = meta.getSpatialReferenceInfo().getModelCoordinate(rowCoordinate,colCoordinate,0L)[0];
               modelY = meta.getSpatialReferenceInfo().getModelCoordinate(rowCoordinate,colCoordinate,0L)[1];
            }
            status+="\t[x = "+modelX+
                             ", y = "+modelY+"]";
         }
      }
      // The status is written before any database work, so coordinates still show without a
      // connection or when a query fails.
      if (m_statusArea != null)
	 m_statusArea.setText(status);
      if (!this.isVisible() || m_conn == null) return;
      OracleCallableStatement cstmt=null;
      try{
         // The SampleModel type is the fallback; a cell depth with a known prefix overrides it,
         // for example 32BIT_U selects TYPE_UINT, which has no DataBuffer equivalent.
         int srcType=m_image.getSampleModel().getDataType();
         String cellDepth=meta.getRasterInfo().getCellDepth();
         if (cellDepth.startsWith("8BIT_U"))
             srcType=TYPE_BYTE;
         else if (cellDepth.startsWith("16BIT_U"))
             srcType=TYPE_USHORT;
         else if (cellDepth.startsWith("16BIT_S"))
             srcType=TYPE_SHORT;
         else if (cellDepth.startsWith("32BIT_U"))
             srcType=TYPE_UINT;
         else if (cellDepth.startsWith("32BIT_REAL"))
             srcType=TYPE_FLOAT;
         else if (cellDepth.startsWith("64BIT_REAL"))
             srcType=TYPE_DOUBLE;

         // A fresh vector drops earlier values, so rows from a raster with more layers do not
         // linger.
         m_cellValuePanel.m_model.m_value = new Vector();
         // The loop bound is the layer count plus one: a band dimension of 3 gives dimSize 4, so i
         // runs 1 to 3, querying layers 0 to 2 into table rows 1 to 3.
         int dimSize = 2; //defaults to a single band
         if (this.m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(2)!= null)
            dimSize = this.m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(2).intValue()+1;
         for (int i=1; i<dimSize; i++)
         {
            int layerNo = i-1;
            String sql;

            // The placeholders are the pyramid level, row, column and layer passed to
            // getCellValue, then the raster id and raster data table that pick the one matching
            // row.
            sql="select sdo_geor.getCellValue(a."+ m_columnName +",?,?,?,?) from "+m_schema+"."+m_tableName+" a where a."+ m_columnName +".rasterid = ? and a."+ m_columnName +".rasterdatatable = ?";

            cstmt=(OracleCallableStatement)m_conn.prepareCall(sql);
            cstmt.setInt(1, m_pyramidLevel);//in
            cstmt.setLong(2, row);  //in
            cstmt.setLong(3,col); //in
            cstmt.setInt(4, layerNo); //in

            cstmt.setNUMBER(5, new NUMBER(m_rasterID)); //raster id, in
            cstmt.setString(6, m_rdt.toUpperCase());//rdt name, in

            ResultSet rset = cstmt.executeQuery();

            // If no row comes back this layer gets no value; a later layer's setValueAt pads its
            // slot with an empty string.
            if (rset.next())
            {
              switch (srcType)
              {
                    case TYPE_BYTE:
                         // Narrowing to byte and then masking keeps the low 8 bits as 0 to 255, so
                         // 200 becomes (byte)-56 and back to 200.
                         byte tmpByteVal = (byte)rset.getInt(1);
                         
                         m_cellValuePanel.m_model.setValueAt(String.valueOf(tmpByteVal&0xff), i, 1);
                         break;
                    case TYPE_USHORT:
                         int tmpUShortVal = rset.getInt(1);
                         // Masking keeps the low 16 bits, giving 0 to 65535.
                         m_cellValuePanel.m_model.setValueAt(String.valueOf(tmpUShortVal&0xffff), i, 1);
                         break;
                    case TYPE_SHORT:
                         m_cellValuePanel.m_model.setValueAt(String.valueOf(rset.getShort(1)), i, 1);
                         break;
                    case TYPE_INT:
                         m_cellValuePanel.m_model.setValueAt(String.valueOf(rset.getInt(1)), i, 1);
                         break;
                    case TYPE_UINT:
                         // Read as long, so values above 2^31-1 keep their sign.
                         m_cellValuePanel.m_model.setValueAt(String.valueOf(rset.getLong(1)), i, 1);
                         break;
                    case TYPE_FLOAT:
                         m_cellValuePanel.m_model.setValueAt(String.valueOf(rset.getFloat(1)), i, 1);
                         break;
                    case TYPE_DOUBLE:
                         m_cellValuePanel.m_model.setValueAt(String.valueOf(rset.getDouble(1)), i, 1);
                         break;
                    // An undefined type stops here without filling further layers or refreshing
                    // the table.
                    case TYPE_UNDEFINED:
                         rset.close();
                         cstmt.close();
                         return;
                    default:
                         break;
              }
            }
            rset.close();
            cstmt.close();
         }
         // The model's listener methods are empty, so it fires no change events; the table must be
         // repainted and revalidated explicitly to show new values and row counts.
         m_cellValuePanel.m_table.repaint();
         m_cellValuePanel.repaint();
         m_cellValuePanel.m_table.revalidate();
         m_cellValuePanel.revalidate();
      }
      catch(SQLException sqe)
      {
           // An exception on any layer skips the remaining layers, and the open statement is
           // closed here; messages print only in debug mode.
           if (GeoRasterTool.m_debug)
           {
              System.out.println(this.getClass().getName()+"-->"+sqe);
              sqe.printStackTrace();
           }
           try{
	       if (cstmt != null)
	          cstmt.close();
           }
           catch(SQLException sqe2)
           {
             if (GeoRasterTool.m_debug)
                System.out.println(this.getClass().getName()+"-->"+sqe2);
           }
      }
   }

   /**
    * Supplies everything mouseMoved needs; the schema comes separately from setSchema and prefixes
    * the table name in the query.
    */
   public void setConn(Connection conn, JGeoRaster jgeor, String tableName, 
   String columnName, String rasterID, String rdt, 
   int pyramidLevel, RenderedImage image, JTextArea status)
   {
      m_conn = conn;
      m_jgeor=jgeor;
      m_image=image;
      m_tableName=tableName;
      m_columnName=columnName;
      m_rasterID=rasterID;
      m_rdt=rdt;
      m_pyramidLevel=pyramidLevel;
      m_statusArea = status;
   }

   class CellValuePanel extends JPanel
   {
      CellValueTableModel m_model = new CellValueTableModel();
      JTable m_table = new JTable(m_model);

      CellValuePanel() {
         super();
         setBackground(Color.white);
         setLayout(new GridBagLayout());
         DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
         renderer.setHorizontalAlignment(JLabel.CENTER);
         // getColumnClass returns Object for both columns, so registering the centring renderer
         // for that class covers every cell.
         m_table.setDefaultRenderer(m_table.getColumnClass(0), renderer);

         add(m_table, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                             GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));
      }
   }

   /**
   CellValueTableModel class defines a JTable model to show pixel values for a cell 
   in a single table.
   */
   class CellValueTableModel implements TableModel{
      /**
       * Holds the value column; element i-1 belongs to table row i because row 0 repeats the
       * column titles.
       */
      private Vector m_value = new Vector();

    // returns number of layers plus one header 
    public int getRowCount()
    {
	return m_value.size()+1;
    }
    public int getColumnCount()
    {
       return 2;
    }
    public String getColumnName(int columnIndex)
    {
       if (columnIndex == 0)
          return "Layer";
       else
          return "Value";
    }
    public Class getColumnClass(int columnIndex)
    {
       try{
          return Class.forName("java.lang.Object");
       }
       catch(Exception e)
       {
         return null;
       }
    }
    public boolean isCellEditable(int rowIndex,int columnIndex)
    {
       return false;
    }
   public Object getValueAt(int rowIndex,int columnIndex)
   {
       // Row 0 repeats the column titles as a data row, since the JTable sits in a plain panel
       // where Swing shows no header of its own.
       if (rowIndex==0)
       {
          if (columnIndex==0)
             return "Layer";
          else
             return "Value";
       }
       else
       {
          // Column 0 labels each row with its own index, so row 1 reads 1 for layer 0.
          if (columnIndex==0)
             return ""+rowIndex;
          else
             return m_value.elementAt(rowIndex-1);
       }
   }
   /**
    * Only column 1 of data rows is written; a short vector is padded with empty strings first, so
    * setValueAt(v,3,1) on an empty vector adds three blanks and then replaces the third with v,
    * leaving size 3.
    */
   public void setValueAt(Object aValue,int rowIndex,int columnIndex)
   {
      if (columnIndex!=1 || rowIndex <1)
	 return;
      else
      {
	 if (rowIndex > m_value.size())
	 {
	    int missing = rowIndex-m_value.size();
	    for (int i=0; i<missing; i++)
	       m_value.add("");
	 }
	  m_value.remove(rowIndex-1);
	   m_value.insertElementAt(aValue, rowIndex-1);
      }

   }
   /**
    * Listeners are not stored, so this model never notifies the table of changes.
    */
   public void addTableModelListener(TableModelListener iml)
   {

   }
   public void removeTableModelListener(TableModelListener iml)
   {

   }

   }

}

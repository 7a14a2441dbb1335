/*
 * Renders each GeoRasterTreeNode as one reused JLabel whose icon and text are chosen by the node's
 * type. Most types add a prefix such as SCHEMA: or TABLE: before the node's text. Icons are loaded
 * from the image folder beside this class on every call. The label is sized to its text and tinted
 * light blue when selected. Values that are not GeoRasterTreeNode instances get the label as the
 * previous call left it.
 */
package oracle.spatial.georaster.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * GeoTreeCellRenderer to set treeNode icons
 */
public class GeoTreeCellRenderer extends JLabel implements TreeCellRenderer
{
   /**
    * Render a new GeoRasterTreeCellRenderer
    */
   public GeoTreeCellRenderer() 
   {
     // Opaque, so the background set for selection is actually painted.
     super();
     setPreferredSize(new Dimension(160, 20));
     setOpaque(true);
     setBackground(Color.white);
   }

  /**
   * Returns the a configured component, based on the tree, selected and
   * expanded.
   */
   public Component getTreeCellRendererComponent(JTree tree,
                                                 Object value,
                                                 boolean selected,
                                                 boolean expanded,
                                                 boolean leaf, int row, 
					         boolean hasFocus) 
   {
     // Non-node values return the label unchanged, keeping the previous text and icon.
     if( !(value instanceof GeoRasterTreeNode) )
       return this;

     ImageIcon icon;
     String label = "";
     // The root image is the default for any type not matched below, with an empty label; ROOT
     // itself clears the icon.
     icon = new ImageIcon(getClass().getResource("image/root.jpg"));
     GeoRasterTreeNode treeNode = (GeoRasterTreeNode)value;
     if(treeNode.getType() == GeoRasterTreeNode.ROOT)
     {
       label = "Rasters List";
       icon = null;
     }
     else if(treeNode.getType() ==
                     GeoRasterTreeNode.DATABASE)
     {
       label = "GEORASTER OBJECTS";
       icon = new ImageIcon(getClass().getResource("image/database.jpg"));
     }
     else if(treeNode.getType() ==
                     GeoRasterTreeNode.INSTANCE)
     {
       // Joins host, port and database name, for example "DATABASE INSTANCE@host1::1521::db1".
       label = "DATABASE INSTANCE@"+ 
           treeNode.m_hostName + "::" +
           treeNode.m_port + "::" +
           treeNode.m_dbName;
       icon = new ImageIcon(getClass().getResource("image/instance.jpg"));
     }
     else if(treeNode.getType() ==
                     GeoRasterTreeNode.FILESYSTEM)
     {
       label = "RASTER FILES";
       icon = new ImageIcon(getClass().getResource("image/filesystem.jpg"));
     }
     else if(treeNode.getType() ==
                     GeoRasterTreeNode.DBUSER)
     {
       label = "USER: "+value.toString();
       icon = new ImageIcon(getClass().getResource("image/user.jpg"));
     }
     else if(treeNode.getType() ==
                     GeoRasterTreeNode.SCHEMA)
     {
       label = "SCHEMA: "+value.toString();
       icon = new ImageIcon(getClass().getResource("image/schema.jpg"));
     }
     else if(treeNode.getType() ==
                     GeoRasterTreeNode.TABLE)
     {
       label = "TABLE: "+value.toString();
       icon = new ImageIcon(getClass().getResource("image/table.jpg"));
     }
     else if(treeNode.getType() ==
                     GeoRasterTreeNode.COLUMN)
     {
       label = "COLUMN: "+value.toString();
       icon = new ImageIcon(getClass().getResource("image/column.jpg"));
     }
     else if(treeNode.getType() ==
                     GeoRasterTreeNode.OBJECT)
     {
       // OBJECT nodes already carry the RDT and raster id in toString, so no prefix is added.
       icon = new ImageIcon(getClass().getResource("image/object.jpg"));
       label = value.toString();
     }
     else if(treeNode.getType() ==
                     GeoRasterTreeNode.FILE)
     {
       icon = new ImageIcon(getClass().getResource("image/object.jpg"));
       label = "FILE: "+value.toString();
     }
     // The width is the text width plus 30, for example 120 px of text gives 150x20. It is
     // measured with the label's font, so labels shown before the first paint are not cut.
     int stringWidth = getFontMetrics(getFont()).stringWidth(label);
     setPreferredSize(new Dimension(30+stringWidth, 20));
 
     setIcon(icon);
     setText(label);
     setToolTipText(label);
     // The same label paints every row, so the background is set on each call; otherwise a
     // selected row's color would carry over to the next row.
     if(selected)
       setBackground(new Color(204,204,255));
     else
       setBackground(Color.white);
     return this;
   }
}

/*
 * Shows a GeoRaster image in a scrollable panel but fetches only the part in view. setJGeoRaster
 * sizes the inner ImagePanel to the full raster, so the scroll pane's scrollbars span the whole
 * image, and then fetches the window at the origin. Each completed scrollbar change fetches a new
 * window at the scroll offset. ImagePanel keeps the last fetched image with its pixel origin and
 * paints it shifted by that origin, so it lands under the viewport.
 */
package oracle.spatial.georaster.samples;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.spatial.georaster.JGeoRaster;

/**
JGeoRaster viewer.  Supports vertical and horizontal scrollbars to pan over the image.
*/
public class Viewer extends JPanel implements AdjustmentListener
{
   private ImagePanel m_imagePanel = new ImagePanel();
   JScrollPane m_scrollPane;
   JGeoRaster m_jgeor;
   /**
    * Scroll offsets of the last fetch; adjustmentValueChanged compares against them to skip events
    * that leave both scrollbars where they were.
    */
   int x=0;
   int y=0;

   public Viewer()
   {
      super();
      setLayout(new GridBagLayout());
      m_scrollPane = new JScrollPane(m_imagePanel);
      add(m_scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                             GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));
      m_scrollPane.setVisible(true);
      m_scrollPane.getHorizontalScrollBar().setUnitIncrement(8);
      m_scrollPane.getVerticalScrollBar().setUnitIncrement(8);
      m_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      m_scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      // Both scrollbars report to this viewer, so panning in either direction reaches
      // adjustmentValueChanged.
      m_scrollPane.getHorizontalScrollBar().addAdjustmentListener(this);
      m_scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
   }

   public void setJGeoRaster(JGeoRaster jgeor)
   {
      m_jgeor = jgeor;
      // Dimension 1 gives the column count (width) and dimension 0 the row count (height).
      long imageWidth=m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(1);
      long imageHeight=m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(0);
      m_imagePanel.setPreferredSize(new Dimension((int) imageWidth,(int)imageHeight));
      // Scrollbars return to the origin so the window fetched at 0,0 matches the view; these
      // setValue calls can themselves fire adjustment events.
      m_scrollPane.getHorizontalScrollBar().setValue(0);
      m_scrollPane.getVerticalScrollBar().setValue(0);
      m_imagePanel.fetchImage(m_jgeor, 0, 0);
      // revalidate lets the scroll pane pick up the new preferred size and resize its scrollbars.
      m_imagePanel.revalidate();
   }
 /**
   * Invoked when the panel scrolls.
   */
   public void adjustmentValueChanged(AdjustmentEvent e)
   {
      // While a scrollbar is being dragged, getValueIsAdjusting is true, so fetching waits until
      // the drag ends; before a raster is set nothing happens.
      if ((m_jgeor!= null) && !e.getValueIsAdjusting()) {
         if ((m_scrollPane.getHorizontalScrollBar().getModel().getValue()!=x) ||
          (m_scrollPane.getVerticalScrollBar().getModel().getValue()!=y))
          {
             y = m_scrollPane.getVerticalScrollBar().getModel().getValue();
             x = m_scrollPane.getHorizontalScrollBar().getModel().getValue();
             m_imagePanel.fetchImage(m_jgeor, x, y);
          }
      }
   }

   class ImagePanel extends JPanel
   {
      RenderedImage m_image = null;
      int m_oriPixX=0;
      int m_oriPixY=0;

      ImagePanel() {
         super();
         setBackground(new Color(50, 50, 50));
      }
      /**
       * Requests rows oriPixY to min(oriPixY+600, last row) and columns oriPixX to
       * min(oriPixX+800, last column); with 500 columns and oriPixX 100, columns 100 to 499 are
       * read. A null result returns false and keeps the previous image.
       */
      private boolean fetchImage(JGeoRaster jgeor, int oriPixX, int oriPixY)
      {
         try{
            // fetch a base image (pyramid level 0)
            RenderedImage image = jgeor.getGeoRasterImageObject().getRasterImage(0, oriPixY,
               oriPixX, (int)Math.min(oriPixY+600,
          jgeor.getMetadataObject().getRasterInfo().getDimensionSize(0)-1),
               (int)Math.min(oriPixX+800,jgeor.getMetadataObject().getRasterInfo().getDimensionSize(1)-1),
               new long[4]);
            if (image == null)
            {
              return false;
            }
            m_image = image;
            m_oriPixX = oriPixX;
            m_oriPixY = oriPixY;
         }
         catch (Exception e)
         {
              e.printStackTrace();
         }
         repaint();
         return true;
      }
      public void paint(Graphics g)
      {
         try{
            super.paint(g);
            if (m_image != null)
            {
               // The fetched image's own coordinates start at 0, so translating by the fetch
               // origin draws it at the raster position now under the viewport.
               AffineTransform at = AffineTransform.getTranslateInstance(m_oriPixX, m_oriPixY);
               ((Graphics2D)g).drawRenderedImage(m_image, at);
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }
}

/*
 * Shows three side-by-side single-selection lists, labeled Red, Green and Blue, from which the
 * user picks which raster band feeds each display channel. setList fills every list with the band
 * numbers of the given JGeoRaster and preselects the bands its image object currently maps. The
 * Refresh button then writes the selected positions back to that image object and asks the image
 * panel to redraw. setList must have run with a non-null raster before the button does anything,
 * since actionPerformed returns early while no raster is stored.
 */
package oracle.spatial.georaster.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import oracle.spatial.georaster.JGeoRaster;

/**
 * Multiple bands/layers mapping panel
 */
public class GeoLayerMappingPanel extends JPanel implements ActionListener {

  /**
   * Each list holds the band numbers as text, so a list's selected index is always the band number
   * minus one.
   */
  private JList m_redList = new JList();
  private JList m_greenList = new JList();
  private JList m_blueList = new JList();
  /**
   * Both are set by setList and used together by actionPerformed, which needs the raster and the
   * panel that draws it.
   */
  private GeoImagePanel m_imagePanel = null;
  private JGeoRaster    m_jgeor = null;
  private GeoRasterTool m_georasterTool = null;

  public GeoLayerMappingPanel(GeoRasterTool georasterTool)
  {
    // Preferred and minimum size are the same 180x300, so a layout that honours minimum sizes does
    // not shrink the panel below it.
    Dimension size = new Dimension(180, 300);
    setPreferredSize(size);
    setMinimumSize(size);
    setBackground(Color.white);
    setLayout(new BorderLayout());
    JPanel centerPanel = new JPanel(new GridBagLayout());
    JPanel southPanel = new JPanel(new BorderLayout());
    JButton refreshButton = new JButton(" Refresh ");
    // The panel itself handles the click, through actionPerformed.
    refreshButton.addActionListener(this);
    refreshButton.setMnemonic('U');
    refreshButton.setBorder(BorderFactory.createRaisedBevelBorder());
    JPanel refreshPanel = new JPanel(new GridBagLayout());
    refreshPanel.add(refreshButton,
      new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 3), 0, 0));
    southPanel.add(refreshPanel, BorderLayout.EAST);
    this.add(centerPanel, BorderLayout.CENTER);
    this.add(southPanel, BorderLayout.SOUTH);

    JLabel redLabel = new JLabel("Red");
    redLabel.setHorizontalAlignment(SwingConstants.CENTER);
    JScrollPane redScrollPane = new JScrollPane(m_redList);
    JPanel redPanel = new JPanel(new BorderLayout());
    redPanel.add(redLabel, BorderLayout.NORTH);
    redPanel.add(redScrollPane, BorderLayout.CENTER);
    // The three columns share one row with equal weightx 1.0 and BOTH fill, so they split the
    // width evenly and take the full height.
    centerPanel.add(redPanel, 
      new GridBagConstraints(0,0,1,1,1.0, 10.0, GridBagConstraints.CENTER,
                             GridBagConstraints.BOTH, 
                             new Insets(0,0,0,0), 0,0));

    JLabel greenLabel = new JLabel("Green");
    greenLabel.setHorizontalAlignment(SwingConstants.CENTER);
    JScrollPane greenScrollPane = new JScrollPane(m_greenList);
    JPanel greenPanel = new JPanel(new BorderLayout());
    greenPanel.add(greenLabel, BorderLayout.NORTH);
    greenPanel.add(greenScrollPane, BorderLayout.CENTER);
    centerPanel.add(greenPanel, 
      new GridBagConstraints(1,0,1,1,1.0, 10.0, GridBagConstraints.CENTER,
                             GridBagConstraints.BOTH, 
                             new Insets(0,0,0,0), 0,0));

    JLabel blueLabel = new JLabel("Blue");
    blueLabel.setHorizontalAlignment(SwingConstants.CENTER);
    JScrollPane blueScrollPane = new JScrollPane(m_blueList);
    JPanel bluePanel = new JPanel(new BorderLayout());
    bluePanel.add(blueLabel, BorderLayout.NORTH);
    bluePanel.add(blueScrollPane, BorderLayout.CENTER);
    centerPanel.add(bluePanel, 
      new GridBagConstraints(2,0,1,1,1.0, 10.0, GridBagConstraints.CENTER,
                             GridBagConstraints.BOTH, 
                             new Insets(0,0,0,0), 0,0));

    // Single selection makes getSelectedIndex name exactly one band per channel, or -1 when
    // nothing is selected.
    m_redList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_greenList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_blueList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    m_georasterTool = georasterTool;
  }

  /**
   * Set image panel and JGeoRaster object into the mapping panel 
   *
   * @param imagePanel image panel object
   * @param jgeor the image georaster object
   */
  public void setList(GeoImagePanel imagePanel, JGeoRaster jgeor)
  {
    m_imagePanel = imagePanel;
    // A null raster still replaces the image panel but keeps the previous raster and list
    // contents.
    if( jgeor == null)
      return;
    m_jgeor = jgeor;

    // size of the band dimension
    Long layers = 
       jgeor.getMetadataObject().getRasterInfo().getDimensionSize(2);
    // A null size falls back to one band.
    int bandCount = 1;
    if(layers != null)
      bandCount = layers.intValue();

    String [] bands = new String[bandCount];

    // Labels are 1-based, for example 3 bands give the entries "1", "2" and "3".
    for(int i=0; i<bandCount; i++)
      bands[i] = (new Integer(i+1)).toString();

    m_redList.setListData(bands);
    // Channel numbers in the image object are 1-based, so a red channel of band 2 selects index 1.
    m_redList.setSelectedIndex(jgeor.getGeoRasterImageObject().getRed() - 1);
    m_redList.revalidate();
    m_greenList.setListData(bands);
    m_greenList.setSelectedIndex(jgeor.getGeoRasterImageObject().getGreen() - 1);
    m_greenList.revalidate();
    m_blueList.setListData(bands);
    m_blueList.setSelectedIndex(jgeor.getGeoRasterImageObject().getBlue() - 1);
    m_blueList.revalidate();
  }

  /**
   * Applies the selected band mapping and redraws the image
   */
  public void actionPerformed(ActionEvent evt) 
  {
    if(m_jgeor == null)
      return;

    // Adding one turns the list position back into a band number: index 0 gives band 1. With no
    // selection the index is -1 and the channel is set to 0.
    m_jgeor.getGeoRasterImageObject().setRed(m_redList.getSelectedIndex() + 1);
    m_jgeor.getGeoRasterImageObject().setGreen(m_greenList.getSelectedIndex() + 1);
    m_jgeor.getGeoRasterImageObject().setBlue(m_blueList.getSelectedIndex() + 1);
    // The redraw comes after all three channels are set, so the image reflects the whole new
    // mapping at once.
    m_imagePanel.updateImagePanel();
  }
}

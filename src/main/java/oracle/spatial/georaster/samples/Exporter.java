/*
 * Asks the user for a target file and writes the GeoRaster's image to it as an uncompressed TIFF.
 * Exporter holds the JGeoRaster, and each showDialog call builds a fresh modal GeoExporterDialog.
 * Its Browse button opens a file chooser limited by ImageFileFilter. Its OK button checks the
 * name, adds a .tif suffix when it is absent, encodes image 0 with the JAI TIFF encoder, and
 * closes the dialog only on success. Any error leaves the dialog open so the user can correct the
 * name and retry.
 */
package oracle.spatial.georaster.samples;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import oracle.spatial.georaster.JGeoRaster;

/**
 * Dialog for exporting a raster image to a file
 */

public class Exporter {
  
  /**
   * The raster to export; the inner dialog reads it when OK is pressed, so it must be set before
   * showDialog is called.
   */
  private JGeoRaster m_jgeor=null;

  /** Constructor
   * @param jgeor the JGeoRaster to export.
   */
  public Exporter(JGeoRaster jgeor) {
    m_jgeor = jgeor;
  }

  /**
  * Displays the export dialog
  */
  public void showDialog() {
    // A new dialog is built on every call, so the remembered browse directory and the typed name
    // do not carry over between showings.
    GeoExporterDialog dialog = new GeoExporterDialog();
    // The dialog is modal, so this call blocks until OK succeeds or Cancel disposes the dialog.
    dialog.show();
  }
  
  /**
   * A class to display the export dialog
   * 
   * @see javax.swing.JDialog
   * @see java.awt.event.ActionListener
   */
    
  class GeoExporterDialog extends JDialog implements ActionListener {
    /**
     * The combo box offers only TIFF, and its selection is never read; the export always writes
     * TIFF.
     */
    JComboBox m_fileType = new JComboBox();
    JTextField m_fileName = new JTextField();
    JButton m_browse = new JButton();
    
    /**
     * Directory last used in the file chooser; null until the first approved browse, which makes
     * the chooser open in the user's default directory.
     */
    String m_currentDir = null;
    boolean m_ret = false;
  
    public GeoExporterDialog() throws HeadlessException {
      init();
    }

    /**
     * Initializes the dialog
     */
    private void init() {
      // Modal, so showDialog does not return until the dialog is disposed.
      setModal(true);
      setTitle("Export to a file");
      setSize(500, 140);
      setResizable(false);

      JPanel jPanel = new JPanel(new BorderLayout());
      JPanel jPanel1 = new JPanel(new GridBagLayout());
      jPanel1.setBorder(new EmptyBorder(6,6,0,6));
      jPanel.add(jPanel1,BorderLayout.NORTH);


      JLabel label = new JLabel("File type:");
      jPanel1.add(label, new GridBagConstraints(0, 0, 2, 1, 0, 0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
      m_fileType.addItem("TIFF");
      jPanel1.add(m_fileType, new GridBagConstraints(2, 0, 6, 1, 1.0, 0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
      label.setDisplayedMnemonic('f');
      label.setLabelFor(m_fileType);




      JLabel label1 = new JLabel("File name:");
      jPanel1.add(label1, new GridBagConstraints(0, 1, 2, 1, 0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
      m_fileName.setText("");
      jPanel1.add(m_fileName, new GridBagConstraints(2, 1, 5, 1, 1.0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
      label1.setDisplayedMnemonic('i');
      label1.setLabelFor(m_fileName);

      m_browse.setMnemonic('B');
      m_browse.setText("Browse");
      jPanel1.add(m_browse, new GridBagConstraints(7, 1, 1, 1, 0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));

      jPanel1.setBounds(6,6,6,6);
      jPanel1.setBorder(BorderFactory.createRaisedBevelBorder());

      JPanel jPanel2 = new JPanel(new GridBagLayout());
      final JButton okButton = new JButton("  OK   ");
      final JButton cancelButton = new JButton("Cancel");
      okButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Delegates to a method that closes the dialog only when the export succeeds.
            okButton_actionPerformed(e);
          }
        }
      );

      cancelButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Cancel closes the dialog without writing anything, which releases the blocked
            // showDialog call.
            dispose();
          }
        }
      );
      jPanel2.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 3), 0, 0));
      jPanel2.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 6, 6), 0, 0));
      okButton.requestFocus();

      JPanel buttPanel = new JPanel(new BorderLayout());
      buttPanel.add(jPanel2, BorderLayout.EAST);
      buttPanel.setBorder(BorderFactory.createRaisedBevelBorder());
      jPanel.add(buttPanel, BorderLayout.SOUTH);

      getContentPane().add(jPanel);
      // The dialog itself listens to Browse; its actionPerformed checks the event source, so other
      // sources are ignored there.
      m_browse.addActionListener(this);

      okButton.setDefaultCapable(true);
      // Pressing Enter anywhere in the dialog triggers OK.
      getRootPane().setDefaultButton(okButton);
      
      setLocation(150, 150);
    }
    
    /**
     * Only the Browse button reaches this handler; OK and Cancel have their own anonymous
     * listeners.
     */
    public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();
      if (source == m_browse) {
        JFileChooser jfc = new JFileChooser(m_currentDir);
        // Type 0 lists directories and files ending in "tif", so the user can navigate and pick an
        // existing TIFF to overwrite.
        jfc.setFileFilter(new ImageFileFilter(0));
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
          m_fileName.setText(jfc.getSelectedFile().getAbsolutePath());
          // The directory is kept only for the next Browse within this same dialog instance.
          m_currentDir = jfc.getCurrentDirectory().getAbsolutePath();
        }
      }
    }
    

    /**
     * Exports the raster image to a TIFF file.
     *
     * @param e the ActionEvent.
     */
    private void okButton_actionPerformed(ActionEvent e) {
      String ret;
      // A blank or whitespace-only name is rejected before any image is fetched or any file is
      // opened.
      if ((ret=checkForNullValues())!=null) {
        JOptionPane.showConfirmDialog(this, ret, "Error!", JOptionPane.PLAIN_MESSAGE);
        return;
      }

      try {
        RenderedImage rasterImage = m_jgeor.getGeoRasterImageObject().getRasterImage(0);
        String fileName = m_fileName.getText().trim();
        // Appends the suffix unless the name already ends in ".tif" in any case: "scene" becomes
        // "scene.tif" and "A.TIF" stays as it is, but "x.tiff" becomes "x.tiff.tif".
        if (!fileName.toLowerCase().endsWith(".tif")) fileName += ".tif";
        // FileOutputStream truncates an existing file of that name, and try-with-resources closes
        // the stream even when encoding throws.
        try (FileOutputStream outFile = new FileOutputStream(fileName)) {
        //writes the image as an TIFF file

        TIFFEncodeParam tiffEnc = new TIFFEncodeParam();
	// Writes raw samples with no compression.
	tiffEnc.setCompression(TIFFEncodeParam.COMPRESSION_NONE);
        ImageEncoder encoder = ImageCodec.createImageEncoder("TIFF",outFile, tiffEnc);
        encoder.encode(rasterImage);
        }
      }catch (Exception exc) {
        // Any exception lands here, including a failure to fetch the image; the output file may
        // already exist, partly written, because the stream is closed but not removed.
        System.out.println("IOException at encoding...");
        // The failure is shown and the dialog stays open, as for a missing name.
        JOptionPane.showConfirmDialog(this, "Can't export the GeoRaster object: " + exc, "Error!",
                                    JOptionPane.PLAIN_MESSAGE);
        return;
      }
      
      // Reached only after the file is written.
      dispose();
    }

    /**
     * Returns an error message when the trimmed name is empty or only whitespace, and null when a
     * name is present.
     */
    private String checkForNullValues() {
      String value = m_fileName.getText().trim().toLowerCase();
      if (value==null || value.trim().length()==0) {
        return "Missing values for : File name";
      }
      return null;
    }
  }
//end GeoExporterDialog class

  class ImageFileFilter extends  FileFilter {
    /**
     * Selects the filter's behaviour: 0 accepts directories and names ending in "tif", 1 accepts
     * every file, and any other value accepts nothing.
     */
    private int m_type = 0;
    public ImageFileFilter(int type) {
      m_type = type;
    }
    /**
       * Whether the given file is accepted by this filter.
       */
    public boolean accept(File f) {
      // The name is lowercased before the check, so "a.TIF" passes; the check has no dot, so any
      // name ending in those three letters passes too.
      if (m_type==0) {
        if ((f.getName().toLowerCase().endsWith("tif")))
          return true;
        if (f.isDirectory())
          return true;
      }
      if (m_type==1) return true;
      return false;
    }
    /**
       * The description of this filter.
       */
    public String getDescription() {
      // Any type other than 0 or 1 gets an empty description.
      if (m_type==0) return "image files";
      if (m_type==1) return "GeoRef files";
      return "";
    }
  }
}

/*
 * Collects the settings for exporting a raster to a file: image type and name, georeference format
 * and name, and optional storage parameters. The storage parameters are start and end row and
 * column, pyramid level and layer numbers. A toggle enables or disables the six storage fields
 * together. The two Browse buttons open file choosers that share one remembered directory. OK
 * checks the file name and, when storage parameters are selected, the coordinates and text
 * formats, then sets m_ret and disposes. getStorageParameter turns the selected storage fields
 * into one space-separated key=value string.
 */
package oracle.spatial.georaster.tools;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * The class is its own ActionListener only for the two Browse buttons. OK, Cancel and the storage
 * toggle use their own anonymous listeners.
 */
public class GeoExporterDialog extends JDialog implements ActionListener  {

  /**
   * Items are added in init in the order TIFF, JPEG, PNG, BMP, GEOTIFF, so TIFF is selected by
   * default.
   */
  JComboBox m_fileType = new JComboBox();
  JTextField m_fileName = new JTextField();
  JButton m_browse = new JButton();
  /**
   * Holds the georeference format choice, WORLDFILE or DGRPC, which has its own file name field
   * and Browse button.
   */
  JComboBox m_wfileType = new JComboBox();
  JTextField m_wfileName = new JTextField();
  JButton m_wbrowse = new JButton();

  /**
   * In these crop corner fields, X holds rows and Y holds columns, as the labels and the second
   * constructor show. Leaving all four at 0 means no crop area.
   */
  JTextField m_startX = new JTextField("0");
  JTextField m_startY = new JTextField("0");
  JTextField m_endX = new JTextField("0");
  JTextField m_endY = new JTextField("0");

  /**
   * Pyramid level and layer numbers may stay empty, and are then left out of the storage string.
   */
  JTextField m_pLevel = new JTextField("");
  JTextField m_lNumber = new JTextField("");
  /**
   * Whether this is selected alone decides if the six storage fields are enabled, validated and
   * used.
   */
  JRadioButton m_para = new JRadioButton();

  /**
   * The field is static, so the last directory chosen through either Browse button is shared by
   * every instance of this dialog and seeds the next chooser. A null value makes JFileChooser
   * start in its default directory.
   */
  static String m_currentDir = null;
  /**
   * Becomes true only when OK passes validation. Cancel and the close box leave it false.
   */
  boolean m_ret = false;

  /**
    * Constructs a dialog
    */
  public GeoExporterDialog(JFrame parent) throws HeadlessException {
    // The dialog has no owner window, and the parent is used only for positioning, so it must not
    // be null.
    super();
    init(parent);
  }

  /**
    * Constructs a dialog with storage parameters
    */
  public GeoExporterDialog(JFrame parent, int startCol, int startRow, int endCol,
                            int endRow, int pLevel) throws HeadlessException {
    // init first builds the form with the storage fields disabled. The lines after it switch those
    // fields on and preload them.
    super();
    init(parent);
    //. Enable the storage parameter fields
    m_para.setSelected(true);
    m_startX.setEnabled(true);
    m_startY.setEnabled(true);
    m_endX.setEnabled(true);
    m_endY.setEnabled(true);
    m_pLevel.setEnabled(true);
    m_lNumber.setEnabled(true);

    // Rows go to the X fields and columns to the Y fields, matching the StartRow and StartColumn
    // labels. For example, startRow 10 and startCol 5 put 10 in StartRow and 5 in StartColumn.
    // Layer numbers stay empty.
    m_startX.setText(Integer.toString(startRow));
    m_startY.setText(Integer.toString(startCol));
    m_endX.setText(Integer.toString(endRow));
    m_endY.setText(Integer.toString(endCol));
    m_pLevel.setText(Integer.toString(pLevel));
  }


  /**
    * Initializes GeoExporterDialog attributes
    */
  private void init(JFrame parent) {

    // Modal, so showing the dialog blocks the caller until it is disposed and m_ret is settled.
    setModal(true);
    setTitle("Export to a file");
    setSize(500,300);
    setResizable(false);
    JPanel myMainPanel = new JPanel(new BorderLayout());
    JPanel myPanel1 = new JPanel(new GridBagLayout());
    myPanel1.setBorder(new EmptyBorder(6,6,0,6));
    myMainPanel.add(myPanel1,BorderLayout.NORTH);
    JLabel myLabel = new JLabel("File type:");
    myPanel1.add(myLabel,new GridBagConstraints(0,0,2,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    m_fileType.addItem("TIFF");
    m_fileType.addItem("JPEG");
    m_fileType.addItem("PNG");
    m_fileType.addItem("BMP");
    m_fileType.addItem("GEOTIFF");
    myPanel1.add(m_fileType,new GridBagConstraints(2,0,6,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('f');
    myLabel.setLabelFor(m_fileType);

    myLabel = new JLabel("File name:");
    myPanel1.add(myLabel,new GridBagConstraints(0,1,2,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    m_fileName.setText("");
    myPanel1.add(m_fileName,new GridBagConstraints(2,1,5,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('i');
    myLabel.setLabelFor(m_fileName);
    m_browse.setMnemonic('B');
    m_browse.setText("Browse");
    // The Browse button sits in column 7 while the name field spans columns 2 to 6, so the file
    // row lines up with the combo box above it, which spans columns 2 to 7.
    myPanel1.add(m_browse,new GridBagConstraints(7,1,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel = new JLabel("GeoRef file format:");
    myPanel1.add(myLabel,new GridBagConstraints(0,2,2,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));

    m_wfileType.addItem("WORLDFILE");
    m_wfileType.addItem("DGRPC");
    myPanel1.add(m_wfileType,new GridBagConstraints(2,2,6,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('w');
    myLabel.setLabelFor(m_wfileType);

    myLabel = new JLabel("GeoRef file name: ");
    myPanel1.add(myLabel,new GridBagConstraints(0,3,2,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    myPanel1.add(m_wfileName,new GridBagConstraints(2,3,5,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('o');
    myLabel.setLabelFor(m_wfileName);
    myPanel1.add(m_wbrowse,new GridBagConstraints(7,3,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));
    m_wbrowse.setMnemonic('r');
    m_wbrowse.setText("Browse");
    myPanel1.setBounds(6,6,6,6);
    myPanel1.setBorder(BorderFactory.createRaisedBevelBorder());

    //.Add the storage parameters fields
    JPanel myPanel = new JPanel(new GridBagLayout());
    myPanel.setBorder(BorderFactory.createRaisedBevelBorder());
    m_para.setText("Storage parameters");
    m_para.setMnemonic('t');
    myPanel.add(m_para,new GridBagConstraints(0,0,4,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    // Toggling the selection enables or disables all six storage fields together. The user can
    // then edit only fields that the OK check and getStorageParameter will read.
    m_para.addActionListener(new ActionListener()
       {
          public void actionPerformed(ActionEvent e)
          {
            if ( m_para.isSelected() )
            {
              m_startX.setEnabled(true);
              m_startY.setEnabled(true);
              m_endX.setEnabled(true);
              m_endY.setEnabled(true);
              m_pLevel.setEnabled(true);
              m_lNumber.setEnabled(true);
            }
            else
            {
              m_startX.setEnabled(false);
              m_startY.setEnabled(false);
              m_endX.setEnabled(false);
              m_endY.setEnabled(false);
              m_pLevel.setEnabled(false);
              m_lNumber.setEnabled(false);
            }
          }
       });

    // setSelected does not fire an ActionEvent, so the listener above never runs here. The initial
    // disabled state has to be set directly on each field.
    m_para.setSelected(false);
    m_startX.setEnabled(false);
    m_startY.setEnabled(false);
    m_endX.setEnabled(false);
    m_endY.setEnabled(false);
     m_pLevel.setEnabled(false);
    m_lNumber.setEnabled(false);
    myLabel = new JLabel("StartRow: ");
    myPanel.add(myLabel,new GridBagConstraints(0,1,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    // The storage grid has three label and field pairs per row. Only the fields have weightx 1.0,
    // so they share the extra width.
    myPanel.add(m_startX,new GridBagConstraints(1,1,1,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));
    myLabel.setDisplayedMnemonic('R');
    myLabel.setLabelFor(m_startX);

    myLabel = new JLabel("StartColumn: ");
    myPanel.add(myLabel,new GridBagConstraints(2,1,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    myPanel.add(m_startY,new GridBagConstraints(3,1,1,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('c');
    myLabel.setLabelFor(m_startY);

    myLabel = new JLabel("PyramidLevel: ");
    myPanel.add(myLabel,new GridBagConstraints(4,1,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    myPanel.add(m_pLevel,new GridBagConstraints(5,1,1,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));
    myLabel.setDisplayedMnemonic('p');
    myLabel.setLabelFor(m_pLevel);

    myLabel = new JLabel("EndRow: ");
    myPanel.add(myLabel,new GridBagConstraints(0,2,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    myPanel.add(m_endX,new GridBagConstraints(1,2,1,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('e');
    myLabel.setLabelFor(m_endX);

    myLabel = new JLabel("EndColumn: ");
    myPanel.add(myLabel,new GridBagConstraints(2,2,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    myPanel.add(m_endY,new GridBagConstraints(3,2,1,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));
    myLabel.setDisplayedMnemonic('n');
    myLabel.setLabelFor(m_endY);

    myLabel = new JLabel("LayerNumbers: ");
    myPanel.add(myLabel,new GridBagConstraints(4,2,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    myPanel.add(m_lNumber,new GridBagConstraints(5,2,1,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('L');
    myLabel.setLabelFor(m_lNumber);

    getContentPane().add(myMainPanel);
    JPanel myPanel2 = new JPanel(new GridBagLayout());
    JButton okButton = new JButton("  OK   ");
    JButton cancelButton  = new JButton("Cancel");

    okButton.addActionListener(new ActionListener()
       {
          public void actionPerformed(ActionEvent e)
          {
            GeoExporterDialog.this.okButton_actionPerformed(e);
          }
       });

    cancelButton.addActionListener(new ActionListener()
       {
          public void actionPerformed(ActionEvent e)
          {
            // Cancel disposes directly and leaves m_ret false.
            GeoExporterDialog.this.dispose();
          }
       });

    myPanel2.add(okButton
        ,new GridBagConstraints(0,0,1,1,0.0,0.0
                    ,GridBagConstraints.CENTER
                    ,GridBagConstraints.HORIZONTAL
                    ,new Insets(0,0,6,3),0,0));

    myPanel2.add(cancelButton
        ,new GridBagConstraints(1,0,1,1,0.0,0.0
                    ,GridBagConstraints.CENTER
                    ,GridBagConstraints.HORIZONTAL
                    ,new Insets(0,3,6,6),0,0));

    okButton.requestFocus();

    JPanel southPanel = new JPanel(new BorderLayout());
    southPanel.add(myPanel2, BorderLayout.EAST);
    // The storage panel fills the center, between the file panel in the north and the button bar
    // in the south.
    myMainPanel.add(myPanel,  BorderLayout.CENTER);
    southPanel.setBorder(BorderFactory.createRaisedBevelBorder());
    myMainPanel.add(southPanel,  BorderLayout.SOUTH);

    // Both Browse buttons are handled by this class's actionPerformed, which tells them apart by
    // event source.
    m_browse.addActionListener(this);
    m_wbrowse.addActionListener(this);

    getRootPane().setDefaultButton(okButton);
    okButton.setDefaultCapable(true);

    setLocation(parent.getLocation().x+150, parent.getLocation().y+150);
  }

  /**
   * Opens a chooser at the shared m_currentDir for whichever Browse button fired. On approval it
   * writes the absolute path into that button's name field and remembers the chooser's current
   * directory. Closing the chooser any other way changes nothing.
   */
  public void actionPerformed(ActionEvent e)
  {
    if ( e.getSource() == m_browse )
    {
      JFileChooser chooser = new JFileChooser(m_currentDir);
      // filter for the image file
      chooser.setFileFilter(new ImageFileFilter(0));
      int n = chooser.showOpenDialog(this);
      if ( n == JFileChooser.APPROVE_OPTION )
      {
        m_fileName.setText(chooser.getSelectedFile().getAbsolutePath());
        m_currentDir = chooser.getCurrentDirectory().getAbsolutePath();
      }
    }
    else if ( e.getSource() == m_wbrowse )
    {
      JFileChooser chooser = new JFileChooser(m_currentDir);
      // filter for the georeference file
      chooser.setFileFilter(new ImageFileFilter(1));
      int n = chooser.showOpenDialog(this);
      if ( n == JFileChooser.APPROVE_OPTION )
      {
        m_wfileName.setText(chooser.getSelectedFile().getAbsolutePath());
        m_currentDir = chooser.getCurrentDirectory().getAbsolutePath();
      }
    }
  }

  /**
   * Builds key=value parts in the order pLevel, layerNumbers, cropArea, leaving out any part whose
   * source is empty, or all zero for the crop. For example, level "2", layers "1-3", start 0,0 and
   * end 100,200 give "pLevel=2 layerNumbers=(1-3) cropArea=(0,0,100,200)".
   */
  public String getStorageParameter()
  {
    int startX, startY, endX, endY;
    String str="";
    // Unticked storage parameters give none, whatever the fields hold.
    if ( !m_para.isSelected() )
      return str;
    if ( !m_pLevel.getText().trim().equals(""))
      str += "pLevel="+m_pLevel.getText();
    // Each part after pLevel starts with a space, so with an empty pyramid level the string begins
    // with a space.
    if ( !m_lNumber.getText().trim().equals("") )
      str += " layerNumbers=("+m_lNumber.getText()+")";
    // OK has checked that the coordinate fields hold integers while storage parameters are selected.
    startX = Integer.parseInt(m_startX.getText());
    startY = Integer.parseInt(m_startY.getText());
    endX = Integer.parseInt(m_endX.getText());
    endY = Integer.parseInt(m_endY.getText());
    // The cropArea order is startRow, startColumn, endRow, endColumn. If all four values are zero,
    // no crop part is added.
    if ( startX != 0 || startY != 0 || endX != 0 || endY != 0 )
      str += " cropArea=("+startX+","+startY+","+endX+","+endY+")";
    return str;
  }

  /**
    * OK button action performer
    */
  private void okButton_actionPerformed(ActionEvent e)
  {
    // Only the first problem found is reported. The user fixes it, presses OK again and sees the
    // next one, if any.
    String missing = checkForNullValues();
    if (missing != null)
      JOptionPane.showConfirmDialog(this,missing
                        , "Error!"
                        , JOptionPane.DEFAULT_OPTION);
    else
    {
      m_ret = true;
      dispose();
    }
  }

  private String checkForNullValues()
  {

    // The image file name is the only field that is always required; the georeference file name
    // may stay blank.
    String s = m_fileName.getText();
    if (s==null || s.trim().length() == 0)
      return "Missing values for : File name";

    // The remaining checks run only when storage parameters are selected, so disabled fields
    // holding bad text never block OK.
    if ( m_para.isSelected() )
    {
      try
      {
        // parseInt rejects blank text, surrounding spaces and non-digits. Any such value falls
        // into the catch below, which gives one generic message.
        int startX = Integer.parseInt(m_startX.getText());
        int startY = Integer.parseInt(m_startY.getText());
        int endX = Integer.parseInt(m_endX.getText());
        int endY = Integer.parseInt(m_endY.getText());

        if (startX < 0)
          return "startX value is invalid";
        if (startY < 0)
          return "startY value is invalid";
        if (endX < 0)
          return "endX value is invalid";
        if (endY < 0)
          return "endY value is invalid";

        // Any non-zero coordinate turns on crop checking, and then each end must be strictly
        // greater than its start. For example, start 0,0 with end 0,5 fails on rows, because 0 <=
        // 0 gives the startX message.
        if ( startX != 0 || startY != 0 || endX != 0 || endY != 0 )
        {
          if ( endX <= startX )
            return "Error:startX >= endX";
          if ( endY <= startY )
            return "Error:startY >= endY";
        }
      }
      catch(Exception e)
      {
        return "Storage parameter Value is invalid";
      }
      // Layer numbers may be empty, a digit string, one single-digit range such as "1-3", or
      // single digits joined by commas such as "0,2,4". Text like "10-12" or "1, 2" is rejected.
      if ( !m_lNumber.getText().equals("") && !Pattern.matches("\\d*", m_lNumber.getText())
       && !Pattern.matches("\\d-\\d", m_lNumber.getText())
           && !Pattern.matches("\\d(,\\d)*", m_lNumber.getText()) )
        return "Layer numbers Value is invalid";
      // The pyramid level must be empty or all digits, so getStorageParameter never adds a
      // non-numeric level.
      if ( !m_pLevel.getText().equals("") && !Pattern.matches("\\d*", m_pLevel.getText()))
        return "Pyramid level Value is invalid";
    }
    // A null result tells okButton_actionPerformed to accept the input, set m_ret and dispose.
    return null;
  }
}

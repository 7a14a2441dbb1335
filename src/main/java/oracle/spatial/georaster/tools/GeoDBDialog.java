/*
 * Collects the host, port, database name, user name and password for a database connection in a
 * modal Swing dialog. Construction builds a labelled form and fills in default texts. It then
 * overwrites the host, database, port and user fields with any matching keys from
 * GeoRasterTool.properties. Pressing OK runs the blank-field check: if a field is blank it reports
 * the missing fields and stays open, otherwise it sets m_ret to true and disposes. Cancel disposes
 * and leaves m_ret false. The typed values remain in the text fields after the dialog closes.
 */
package oracle.spatial.georaster.tools;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * <b>GeoDBDialog</b> The dialog for connection to the database.
 */

public class GeoDBDialog  extends JDialog {

  // Host name field
  protected JTextField m_hostName = new JTextField();
  // Database name field
  protected JTextField m_DBName = new JTextField();
  // Port number field
  protected JTextField m_port = new JTextField();
  // User name field
  protected JTextField m_userId = new JTextField();
  // Password field
  protected JTextField m_password = new JPasswordField();

  // return value set true when the dialog is confirmed with all values filled in
  public boolean m_ret = false;

  /**
    * Constructs a dialog
    */
  public GeoDBDialog(JFrame parent) throws HeadlessException {
    // super() creates the dialog with no owner window. The parent is used only to position it in
    // init, and it must not be null because init reads its location.
    super();
    init(parent);
  }

  /**
    * Initializes GeoDBDialog attributes
    */
  private void init(JFrame parent) {
    // The dialog is modal, so showing it blocks the caller until OK or Cancel disposes it. m_ret
    // can be read after that.
    setModal(true);
    setTitle("Retrieve Raster from DB Dialog");
    setSize(500,250);
    setResizable(false);
    JPanel myMainPanel = new JPanel(new BorderLayout());
    JPanel myPanel1 = new JPanel(new GridBagLayout());
    myPanel1.setBorder(new EmptyBorder(6,6,0,6));
    myMainPanel.add(myPanel1,BorderLayout.NORTH);
    JLabel myLabel = new JLabel("Host name:");
    // Each row puts its label in grid column 0 and its field in columns 1 to 4 with weightx 1.0.
    // The fields therefore take all the extra width, while the labels keep their preferred size.
    myPanel1.add(myLabel,new GridBagConstraints(0,0,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    // This is a built-in default, and the properties file read at the end of init can replace it.
    // The same holds for the port and database name defaults below.
    m_hostName.setText("localhost");
    myPanel1.add(m_hostName,new GridBagConstraints(1,0,4,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('h');
    myLabel.setLabelFor(m_hostName);

    myLabel = new JLabel("Port number:");
    myPanel1.add(myLabel,new GridBagConstraints(0,1,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    m_port.setText("1521");
    myPanel1.add(m_port,new GridBagConstraints(1,1,4,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('P');
    myLabel.setLabelFor(m_port);

    myLabel = new JLabel("Database name:");
    myPanel1.add(myLabel,new GridBagConstraints(0,2,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    m_DBName.setText("ORCL");
    myPanel1.add(m_DBName,new GridBagConstraints(1,2,4,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('D');
    myLabel.setLabelFor(m_DBName);
    
    // User name and password start empty. Only the user name can later be filled from the
    // properties file.
    myLabel = new JLabel("User name: ");
    myPanel1.add(myLabel,new GridBagConstraints(0,3,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    myPanel1.add(m_userId,new GridBagConstraints(1,3,4,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('U');
    myLabel.setLabelFor(m_userId);

    myLabel = new JLabel("Password: ");
    myPanel1.add(myLabel,new GridBagConstraints(0,4,1,1,0.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,6,3,3),0,0));
    myPanel1.add(m_password,new GridBagConstraints(1,4,4,1,1.0,0.0
                                ,GridBagConstraints.CENTER
                                ,GridBagConstraints.HORIZONTAL
                                ,new Insets(3,3,3,6),0,0));

    myLabel.setDisplayedMnemonic('A');
    myLabel.setLabelFor(m_password);
    getContentPane().add(myMainPanel);
    JPanel myPanel2 = new JPanel(new GridBagLayout());
    JButton okButton = new JButton("  OK   ");
    JButton cancelButton  = new JButton("Cancel");

    // The anonymous listeners only forward to the handlers below, which hold the actual OK and
    // Cancel behaviour.
    okButton.addActionListener(new ActionListener()
       {
          public void actionPerformed(ActionEvent e)
          {
            GeoDBDialog.this.okButton_actionPerformed(e);
          }
       });

    cancelButton.addActionListener(new ActionListener()
       {
          public void actionPerformed(ActionEvent e)
          {
            GeoDBDialog.this.cancelButton_actionPerformed(e);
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
    myMainPanel.add(southPanel,  BorderLayout.SOUTH);

    // Pressing Enter anywhere in the dialog triggers OK through the root pane's default button.
    getRootPane().setDefaultButton(okButton);
    okButton.setDefaultCapable(true);

    //. Read the properties from the properties file
    try {
      Properties props = new Properties() ;
      // The path is relative, so the file is looked up in the process's working directory.
      // Try-with-resources closes the stream even when load fails. Any exception, such as a
      // missing file, is swallowed by the catch below and leaves all defaults in place.
      try (FileInputStream in = new FileInputStream("GeoRasterTool.properties")) {
        props.load(in);
      }
      // Each key matches a field's name, and an absent key leaves that field's default. The
      // password has no key and is never read from the file.
      if ( props.getProperty("m_hostName") != null )
        m_hostName.setText(props.getProperty("m_hostName"));
      if ( props.getProperty("m_DBName") != null )
        m_DBName.setText(props.getProperty("m_DBName"));
      if ( props.getProperty("m_port") != null )
        m_port.setText(props.getProperty("m_port"));
      if ( props.getProperty("m_userId") != null )
        m_userId.setText(props.getProperty("m_userId"));
    }
    catch(Exception e) {}
    // Places the dialog 150 pixels right of and below the parent's top-left corner.
    setLocation(parent.getLocation().x+150, parent.getLocation().y+150);
  }

  /**
    * OK button action performer
    */

  void okButton_actionPerformed(ActionEvent e)
  {
    // A null result means every field has text. Otherwise the message lists the blank fields and
    // the dialog stays open so the user can correct them.
    String missing = checkForNullValues();
    if (missing != null)
      JOptionPane.showConfirmDialog(this,
                        "Missing values for : "+missing
                        , "Error!"
                        , JOptionPane.DEFAULT_OPTION);
    else
    {
      // m_ret is the only thing that separates OK from Cancel or the window's close box, both of
      // which leave it false.
      m_ret = true;
      dispose();
    }
  }

  /**
    * Cancel Button action performer
    */

  void cancelButton_actionPerformed(ActionEvent e)
  {
    dispose();
  }

  /**
    * Check for null in input fields
    */

  private String checkForNullValues()
  {
    // Collects the names of blank fields in the fixed order host, port, database, user, password,
    // and cnt decides whether a name needs a leading comma. For example, a blank host and password
    // give "Host name, Password", and no blanks give null.
    StringBuffer buff = new StringBuffer();
    int cnt = 0;

    String s = m_hostName.getText();
    // Whitespace-only text counts as missing. Nothing beyond emptiness is checked, so a
    // non-numeric port passes.
    if (s==null || s.trim().length() == 0)
    {
      if (cnt != 0)
        buff.append(", Host name");
      else
        buff.append("Host name");
      cnt++;
    }

    s = m_port.getText();
    if (s==null || s.trim().length() == 0)
    {
      if ( cnt != 0 )
        buff.append(", Port Number");
      else
        buff.append("Port Number");
      cnt++;
    }

    s = m_DBName.getText();
    if (s==null || s.trim().length() == 0)
    {
      if ( cnt != 0 )
        buff.append(", Database name");
      else
        buff.append("Database name");
      cnt++;
    }

    s = m_userId.getText();
    if (s==null || s.trim().length() == 0)
    {
      if (cnt != 0)
        buff.append(", User ID");
      else
        buff.append("User ID");
      cnt++;
    }

    s = m_password.getText();
    if (s==null || s.trim().length() == 0)
    {
      if (cnt != 0)
        buff.append(", Password");
      else
        buff.append("Password");
      cnt++;
    }

    // cnt is zero only when no field was blank, and in that case the empty buffer is not returned.
    if ( cnt == 0 )
      return null;
    else
      return buff.toString();
  }

}

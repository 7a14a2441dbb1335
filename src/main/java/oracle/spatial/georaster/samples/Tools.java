/*
 * Runs a Swing frame whose menus retrieve a GeoRaster from a database, show it in a Viewer, and
 * open the import and export dialogs. actionPerformed dispatches each menu item by its label text.
 * Retrieving first shows the modal GeoDBDialog. It then opens a thin JDBC connection, first by
 * host, port and database name and, if that fails, by a connect descriptor with a service name.
 * The non-password inputs are saved to Viewer.properties, which the dialog reads back to prefill
 * its fields next time. The loaded JGeoRaster is kept so Export can use it, and Export is refused
 * until one is loaded.
 */
package oracle.spatial.georaster.samples;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.NUMBER;

/**
GeoRaster Sample Tools. Uses the JGeoRaster classes to retrieve, display, import and export
Oracle Spatial GeoRaster objects.
*/
public class Tools extends JFrame implements ActionListener {
  
  /**
   * These labels double as command keys, because actionPerformed compares each clicked item's text
   * against them; editing one string changes the label and the dispatch together.
   */
  static final String RASTERIMAGE = "Rasters";
  static final String LOADFROMDB = "Retrieve from DB";
  static final String EXIT = "Exit";
  static final String IO = "I/O";
  static final String IMPORT = "Import";
  static final String EXPORT = "Export";
  
  static final String ABOUT = "About";
  
  /**
   * Connection from the latest successful retrieval; a failed attempt leaves the previous value in
   * place.
   */
  private Connection m_conn = null;
  private Viewer m_viewer;
  /**
   * Stays null until a retrieval succeeds; Export checks it before opening its dialog.
   */
  private JGeoRaster m_jgeor = null;

  /** Constructor: Creates the Tools (JFrame) object and initializes the components
   * @param title Frame title
  */
  public Tools(String title) {
    super(title);
    init();
  }

  /**
   * Method to init the content of the frame.
   */
  public void init(){
    // pack in main sizes the frame from this preferred size, and the frame is then made
    // non-resizable.
    setPreferredSize(new Dimension(800, 600));

    //Create the menu bar.
    JMenuBar menuBar;
    JMenu menu;
    JMenuItem menuItem;

    menuBar = new JMenuBar();

    //Build the first menu.
    menu = new JMenu(RASTERIMAGE);
    menu.setMnemonic(KeyEvent.VK_A);
    menu.getAccessibleContext().setAccessibleDescription(RASTERIMAGE);
    menuBar.add(menu);

    //a group of JMenuItems
    menuItem = new JMenuItem(LOADFROMDB, KeyEvent.VK_E);
    // Alt+E triggers the retrieve item directly, without opening the menu.
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.ALT_MASK));
    menuItem.getAccessibleContext().setAccessibleDescription(LOADFROMDB);
    menuItem.addActionListener(this);
    menu.add(menuItem);
    menu.addSeparator();

    //a group of JMenuItems
    menuItem = new JMenuItem(EXIT, KeyEvent.VK_X);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.ALT_MASK));
    menuItem.getAccessibleContext().setAccessibleDescription(EXIT);
    menuItem.addActionListener(this);
    menu.add(menuItem);


    //Build the I/O menu.
    menu = new JMenu(IO);
    menuBar.add(menu);

    //a group of JMenuItems
    menuItem = new JMenuItem(IMPORT, KeyEvent.VK_I);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.ALT_MASK));
    menuItem.getAccessibleContext().setAccessibleDescription(IMPORT);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    menuItem = new JMenuItem(EXPORT, KeyEvent.VK_P);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.ALT_MASK));
    menuItem.getAccessibleContext().setAccessibleDescription(EXPORT);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    //Build About menu.
    menu = new JMenu(ABOUT);
    menuBar.add(menu);

    //a group of JMenuItems
    menuItem = new JMenuItem(ABOUT, KeyEvent.VK_B);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.ALT_MASK));
    menuItem.getAccessibleContext().setAccessibleDescription(ABOUT);
    menuItem.addActionListener(this);
    menu.add(menuItem);

    setJMenuBar(menuBar);
    getContentPane().setLayout(new GridBagLayout());
    m_viewer = new Viewer();
    // Weights of 1.0 and BOTH fill let the viewer take the whole content area.
    getContentPane().add(m_viewer, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  public void actionPerformed(ActionEvent evt) {
    // Only menu items are handled; the label text selects the branch.
    if (evt.getSource() instanceof JMenuItem) {
      String opt = ((JMenuItem)evt.getSource()).getText();

      if (opt.equals(ABOUT)) {
        JOptionPane.showMessageDialog(this,
          "Oracle Spatial GeoRaster Sample Tools.",
          "About: Oracle Spatial GeoRaster Sample Tools", JOptionPane.INFORMATION_MESSAGE);
      }
      else if (opt.equals(EXIT)) {
        System.exit(0);
      }
      else if (opt.equals(IMPORT)) {
        Loader loader = new Loader(this);
        loader.showDialog();
      }
      else if (opt.equals(EXPORT)) {
        // With no raster loaded, the user gets an error and no export dialog opens.
        if (m_jgeor == null) {
          JOptionPane.showConfirmDialog(this, "No GeoRaster object is displayed.", "Error!", JOptionPane.PLAIN_MESSAGE);
          return;
        }
        Exporter exporter = new Exporter(m_jgeor);
        exporter.showDialog();
      }
      else if (opt.equals(LOADFROMDB)) {
        // ask the user for the connection info and the raster to retrieve
        GeoDBDialog dialog = new GeoDBDialog(this);
        // Blocks until the modal dialog is disposed; m_ret is true only when OK passed the
        // dialog's checks.
        dialog.show();
        String rdt = null;
        String rid = null;
        // RDT and RID are not checked by the dialog, so an empty or malformed RID fails later, at
        // the JGeoRaster step, and is reported by the outer catch.
        if (dialog.m_ret) {
          String hostName = dialog.m_hostName.getText().trim();
          String port = dialog.m_port.getText().trim();
          String DBName = dialog.m_DBName.getText().trim();
          String userId = dialog.m_userId.getText().trim();
          String password = dialog.m_password.getText().trim();
          rdt = dialog.m_rdt.getText().trim();
          rid = dialog.m_rid.getText().trim();
          try {
          try {
          OracleDataSource ds = new OracleDataSource();
          ds.setDriverType("thin");
          ds.setServerName(hostName);
          ds.setDatabaseName(DBName);
          // A non-numeric port such as "15a1" throws NumberFormatException here; like any other
          // failure on this path, it falls through to the descriptor attempt.
          ds.setPortNumber((new Integer(port)).intValue());
          ds.setUser(userId);
          ds.setPassword(password);
          m_conn = ds.getConnection();
          }
          catch (Exception e1) {
          // Second attempt: the database name is used as a service name. With localhost, 1521 and
          // ORCL the URL contains (HOST=localhost) (PORT=1521) and (SERVICE_NAME=ORCL).
          try {
            //try to use the connect descriptor format with a service name
            String url =  "jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)" +
              "(HOST="+ hostName +") (PORT=" + port + ")))(CONNECT_DATA=(SERVICE_NAME=" + DBName + ")))" ;
                OracleDataSource ds = new OracleDataSource();
                ds.setDriverType("thin");
                ds.setURL(url);
                ds.setUser(userId);
                ds.setPassword(password);
                m_conn = ds.getConnection();
                // Only this path turns auto-commit off; the first path keeps the driver's setting.
                m_conn.setAutoCommit(false);
            } catch (Exception iE1) {
                  iE1.printStackTrace();
                  JOptionPane.showConfirmDialog(this, "Can't make a connection to DB", "Error!", JOptionPane.PLAIN_MESSAGE);
                  // Both attempts failed; m_conn, the viewer and m_jgeor keep their previous
                  // values.
                  return;
                }
              }

              //write the info to a properties file in case the user wants to retrive it the next session.
              try {
                // The password is not saved; the other six fields go under the same keys that
                // GeoDBDialog reads back.
                Properties props = new Properties();
                props.setProperty("m_hostName", hostName);
                props.setProperty("m_port",port);
                props.setProperty("m_DBName",DBName);
                props.setProperty("m_userId",userId);
                props.setProperty("m_rdt",rdt);
                props.setProperty("m_rid",rid);
                // The file is written in the working directory and replaced on every successful
                // connection; a write failure is swallowed so the retrieval still goes ahead.
                try (FileOutputStream out = new FileOutputStream("Viewer.properties")) {
                  props.store(out, "Viewer");
                }
              }
              catch (Exception ex) {
              }
          
              JGeoRaster georaster;
              // Builds the raster from the new connection, the RDT text and the RID text parsed
              // into a NUMBER.
              georaster = new JGeoRaster(m_conn,rdt,new NUMBER(rid));
              m_viewer.setJGeoRaster(georaster);
              // m_jgeor is assigned only after the viewer accepts the raster, so a failure in
              // either step leaves the previously exported raster unchanged.
              m_jgeor = georaster;
              
            } catch (Exception e1) {
              e1.printStackTrace();
              JOptionPane.showConfirmDialog(this, "Can't make a connection to DB", "Error!", JOptionPane.PLAIN_MESSAGE);
              return;
            }
          
        }
      }

    }
  }
  
  /**
  Main method
  @param argv (<i>array of Strings</i>).
  */
  public static void main(String argv[]) {
    Tools client = new Tools("GeoRaster Sample Tools");
    client.setLocation(100, 100);
    client.setResizable(false);
    // Closing the window ends the process, just like the Exit item.
    client.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    // pack must run before setVisible so the frame opens at the 800x600 preferred size.
    client.pack();
    client.setVisible(true);
  }
  
  //end Main method
  
  public class GeoDBDialog extends JDialog {
    /**
     * The fields are left readable so that Tools.actionPerformed can take their text after the
     * dialog closes.
     */
    protected JTextField m_hostName = new JTextField();
    protected JTextField m_DBName = new JTextField();
    protected JTextField m_port = new JTextField();
    protected JTextField m_userId = new JTextField();
    /**
     * A password field typed as JTextField, so the caller and the check read it with getText.
     */
    protected JTextField m_password = new JPasswordField();
    protected JTextField m_rdt = new JTextField();
    protected JTextField m_rid = new JTextField();
    
    /**
     * Set only by a validated OK; Cancel or closing the window leaves it false, which Tools reads
     * as "do nothing".
     */
    public boolean m_ret = false;
    /**
    * Constructor
    * @param jframe the parent JFrame
    */
    public GeoDBDialog(JFrame jframe) throws HeadlessException {
      init(jframe);
    }
    
    /**
     * Initializes the dialog
     */
    private void init(JFrame jframe) {
      // Modal, so the caller's show() returns only after dispose.
      setModal(true);
      setTitle("Retrieve Raster from DB Dialog");
      setSize(500, 250);
      setResizable(false);
      
      JPanel jPanel = new JPanel(new BorderLayout());
      JPanel jPanel1 = new JPanel(new GridBagLayout());
      jPanel1.setBorder(new EmptyBorder(6,6,0,6));
      jPanel.add(jPanel1,BorderLayout.NORTH);
      
      // the Host Name
      JLabel label = new JLabel("Host name:");
      jPanel1.add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
      // These defaults (localhost, 1521, ORCL) are overwritten below by any values saved in
      // Viewer.properties.
      m_hostName.setText("localhost");
      jPanel1.add(m_hostName, new GridBagConstraints(1, 0, 4, 1, 1.0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
      label.setDisplayedMnemonic('h');
      label.setLabelFor(m_hostName);
      
      // the Port Number
      JLabel label1 = new JLabel("Port number:");
      jPanel1.add(label1, new GridBagConstraints(0, 1, 1, 1, 0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
      m_port.setText("1521");
      jPanel1.add(m_port, new GridBagConstraints(1, 1, 4, 1, 1.0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
      label1.setDisplayedMnemonic('P');
      label1.setLabelFor(m_port);
      
      // the DB Name
      JLabel label2 = new JLabel("Database name:");
      jPanel1.add(label2, new GridBagConstraints(0, 2, 1, 1, 0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
      m_DBName.setText("ORCL");
      jPanel1.add(m_DBName, new GridBagConstraints(1, 2, 4, 1, 1.0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
      label2.setDisplayedMnemonic('D');
      label2.setLabelFor(m_DBName);
      
      // the User ID
      JLabel label3 = new JLabel("User name: ");
      jPanel1.add(label3, new GridBagConstraints(0, 3, 1, 1, 0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
      jPanel1.add(m_userId, new GridBagConstraints(1, 3, 4, 1, 1.0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
      label3.setDisplayedMnemonic('U');
      label3.setLabelFor(m_userId);
      
      //the password
      label3 = new JLabel("Password: ");
      jPanel1.add(label3, new GridBagConstraints(0, 4, 1, 1, 0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
      jPanel1.add(m_password, new GridBagConstraints(1, 4, 4, 1, 1.0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
      label3.setDisplayedMnemonic('A');
      label3.setLabelFor(m_password);
      
      //the rdt
      label3 = new JLabel("RDT: ");
      jPanel1.add(label3, new GridBagConstraints(0, 5, 1, 1, 0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
      jPanel1.add(m_rdt, new GridBagConstraints(1, 5, 4, 1, 1.0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
      label3.setLabelFor(m_rdt);
      
      //the rid
      label3 = new JLabel("RID: ");
      jPanel1.add(label3, new GridBagConstraints(0, 6, 1, 1, 0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));
      jPanel1.add(m_rid, new GridBagConstraints(1, 6, 4, 1, 1.0, 0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 6), 0, 0));
      label3.setLabelFor(m_rid);
      
      getContentPane().add(jPanel);
      
      // the buttons ok and cancel
      JPanel jPanel2 = new JPanel(new GridBagLayout());
      final JButton okButton = new JButton("  OK   ");
      final JButton cancelButton = new JButton("Cancel");
      okButton.addActionListener(
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              okButton_actionPerformed(e);
            }
          }
      );
      
      cancelButton.addActionListener(
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              cancelButton_actionPerformed(e);
            }
          }
      );
      jPanel2.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 3), 0, 0));
      jPanel2.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 6, 6), 0, 0));
      okButton.requestFocus();
      
      JPanel buttPanel = new JPanel(new BorderLayout());
      buttPanel.add(jPanel2, BorderLayout.EAST);
      jPanel.add(buttPanel, BorderLayout.SOUTH);
      
      okButton.setDefaultCapable(true);
      getRootPane().setDefaultButton(okButton);

      //try to get last input data
      try {
        // A missing or unreadable file is ignored and the defaults remain. Only keys present in
        // the file are applied, and since the password is never saved, it is never prefilled.
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("Viewer.properties")) {
          props.load(in);
        }
        if (props.getProperty("m_hostName")!=null) m_hostName.setText(props.getProperty("m_hostName"));
        if (props.getProperty("m_DBName")!=null) m_DBName.setText(props.getProperty("m_DBName"));
        if (props.getProperty("m_port")!=null) m_port.setText(props.getProperty("m_port"));
        if (props.getProperty("m_userId")!=null) m_userId.setText(props.getProperty("m_userId"));
        if (props.getProperty("m_rdt")!=null) m_rdt.setText(props.getProperty("m_rdt"));
        if (props.getProperty("m_rid")!=null) m_rid.setText(props.getProperty("m_rid"));
      }
      catch (Exception ex) {}

      // Opens 150 pixels right of and below the parent frame's corner; jframe must not be null.
      setLocation(jframe.getLocation().x +150, jframe.getLocation().y +150);
    }
    
    /**
     * Shows the missing field names and keeps the dialog open; only a complete form sets m_ret and
     * closes it.
     */
    void okButton_actionPerformed(ActionEvent e) {
      String ret;
      if ((ret=checkForNullValues())!=null) {
        JOptionPane.showConfirmDialog(this, "Missing values for : "+ret, "Error!", JOptionPane.PLAIN_MESSAGE);
        return;
      }
      // m_ret is set before dispose, so the caller sees true once show() returns.
      m_ret = true;
      dispose();
    }
    
    void cancelButton_actionPerformed(ActionEvent e) {
      dispose();
    }
    
    /**
     * Checks host, port, database, user and password (not RDT or RID), treating whitespace-only
     * text as empty. It returns the missing names joined by commas, or null when all five are
     * filled; for example, a blank host and a blank password give "Host name, Password".
     */
    private String checkForNullValues() {
      StringBuffer strVal = new StringBuffer();
      int nullCount = 0;
      
      // Host name
      String value = m_hostName.getText();
      if (value==null || value.trim().length()==0) {
        // nullCount tells whether a name was already added, so a separator goes only between
        // names.
        if (nullCount!=0)
          strVal.append(", Host name");
        else
          strVal.append("Host name");
        nullCount++;
      }

      // Port number
      value = m_port.getText();
      if (value==null || value.trim().length()==0) {
        if (nullCount!=0)
          strVal.append(", Port Number");
        else
          strVal.append("Port Number");
        nullCount++;
      }

      // Database name
      value = m_DBName.getText();
      if (value==null || value.trim().length()==0) {
        if (nullCount!=0)
          strVal.append(", Database name");
        else
          strVal.append("Database name");
        nullCount++;
      }

      // User ID
      value = m_userId.getText();
      if (value==null || value.trim().length()==0) {
        if (nullCount!=0)
          strVal.append(", User ID");
        else
          strVal.append("User ID");
        nullCount++;
      }

      // password
      value = m_password.getText();
      if (value==null || value.trim().length()==0) {
        if (nullCount!=0)
          strVal.append(", Password");
        else
          strVal.append("Password");
        nullCount++;
      }

      if (nullCount!=0)
        return strVal.toString();
      else
        return null;      
    }
      
  }

}

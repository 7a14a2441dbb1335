/*
 * Loads an image file into an existing SDO_GEORASTER object in an Oracle database through a modal
 * Swing dialog. Loader only keeps the parent frame and opens ImporterDialog. The dialog's fields
 * are prefilled from a properties file in the working directory and saved back when OK is pressed.
 * The OK path checks the fields, connects with autocommit off and confirms that a GeoRaster row
 * with the given raster ID and RDT name exists. It then resets that object through PL/SQL, writes
 * each JAI tile as one raster block, builds metadata and optional world-file georeferencing, and
 * updates the row before committing. Any failure shows an error dialog, and the connection is
 * rolled back and closed at the end.
 */
package oracle.spatial.georaster.samples;

import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.Properties;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

/**
 * Lets user choose a file to import, and loads the file to SDO_GEORASTER object in DB.
 * A simple sample to show how to load a file into DB.
 */
public class Loader {
    /**
     * Parent window for the dialog; ImporterDialog.init reads its location to place the dialog, so
     * it must not be null.
     */
    private JFrame m_frame;

    public Loader(JFrame frame) {
        m_frame = frame;
    }

    /**
     * Builds a new dialog on every call; because the dialog is modal, show blocks until OK
     * succeeds (which disposes it) or Cancel closes it.
     */
    public void showDialog () {
        new ImporterDialog(m_frame).show();
    }

    /**
     * Holds the form, and on OK runs the whole load in one transaction; the same instance also
     * listens to both Browse buttons.
     */
    class ImporterDialog extends JDialog
                                implements ActionListener 
    {
    	/**
    	 * Connection fields: their text is trimmed before use, and all but the password are
    	 * written to GeoRasterToolImporter.properties on OK.
    	 */
    	JTextField 	m_hostName = new JTextField();
    	JTextField 	m_DBName = new JTextField();
        JTextField 	m_port = new JTextField();
        JTextField 	m_userId = new JTextField();
        JTextField 	m_password = new JPasswordField();
    	/**
    	 * Target fields: table and RDT names pass through sqlName with qualified checking, the
    	 * column name with simple checking, and the raster ID must parse as an int.
    	 */
    	JTextField 	m_imageTable = new JTextField();
    	JTextField 	m_columnName = new JTextField();
    	JTextField 	m_rasterID = new JTextField();
    	JTextField 	m_rdtName = new JTextField();
    	/**
    	 * Path of the image read through JAI; it must not be empty when OK is pressed.
    	 */
    	JTextField 	m_rfileName = new JTextField();
    	JButton	m_rbrowse = new JButton();
        /**
         * Optional world file path; when it is blank after trimming, no georeferencing is loaded.
         */
        JTextField 	m_wfileName = new JTextField();
        /**
         * Offers the single entry WORLDFILE.
         */
        JComboBox m_wfileType = new JComboBox();    	
        JButton   	m_wbrowse = new JButton();

    	String m_fileName = null;
		/**
		 * Last directory chosen in each file chooser, kept so the next Browse opens there; while
		 * null, JFileChooser starts in the user's default directory.
		 */
		String m_wCurrentDir = null;
		String m_rCurrentDir = null;

        /**
         * Creates the dialog without an owner and builds the whole form before it is shown.
         */
        public ImporterDialog (JFrame frame) throws HeadlessException {
            super ();
            init(frame);
        }

        /**
         * Lays out twelve label and field rows in a GridBagLayout panel, adds OK and Cancel at the
         * bottom right, then overwrites the defaults with any values saved by an earlier OK.
         */
        private void init (JFrame frame) {
            setModal(true);
            setTitle("Import to DB");
            setSize(500, 420);
            setResizable(false);
            JPanel panel = new JPanel(new BorderLayout());
            // init top-part of the panel
            JPanel gridDefinition = new JPanel(new GridBagLayout());
            gridDefinition.setBorder(new EmptyBorder(6, 6, 0, 6));
            panel.add(gridDefinition, BorderLayout.NORTH);

            // host name
            JLabel label = new JLabel("Host name:");
            // Each row follows this pattern: the label sits in column 0 with no weight, and the
            // field starts at column 1 with weightx 1.0, so the fields take all extra width.
            gridDefinition.add(
                label, new GridBagConstraints(
                0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 6, 3, 3), 0, 0
                ));
            // Defaults for host, port and database name; the properties file read at the end of
            // init replaces them when it has values.
            m_hostName.setText("localhost");
            gridDefinition.add(
            	m_hostName, new GridBagConstraints(
                1, 0, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setDisplayedMnemonic('h');
            label.setLabelFor(m_hostName);
            
            // Port
            label = new JLabel("Port number:");
            gridDefinition.add(label, new GridBagConstraints(
                    0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 6, 3, 3), 0, 0
                    ));
            m_port.setText("1521");
            gridDefinition.add(
            	m_port, new GridBagConstraints(
                1, 1, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setDisplayedMnemonic('P');
            label.setLabelFor(m_port);
            
            // DB name
            label = new JLabel("Database name:");
            gridDefinition.add(label, new GridBagConstraints(0, 2, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                    new Insets(3, 6, 3, 3), 0, 0));
            m_DBName.setText("ORCL");
            gridDefinition.add(
            	m_DBName, new GridBagConstraints(
                1, 2, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setDisplayedMnemonic('D');
            label.setLabelFor(m_DBName);
            // User Id and password
            label = new JLabel("User name: ");
            gridDefinition.add(
                label, new GridBagConstraints(
                    0, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 6, 3, 3), 0, 0
                ));
            gridDefinition.add(
            	m_userId, new GridBagConstraints(
                    1, 3, 4, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setDisplayedMnemonic('U');
            label.setLabelFor(m_userId);
            label = new JLabel("Password: ");
            gridDefinition.add(
                label, new GridBagConstraints(
                    0, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 6, 3, 3), 0, 0
                ));
            gridDefinition.add(
            	m_password, new GridBagConstraints(
                    1, 4, 4, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setDisplayedMnemonic('A');
            label.setLabelFor(m_password);
                        
            getContentPane().add(panel);
            
            // Image table name
            label = new JLabel("Image table name:");
            gridDefinition.add(label, new GridBagConstraints(0, 5, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                    new Insets(3, 6, 3, 3), 0, 0));
            gridDefinition.add(
            	m_imageTable, new GridBagConstraints(
                1, 5, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setDisplayedMnemonic('m');
            label.setLabelFor(m_imageTable);
            // Raster Column name
            label = new JLabel("Column name:");
            gridDefinition.add(label, new GridBagConstraints(0, 6, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                    new Insets(3, 6, 3, 3), 0, 0));
            m_columnName.setText("");
            gridDefinition.add(
            	m_columnName, new GridBagConstraints(
                1, 6, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setDisplayedMnemonic('c');
            label.setLabelFor(m_columnName);
            // rasterID
            label = new JLabel("Raster ID:");
            gridDefinition.add(label, new GridBagConstraints(0, 7, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                    new Insets(3, 6, 3, 3), 0, 0));
            m_rasterID.setText("");
            gridDefinition.add(
            	m_rasterID, new GridBagConstraints(
                1, 7, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setDisplayedMnemonic('I');
            label.setLabelFor(m_rasterID);
            // RDT name
            label = new JLabel("Rdt name:");
            gridDefinition.add(label, new GridBagConstraints(0, 8, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                    new Insets(3, 6, 3, 3), 0, 0));
            m_rdtName.setText("");
            gridDefinition.add(
            	m_rdtName, new GridBagConstraints(
                1, 8, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setDisplayedMnemonic('n');
            label.setLabelFor(m_rdtName);
            // raster file name
            label = new JLabel("Raster file name: ");
            gridDefinition.add(
                label, new GridBagConstraints(
                    0, 9, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 6, 3, 3), 0, 0
                ));
            // This field spans only columns 1 and 2 so that its Browse button fits in column 3 of
            // the same row.
            gridDefinition.add(
            	m_rfileName, new GridBagConstraints(
                    1, 9, 2, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setDisplayedMnemonic('l');
            label.setLabelFor(m_rfileName);
            
            // Both Browse buttons send their events to actionPerformed, which tells them apart by
            // the event source.
            gridDefinition.add(
                m_rbrowse, new GridBagConstraints(
                    3, 9, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 3, 6), 0, 0
                ));
            m_rbrowse.setMnemonic('w');
            m_rbrowse.setText("Browse");
            m_rbrowse.addActionListener(this);
            // GeoRef type
            m_wfileType.addItem("WORLDFILE");
            label = new JLabel("GeoRef file type: ");
            gridDefinition.add(
                label, new GridBagConstraints(
                    0, 10, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 6, 3, 3), 0, 0
                ));
            gridDefinition.add(
            	m_wfileType, new GridBagConstraints(
                    1, 10, 3, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setLabelFor(m_wfileType);
            // World file
            label = new JLabel("World file name: ");
            gridDefinition.add(
                label, new GridBagConstraints(
                    0, 11, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 6, 3, 3), 0, 0
                ));
            // The world file field spans columns 1 to 3, leaving column 4 for its Browse button,
            // one column further right than the raster file's.
            gridDefinition.add(
            	m_wfileName, new GridBagConstraints(
                    1, 11, 3, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 3, 6), 0, 0
                ));
            label.setDisplayedMnemonic('o');
            label.setLabelFor(m_wfileName);
            
            gridDefinition.add(
                m_wbrowse, new GridBagConstraints(
                    4, 11, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 3, 6), 0, 0
                ));
            m_wbrowse.setMnemonic('r');
            m_wbrowse.setText("Browse");
            m_wbrowse.addActionListener(this);
            // outer panel
            gridDefinition.setBounds(6, 6, 6, 6);
            gridDefinition.setBorder(BorderFactory.createRaisedBevelBorder());

            // listeners panel
            JPanel listenerPanel = new JPanel(new GridBagLayout());
            // init OK/Cancel
            JButton okButton = new JButton("  OK   ");
            JButton cancelButton = new JButton("Cancel");
            // OK does all database work in okButton_actionPerformed, and the dialog stays open
            // unless the load succeeds.
            okButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed (ActionEvent e) {
                        okButton_actionPerformed(e);
                    }
                }
            );
            // Cancel only disposes the dialog; no connection has been opened at this point.
            cancelButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed (ActionEvent e) {
                        dispose();
                    }
                }
            );
            listenerPanel.add(
                okButton, new GridBagConstraints(
                    0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 6, 3), 0, 0
                ));
            listenerPanel.add(
                cancelButton, new GridBagConstraints(
                    1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 3, 6, 6), 0, 0
                ));

            okButton.requestFocus();

            JPanel southPanel = new JPanel(new BorderLayout());
            southPanel.add(listenerPanel, BorderLayout.EAST);
            southPanel.setBorder(BorderFactory.createRaisedBevelBorder());
            panel.add(southPanel, BorderLayout.SOUTH);
            getContentPane().add(panel);
            
            okButton.setDefaultCapable(true);
            // Making OK the default button lets Enter start the load from any field.
            getRootPane().setDefaultButton(okButton);

            // A missing or unreadable properties file throws; the empty catch keeps the defaults.
            // Only keys that are present replace field text, and no password is ever read from the
            // file.
            try {
                Properties props = new Properties();
                try (FileInputStream in = new FileInputStream("GeoRasterToolImporter.properties")) {
                    props.load(in);
                }
                if (props.getProperty("m_hostName") != null) {
                	m_hostName.setText(props.getProperty("m_hostName"));
                }
                if (props.getProperty("m_DBName") != null) {
                    m_DBName.setText(props.getProperty("m_DBName"));
                }
                if (props.getProperty("m_port") != null) {
                    m_port.setText(props.getProperty("m_port"));
                }
                if (props.getProperty("m_userId") != null) {
                    m_userId.setText(props.getProperty("m_userId"));
                } 
                if (props.getProperty("m_imageTable") != null) {
                	m_imageTable.setText(props.getProperty("m_imageTable"));
                }
                if (props.getProperty("m_columnName") != null) {
                	m_columnName.setText(props.getProperty("m_columnName"));
                }
                if (props.getProperty("m_rasterID") != null) {
                	m_rasterID.setText(props.getProperty("m_rasterID"));
                }
                if (props.getProperty("m_rdtName") != null) {
                	m_rdtName.setText(props.getProperty("m_rdtName"));
                }
            } catch (Exception x) {
            	
            }
            // Only when m_fileName has been set are the raster field and the raster chooser's
            // start path prefilled.
            if (m_fileName != null) {
                m_rfileName.setText(m_fileName);
                // set the current directory
                m_rCurrentDir = m_fileName;
            }
            // Offsets the dialog 150 pixels right of and below the parent frame's top-left corner.
            this.setLocation(frame.getLocation().x+150, frame.getLocation().y+150);
        }

        /**
         * Opens a file chooser for the button that fired. On approval it stores the absolute path
         * in the matching field and remembers the chooser's directory; cancelling changes nothing.
         */
        public void actionPerformed(ActionEvent e) {
        	if (e.getSource() == m_wbrowse) {
	            JFileChooser chooser = new JFileChooser(m_wCurrentDir);
	            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	                m_wfileName.setText(
	                        chooser.getSelectedFile().getAbsolutePath());
	                // set the current directory
	                m_wCurrentDir = chooser.getCurrentDirectory().getAbsolutePath(); 
	            }
        	}
        	else
            if (e.getSource() == m_rbrowse) {
	            JFileChooser chooser = new JFileChooser(m_rCurrentDir);
	            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	                m_rfileName.setText(
	                        chooser.getSelectedFile().getAbsolutePath());
	                // set the current directory
	                m_rCurrentDir = chooser.getCurrentDirectory().getAbsolutePath(); 
	            }
            }
        }
        
        /**
         * Runs the load in order: validate, save settings, connect, check the target row, reset it
         * and write blocks, build metadata, update the row, commit. Every early return and every
         * exception reaches the finally block, which rolls back what is uncommitted and closes the
         * connection.
         */
        private void okButton_actionPerformed (ActionEvent e) {
            // Stops before any file or database access when a required field is blank; the message
            // lists the blank fields, for example "Host name, Password".
            String name = checkForNullValues();
            if (name != null) {
                JOptionPane.showConfirmDialog(this,
                        "Missing values for : " + name, "Error!", JOptionPane.DEFAULT_OPTION);
                return;
            }

            Connection conn = null;
            try {
            	try
            	{
                    // Settings are stored before connecting, so they are saved even if the load
                    // later fails; the password is left out, and any write error is ignored.
                    Properties props = new Properties();
                    props.setProperty("m_hostName", m_hostName.getText());
                    props.setProperty("m_port", m_port.getText());
                    props.setProperty("m_DBName", m_DBName.getText());
                    props.setProperty("m_userId", m_userId.getText());
                    props.setProperty("m_imageTable", m_imageTable.getText());
                    props.setProperty("m_columnName", m_columnName.getText());
                    props.setProperty("m_rasterID", m_rasterID.getText());
                    props.setProperty("m_rdtName", m_rdtName.getText());
                    try (FileOutputStream out = new FileOutputStream("GeoRasterToolImporter.properties")) {
                        props.store(out, "Loader");
                    }
                } catch (Exception x) {
            	}
            	// get a concrete connection
            	// The first attempt uses host, port and database name through the data source
            	// properties. Any failure here, including a non-numeric port from new Integer,
            	// falls through to the descriptor URL. That URL treats the database name as a
            	// service name.
            	try
            	{
                    // Thin-driver connection from separate host, database name and port; the port
                    // text must parse as an integer or this attempt throws at once.
                    OracleDataSource ods = new OracleDataSource();
                    ods.setDriverType("thin");
                    ods.setServerName(m_hostName.getText().trim());
                    ods.setDatabaseName(m_DBName.getText().trim());
                    ods.setPortNumber(new Integer(m_port.getText().trim()).intValue());
                    ods.setUser(m_userId.getText().trim());
                    ods.setPassword(m_password.getText().trim());
                    
                    conn = ods.getConnection();
                    // Autocommit is off so the RDT delete, the block writes and the final update
                    // form one transaction, which either the commit below or the rollback in
                    // finally ends.
                    conn.setAutoCommit(false);
            	}
            	catch (Exception ex1)
            	{
            		// For example, host dbhost, port 1521 and name ORCL give (HOST=dbhost)
            		// (PORT=1521) and (SERVICE_NAME=ORCL) inside one DESCRIPTION, with the port
            		// passed as raw text.
            		String url = "jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=" + 
            			    m_hostName.getText().trim() + ") (PORT=" + 
            			    m_port.getText().trim() + ")))" + "(CONNECT_DATA=(SERVICE_NAME=" + 
            			    m_DBName.getText().trim() + ")))";
            		try
            		{
	                    OracleDataSource ods = new OracleDataSource();
	                    ods.setDriverType("thin");
	                    ods.setURL(url);
	                    ods.setUser(m_userId.getText().trim());
	                    ods.setPassword(m_password.getText().trim());
	                    
	                    conn = ods.getConnection();
	                    conn.setAutoCommit(false);
            		}
            		catch (Exception ex2)
            		{
            			// Only when both attempts fail is the user told; conn stays null, so
            			// finally has nothing to close.
            			ex2.printStackTrace();
            			JOptionPane.showConfirmDialog(this,
                            "Can't make a connection to DB", 
                            "Error!", JOptionPane.DEFAULT_OPTION);
                		return;
            		}
            	}
                // The names are checked by the database before they are concatenated into any SQL
                // below; an invalid name makes sqlName throw, and the error dialog shows it.
                String ridText = m_rasterID.getText().trim();
                String imageTableName = sqlName(conn, m_imageTable.getText().trim(), true);
                String columnName = sqlName(conn, m_columnName.getText().trim(), false);
                String rdtTableName = sqlName(conn, m_rdtName.getText().trim(), true);
                // The RDT name is matched against the stored rasterDataTable attribute in upper
                // case, so typing it in lower case still finds the row.
                String rdtValue = m_rdtName.getText().toUpperCase().trim();
                // A non-numeric raster ID throws NumberFormatException here, after connecting; the
                // outer catch reports it.
                int ridValue = Integer.parseInt(ridText);

                // 1, check that a GeoRaster object with the given RDT name and raster ID exists
                PreparedStatement stmtCheck = null;
                // Both values are bound rather than concatenated; only the already checked table
                // and column names are placed in the text.
                stmtCheck = conn.prepareStatement(
                "select a."+columnName+" from " + imageTableName + 
                " a where a." + columnName +".rasterID" + 
                "=? and a." +columnName +"." + 
                "rasterDataTable=?");
                stmtCheck.setInt(1, ridValue);
                stmtCheck.setString(2, rdtValue);
                OracleResultSet rset = (OracleResultSet)stmtCheck.executeQuery();
                // Without a matching row nothing has been changed, so returning leaves finally
                // with nothing to undo but still closes the connection.
                if (!rset.next()) {
                	JOptionPane.showConfirmDialog(this, "No existing GeoRaster Object" +
                			" with specified RDT name and RID", "Error!", 
                            JOptionPane.DEFAULT_OPTION);
                	return;
                }
                else {
                	// getOracleAttributes returns the object's attributes by position, which is
                	// what the index checks below rely on.
                	STRUCT georStruct=(STRUCT)rset.getObject(1);
                	Datum[] attrs= georStruct.getOracleAttributes();
                	// Attributes are read by position, in the same order as attr1 below:
                	// rasterType, spatialExtent, RDT name, rasterID, metadata. If any of
                	// rasterType, extent or metadata is set, the object already holds a raster, so
                	// the user must confirm. Anything but "OK" (option index 0) cancels: the
                	// "Cancel" button, which is the default, or closing the dialog.
                	if (attrs[0]!=null||attrs[1]!=null||attrs[4]!=null){
                		Object[] options = {"OK", "Cancel"};
	                	if (JOptionPane.showOptionDialog(this, "An existing georaster object with" +
	                			" specified RDT name and RID will be overwrited?", "Warning", 
	                            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
	                            null, options, options[1]) != 0)
	                	{
	                		return;
	                	}
                	}
                }

                // 2, Delete the related rdt rows, then load raster data 
                // into db table "<RDT_NAME>"
                CallableStatement cs1 = null;
                // One PL/SQL block does three steps: it deletes this raster ID's rows from the
                // RDT, locks the GeoRaster row with select for update, and replaces the object
                // with sdo_geor.init(RDT name, raster ID), returning the stored object through the
                // last bind. The lock holds until commit or rollback.
                String plsql1=
                   "declare\n"+
                   "geor SDO_GEORASTER;\n"+
                   "begin \n"+
                   "delete from "+rdtTableName+
                   " where rasterID=?;\n"+
                   "select a."+columnName+" into geor from "+
                   imageTableName +" a where a."+columnName+"."+
                   "rasterID=?"+
                   " and a."+columnName+"."+
                   "rasterDataTable=?"+
                   " for update;\n"+
                   "geor:=sdo_geor.init(?,?);\n"+
                   "update "+imageTableName+" a set a."+columnName+
                   "=geor where a."+columnName+"."+
                   "rasterID=? and a."+columnName+"."+
                   "rasterDataTable=? returning a."+
                   columnName+" into ? "+
                   ";\nend;";
                cs1 = conn.prepareCall(plsql1);
                // Bind order follows the placeholders: 1 is the delete's raster ID; 2 and 3 the
                // select's raster ID and RDT; 4 and 5 the init arguments, RDT first; 6 and 7 the
                // update's raster ID and RDT; 8 the returned object.
                cs1.setInt(1, ridValue);
                cs1.setInt(2, ridValue);
                cs1.setString(3, rdtValue);
                cs1.setString(4, rdtValue);
                cs1.setInt(5, ridValue);
                cs1.setInt(6, ridValue);
                cs1.setString(7, rdtValue);
                cs1.registerOutParameter(8,Types.STRUCT,"MDSYS.SDO_GEORASTER");
                rset = (OracleResultSet)cs1.executeQuery();
                // Wraps the object returned by the update; the tile loop takes block BLOBs from
                // its raster object, and initMetadata and loadWorldFile fill its metadata object.
                JGeoRaster gr=new JGeoRaster((STRUCT)cs1.getObject(8));
                // The JAI "stream" operation decodes the image from this seekable file stream;
                // tiles are fetched from the resulting RenderedOp on demand.
                FileSeekableStream fstream=
                	new FileSeekableStream(m_rfileName.getText().trim());
                //Create the ParameterBlock.
                ParameterBlock p = new ParameterBlock();
                p.add(fstream);
                RenderedOp image1=JAI.create("stream", p);
                
                // The image's tile grid is reused unchanged as the GeoRaster blocking, so
                // initMetadata must describe the same tile size and counts.
                int xt=image1.getNumXTiles();
                int yt=image1.getNumYTiles();
                int tw=image1.getTileWidth();
                int th=image1.getTileHeight();
                Raster tile=null; 
                // Every block uses spatial reference 0, pyramid level 0 and band block 0, because
                // each tile carries all bands in a single block.
                int srid=0;
                int rl=0;
                int band=0;
                BLOB blob=null;
                JGeometry envelope = null;
                long itw,ith;
 
                // i walks tile columns and j tile rows; every tile produces exactly one raster
                // block.
                for(int i=0;i<xt;i++){
                	for(int j=0;j<yt;j++){
                		tile=image1.getTile(i,j);  
                		int ax=tile.getMinX();
                		int ay=tile.getMinY();
                		itw=tile.getWidth();
                		ith=tile.getHeight();
                		// The envelope is in cell space with row coordinates first. For example, a
                		// 256 by 256 tile with minX 256 and minY 512 gives (512, 256) to (767,
                		// 511).
                		envelope = 
                			new JGeometry(ay, ax, ay + ith - 1,ax + itw - 1, srid);
                	
                		// The row index j is passed before the column index i; the returned BLOB
                		// is then filled with the tile's bytes.
                		blob=gr.getRasterObject().initRasterBlock(rl, band, j, i, envelope);
                		writeRasterData(blob,tile);
                	}
                } 
               
                // Metadata is built only after all blocks are written, and from the same
                // RenderedOp, so its dimensions and blocking match the blocks.
                initMetadata(image1,gr);
                // A blank world file name skips georeferencing; a name that is given but
                // unreadable throws, and the load is rolled back.
                if(m_wfileName.getText()!=null&&
                   !m_wfileName.getText().trim().equalsIgnoreCase("")){
                   loadWorldFile(m_wfileName.getText().trim(), gr);
                }
                
                // The descriptor supplies the SDO_GEORASTER attribute layout needed to build a
                // STRUCT on the client.
                StructDescriptor sd=StructDescriptor.createDescriptor(
                		"MDSYS.SDO_GEORASTER", 
                		conn);
                // Must equal rasterType in initMetadata, which passes the same value to meta.init.
                NUMBER num=new NUMBER(21001);
                NUMBER nullnum=null;
                CharacterSet csData = CharacterSet.make(-1);
                CHAR name1 =new CHAR(m_rdtName.getText().trim().toUpperCase(), csData);
                // Parsed again from the same trimmed text as ridValue, so it holds the same
                // number.
                NUMBER id=new NUMBER(Integer.parseInt(ridText));
                
                // The metadata built in memory by initMetadata and loadWorldFile is turned into an
                // XMLType on this connection for the object's metadata attribute.
                XMLType xml = XMLType.createXML(conn, gr.getMetadataObject()
                		.getXMLString());
                // The spatial extent is written as null, so the stored object carries no extent
                // after this update.
                Object[] attr1={num,nullnum,name1,id,xml};
                
                STRUCT grs=new STRUCT(sd,conn,attr1);
                // Replaces the whole object in the row locked earlier, matched again by raster ID
                // and upper-cased RDT name.
                String update1="UPDATE "+imageTableName +" a SET a." + columnName +
                " = ? \n WHERE a." + columnName + ".rasterid = ? " +
                "\n   and a." + columnName + ".rasterdatatable = ?" ;
                PreparedStatement pstmt=conn.prepareStatement(update1);
                pstmt.setObject(1, grs);
                pstmt.setInt(2, Integer.parseInt(ridText));
                pstmt.setString(3, m_rdtName.getText().trim().toUpperCase());
                pstmt.execute();
                pstmt.close();
                
                // Only this commit makes the delete, the blocks and the new object permanent;
                // everything before it is undone by the rollback in finally.
                conn.commit();
                JOptionPane.showConfirmDialog(this, "The GeoRaster object is " +
                   "loaded into DB successfully,\n Raster id is "+
                   ridText, "", JOptionPane.DEFAULT_OPTION);
                // On success the dialog closes; on an error it stays open so the user can correct
                // fields and press OK again.
                dispose();
                return;
            } catch (Exception x) {
                // Any failure after connecting ends here, including bad names, parse errors, JAI
                // decoding errors and SQL errors; the full message is shown in the dialog.
                JOptionPane.showConfirmDialog(this,
                        x.toString(), "Error!", JOptionPane.DEFAULT_OPTION);
                x.printStackTrace();
            } finally {
                // However OK ends (success, an early return, an error), what is left uncommitted
                // (the reset, the block rows, the row lock) is rolled back and the connection closed.
                if (conn != null) {
                    try { conn.rollback(); conn.close(); } catch (Exception x) { }
                }
            }
        }        
        
        /**
         * Asks the database to validate a name with DBMS_ASSERT, qualified_sql_name for
         * schema-qualified table names and simple_sql_name for the column. It returns the name as
         * the database gives it back, or throws the database's error if the name is rejected.
         */
        private String sqlName(Connection conn, String name, boolean qualified) throws Exception {
            PreparedStatement ps = conn.prepareStatement(qualified
                    ? "select sys.dbms_assert.qualified_sql_name(?) from dual"
                    : "select sys.dbms_assert.simple_sql_name(?) from dual");
            try {
                ps.setString(1, name);
                ResultSet rs = ps.executeQuery();
                rs.next();
                return rs.getString(1);
            } finally {
                ps.close();
            }
        }

        /**
         * Streams one tile's samples into a block BLOB in chunks of the BLOB's buffer size,
         * joining the banks end to end. A partial chunk left at the end of one bank is completed
         * with the first bytes of the next bank. Only byte data buffers work here; other types
         * fail at the cast.
         */
        private void writeRasterData(BLOB blob,Raster gridData) throws Exception {

        	OutputStream os = blob.getBinaryOutputStream();
        	// Every write except the final one is a whole buffer of bsize bytes.
        	int bsize =blob.getBufferSize();
        	byte[] buff = new byte[bsize];	        // working buffer
        	int cp = 0;			                    // current position
        	// While bp is above zero, buff already holds bsize - bp bytes from the previous bank
        	// and needs bp more to be full.
        	int bp = 0;                             // bytes being pended

        	DataBuffer dataBuffer = gridData.getDataBuffer();
        	// Each bank is written in turn; for a pixel-interleaved tile there is a single bank,
        	// so this loop runs once.
        	int bands = dataBuffer.getNumBanks();
        	int bdsize = dataBuffer.getSize();
        	int[] offsets = dataBuffer.getOffsets();

        	for (int i=0; i<bands; i++) {                   // for each band
        		// cp is zero at the start of each bank, so this moves to that bank's own offset.
        		cp += offsets[i];                           // calc band position
        		byte[] bdata = ((DataBufferByte) dataBuffer).getData(i);         // get band
        		if (bp > 0) {                               // if bytes pended,
        			// Fills the tail of the buffer from the new bank and flushes it. For example,
        			// with bsize 4, a 10-byte bank leaves 2 bytes, bp becomes 2, and the next
        			// bank's first 2 bytes complete the buffer.
        			System.arraycopy(bdata,cp,buff,bsize-bp,bp);   // fill pended bytes
        			os.write(buff);                     // then write -> OK
        			cp += bp;                           // update band current position
        			bp = 0;                             // nothing pended any more
        		}
        		// Writes every whole chunk still inside the bank; the <= keeps a chunk that ends
        		// exactly at bdsize.
        		while (cp <= bdsize-bsize) {                // while buffer is available
        			System.arraycopy(bdata,cp,buff,0,bsize);  // copy bytes to buffer
        			os.write(buff);                     // then write -> OK
        			cp += bsize;                        // update band current position
        		}
        		// The bank ended on a chunk boundary, so nothing is carried to the next bank.
        		if (cp == bdsize) {                         // either this band was written ok
        			cp = 0;                             // so set band position to zero
        		}
        		else {
        			// Copies the leftover bytes to the front of the buffer; the last bank writes
        			// them alone, and any other bank leaves them for the next bank to complete.
        			System.arraycopy(bdata,cp,buff,0,bdsize-cp);  // or remainder of the band
        			if (i == bands-1) {                 // is this the last band
        				os.write(buff,0,bdsize-cp);     // write it
        			}
        			else {
        				// With two 10-byte banks and bsize 4, the first leaves 2 bytes and bp 2;
        				// the second fills and writes that chunk, then writes two whole chunks, 20
        				// bytes in all.
        				bp = bsize - (bdsize-cp);       // get bytes pended
        				cp = 0;                         // set position to zero
        			}
        		}
        	}
        	// Closing the stream completes the write into the BLOB.
        	os.close();
        }
 
        /**
         * Checks ten required fields in fixed order and returns their display names joined by ",
         * ", or null when none is blank. Text made only of spaces counts as blank. The world file
         * is optional and is not checked.
         */
        private String checkForNullValues () {
            String value = new String();
            StringBuffer fieldNames = new StringBuffer();
            int fieldNumber = 0;
            // check for raster file name
            value = m_rfileName.getText();
            if (value == null || value.trim().length() == 0) {
                // The first missing name gets no leading separator; every later one is prefixed
                // with ", ".
                if (fieldNumber != 0) 
                    fieldNames.append(", Raster file name");
                else
                    fieldNames.append("Raster file name");
                fieldNumber ++;
            }
            // check for host name
            value = m_hostName.getText();
            if (value == null || value.trim().length() == 0) {
                if (fieldNumber != 0) 
                    fieldNames.append(", Host name");
                else
                    fieldNames.append("Host name");
                fieldNumber ++;
            }
            // check for Port number
            value = m_port.getText();
            if (value == null || value.trim().length() == 0) {
                if (fieldNumber != 0) 
                    fieldNames.append(", Port Number");
                else
                    fieldNames.append("Port Number");
                fieldNumber ++;
            }
            // check for DB name
            value = m_DBName.getText();
            if (value == null || value.trim().length() == 0) {
                if (fieldNumber != 0) 
                    fieldNames.append(", Database name");
                else
                    fieldNames.append("Database name");
                fieldNumber ++;
            }
            // check for UserId name
            value = m_userId.getText();
            if (value == null || value.trim().length() == 0) {
                if (fieldNumber != 0) 
                    fieldNames.append(", User ID");
                else
                    fieldNames.append("User ID");
                fieldNumber ++;
            }
            // check for password
            value = m_password.getText();
            if (value == null || value.trim().length() == 0) {
                if (fieldNumber != 0) 
                    fieldNames.append(", Password");
                else
                    fieldNames.append("Password");
                fieldNumber ++;
            }
            // check for image table
            value = m_imageTable.getText();
            if (value == null || value.trim().length() == 0) {
                if (fieldNumber != 0) 
                    fieldNames.append(", Image table name");
                else
                    fieldNames.append("Image table name");
                fieldNumber ++;
            }
            // check for column name
            value = m_columnName.getText();
            if (value == null || value.trim().length() == 0) {
                if (fieldNumber != 0) 
                    fieldNames.append(", Column name");
                else
                    fieldNames.append("Column name");
                fieldNumber ++;
            }
            // check for rasterID
            value = m_rasterID.getText();
            if (value == null || value.trim().length() == 0) {
                if (fieldNumber != 0) 
                    fieldNames.append(", rasterID");
                else
                    fieldNames.append("rasterID");
                fieldNumber ++;
            }
            // check for RDT name
            value = m_rdtName.getText();
            if (value == null || value.trim().length() == 0) {
                if (fieldNumber != 0) 
                    fieldNames.append(", rdt name");
                else
                    fieldNames.append("rdt name");
                fieldNumber ++;
            }
           
            if (fieldNumber == 0)
               return null;
            else
               return fieldNames.toString();
        }
        
    	/**
    	 * Describes the decoded image in the GeoRaster metadata. It builds a space-separated
    	 * key=value string for meta.init, marks the raster as having no pyramid, and sets default
    	 * RGB bands for images with at least three bands.
    	 */
    	private void initMetadata(RenderedOp rdo, JGeoRaster gr) throws Exception{
    		JGeoRasterMeta meta= gr.getMetadataObject();
    		if (rdo==null)
                return;
            int rasterType=21001;
            SampleModel sm = rdo.getSampleModel();
            rdo.getColorModel();
            long bands = rdo.getNumBands();
            int datatype = sm.getDataType();
            long ncol = rdo.getWidth();
            long nrow = rdo.getHeight();

            // Sizes are given as rows, columns, bands, which is the order the block envelopes in
            // the tile loop use.
            String dimSize = "dimSize=(" + nrow + "," + ncol + "," + bands + ") ";
            String className = sm.getClass().getName();

            String cellDepth = "";
            // Data types not listed leave cellDepth empty, so the string gets "cellDepth= ".
            switch (datatype) {
            case DataBuffer.TYPE_BYTE :
                cellDepth="8BIT_U";
            	break;
            case DataBuffer.TYPE_SHORT :
                 cellDepth="16BIT_S";
                 break;
            case DataBuffer.TYPE_USHORT :
                cellDepth="16BIT_U";
            	break;
            case DataBuffer.TYPE_INT :
                cellDepth="32BIT_U";
                break;
            case DataBuffer.TYPE_FLOAT :
                cellDepth="32BIT_REAL";
                break;
            case DataBuffer.TYPE_DOUBLE :
                cellDepth="64BIT_REAL";
                break;
            }
            cellDepth = "cellDepth=" + cellDepth + " ";

            // The upper-left coordinate is row first, then column, then band 0, taken from the
            // image's minimum Y and X.
            String ultCoord = "ultCoord=(" + rdo.getMinY() + "," +rdo.getMinX() + ",0) ";
            String compression = "compression=NONE ";

            int yTiles = rdo.getNumYTiles();
            int xTiles = rdo.getNumXTiles();
           
            // For a byte RGB image 1000 rows by 800 columns with 256 pixel tiles and pixel
            // interleaving, the finished string reads "dimSize=(1000,800,3) cellDepth=8BIT_U
            // ultCoord=(0,0,0) compression=NONE blocking=TRUE blocksize=(256,256,3)
            // interleaving=BIP rLevel=0 ".
            String str = dimSize + cellDepth + ultCoord + compression;		                
            int blockrow = yTiles;
            int blockcolumn = xTiles;
            int blocklevel = 1;
            int row = rdo.getTileHeight();
            int column = rdo.getTileWidth();
            int level = rdo.getNumBands();
            // Is it a tiled/banded image(Blocking or not)?
            if ((blockrow*blockcolumn*blocklevel)==1) {
                // simple image
                str += "blocking=FALSE ";
            } else {
                // The block size is tile height, tile width and all bands, which matches one block
                // per tile written in okButton_actionPerformed.
                str += "blocking=TRUE " + "blocksize=" + "(" + row + "," + column +"," + level +") ";
            }

            // Sample model classes other than these two add no interleaving entry.
            if (className.startsWith("java.awt.image.PixelInterleavedSampleModel")) {
                // it's a BIP image
                str += "interleaving=BIP ";
            } else if (className.startsWith("java.awt.image.BandedSampleModel")) {
                // it's a BSQ image
                str += "interleaving=BSQ ";
            }
            str+="rLevel="+0+" ";
            // The same 21001 raster type is written to the object's first attribute in
            // okButton_actionPerformed.
            meta.init(rasterType, str);
            meta.getRasterInfo().setPyramidType("NONE");
            
            if (bands >= 3) {
            if(sm==null){
            	meta.getObjectInfo().setDefaultRed(new Long(1));
            	meta.getObjectInfo().setDefaultGreen(new Long(2));
            	meta.getObjectInfo().setDefaultBlue (new Long(3));
            }else{
	            // Band offsets are zero-based while the defaults are one-based. For example,
	            // offsets {2, 1, 0} of BGR-ordered pixels give red 3, green 2 and blue 1. The cast
	            // throws if the sample model is not a ComponentSampleModel.
	            int[] band_Offsets=((ComponentSampleModel)sm).getBandOffsets();
	            meta.getObjectInfo().setDefaultRed(new Long(band_Offsets[0]+1));
	            meta.getObjectInfo().setDefaultGreen(new Long(band_Offsets[1]+1));
	            meta.getObjectInfo().setDefaultBlue (new Long(band_Offsets[2]+1));
            }

            }
    	}
        
        /**
         * Reads six numbers, one per line, in world file order: x pixel size, y rotation, x
         * rotation, y pixel size, then the upper-left x and y. It stores them in the metadata's
         * spatial reference info and returns true. A short file fails when trim is called on the
         * null from readLine.
         */
        public boolean loadWorldFile (String fileName, JGeoRaster gr)  throws Exception{
            // Numbers are parsed with the default locale's format, so the file's decimal separator
            // must match that locale.
            DecimalFormat decFormat = 
                (DecimalFormat)DecimalFormat.getInstance();
            FileReader reader = new FileReader(new File(fileName));
            try {
                BufferedReader bufReader = new BufferedReader(reader);
                double pixelXSize = decFormat.parse(bufReader.readLine().trim()).doubleValue();
                double rotationY = decFormat.parse(bufReader.readLine().trim()).doubleValue();
                double rotationX = decFormat.parse(bufReader.readLine().trim()).doubleValue();
                double pixelYSize = decFormat.parse(bufReader.readLine().trim()).doubleValue();
                double xUpperLeft = decFormat.parse(bufReader.readLine().trim()).doubleValue();
                double yUpperLeft = decFormat.parse(bufReader.readLine().trim()).doubleValue();
                // setWorldFile takes the values in a different order from the file: x size, x
                // rotation, upper-left x, then y rotation, y size, upper-left y.
                gr.getMetadataObject().getSpatialReferenceInfo().
                	setWorldFile(pixelXSize, 
                			rotationX, xUpperLeft, rotationY, pixelYSize, yUpperLeft);
            } catch (Exception ex) {
            	// Parse and read errors go to the caller unchanged, so okButton_actionPerformed
            	// reports them and rolls back.
            	throw ex;
            }
            return true;
        }
    }
}

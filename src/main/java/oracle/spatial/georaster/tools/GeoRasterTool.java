/*
 * A Swing viewer for GeoRaster objects and image files. Menu and popup item texts double as action
 * commands, and actionPerformed dispatches on them. Selecting a tree node either opens a database
 * raster on a fresh connection and hands it to the image panel, or reads an image file with
 * ImageIO. m_jgeor records which database raster is shown; zooming and export are allowed only
 * while it is set. export parses the exporter dialog's storage parameter string for level, crop
 * window and layers, temporarily remaps the image bands, then writes the image and an optional
 * world file computed from the raster's georeference.
 */
package oracle.spatial.georaster.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.SpatialReferenceInfo;
import oracle.spatial.georaster.geotiff.GeorGtfParser;
import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.spatial.georaster.rasterio.GeoRasterSRSAdapter;
import oracle.spatial.georaster.samples.Loader;
import oracle.sql.NUMBER;

/**
 * The viewer: a tree of database rasters and image files, the image panel, the cell value and
 * layer mapping panels and a status line. Menu item texts are the action commands.
 */
public class GeoRasterTool extends JFrame implements ActionListener, TreeSelectionListener
{
  /**
   * When set, exceptions caught in valueChanged and export also print their stack trace.
   */
  static boolean m_debug = false;

  /**
   * actionPerformed compares these texts with equals, so each must stay distinct, and changing one
   * changes both the label and the command.
   */
  static final String CONNECT = "Connect...";
  static final String OPEN = "Open image file...";
  static final String IMPORT = "Import...";
  static final String EXPORT = "Export...";
  static final String EXIT = "Exit";
  static final String REFRESH = "Refresh";
  static final String REMOVE = "Remove from tree";
  static final String DELETE = "Delete from database";
  static final String ZOOMIN = "Zoom in";
  static final String ZOOMOUT = "Zoom out";
  static final String OVERVIEW = "Overview";
  static final String GRID = "Grid on/off";
  static final String GRIDCOLOR = "Grid color...";
  static final String AUTOSTRETCH = "Amplitude rescaling";
  static final String STRETCH = "Amplitude rescaling by bounds...";
  static final String NORMALIZE = "Normalize";
  static final String EQUALIZE = "Equalize";
  static final String PIECEWISE = "Piecewise";
  static final String BRIGHTNESS = "Brightness...";
  static final String CONTRAST = "Contrast...";
  static final String THRESHOLD = "Threshold...";
  static final String RESET = "Reset";
  static final String MASK = "Mask layers...";
  static final String MASK0 = "Mask 0 gray...";
  static final String MASK1 = "Mask 1 gray...";

  /**
   * Shared by the tree and the actions: OPEN and connect add nodes to it, REFRESH refreshes it,
   * and the drop methods of a node take the model to remove that node.
   */
  GeoRasterTreeModel m_model =
    new GeoRasterTreeModel(new GeoRasterTreeNode("Rasters List", GeoRasterTreeNode.ROOT));
  JTree m_tree = new JTree(m_model);
  /**
   * For a database raster, valueChanged passes the cell value panel, the layer mapping panel and
   * the status area to this panel through updateImagePanel.
   */
  GeoImagePanel m_imagePanel = new GeoImagePanel();
  GeoCellValuePanel m_cellValuePanel = new GeoCellValuePanel();
  GeoLayerMappingPanel m_layerMappingPanel = new GeoLayerMappingPanel(this);
  JTextArea m_statusArea = new JTextArea(1, 0);
  // The database raster shown; null while none or an image file is shown.
  JGeoRaster m_jgeor = null;

  /**
   * Registered by the image panel for database rasters: a double click zooms in at the point, a
   * double click with Shift zooms out at it.
   */
  MouseListener m_imagePanelMouseAdapter = new MouseAdapter()
  {
    // Only double clicks act. Each zoom checks the panel's isZoomInable or isZoomOutable first, so
    // nothing happens when the panel reports that the level cannot change.
    public void mouseClicked(MouseEvent e)
    {
      if (e.getClickCount() != 2)
        return;
      if (!e.isShiftDown() && m_imagePanel.isZoomInable())
        m_imagePanel.zoomIn(e.getX(), e.getY());
      else if (e.isShiftDown() && m_imagePanel.isZoomOutable())
        m_imagePanel.zoomOut(e.getX(), e.getY());
    }
  };

  /**
   * Builds one menu per group from the command texts, where null entries become separators, and
   * puts the tree, image panel, tabs and status line in a BorderLayout.
   */
  public GeoRasterTool()
  {
    super("GeoRaster Tool");
    JMenuBar menuBar = new JMenuBar();
    menuBar.add(menu("File", new String[] {OPEN, IMPORT, EXPORT, null, EXIT}));
    menuBar.add(menu("Database", new String[] {CONNECT, REFRESH, REMOVE, DELETE}));
    menuBar.add(menu("View", new String[] {ZOOMIN, ZOOMOUT, OVERVIEW, null, GRID, GRIDCOLOR}));
    menuBar.add(menu("Image", new String[] {AUTOSTRETCH, STRETCH, NORMALIZE, EQUALIZE, PIECEWISE,
                                            null, BRIGHTNESS, CONTRAST, THRESHOLD, null, RESET}));
    menuBar.add(menu("Mask", new String[] {MASK, MASK0, MASK1}));
    setJMenuBar(menuBar);

    JPopupMenu popup = new JPopupMenu();
    // These four popup commands reach the same actionPerformed as the menus, so the same guards
    // apply.
    for (String item : new String[] {ZOOMIN, ZOOMOUT, OVERVIEW, EXPORT})
      popup.add(item).addActionListener(this);
    m_imagePanel.setPopupMenu(popup);

    m_tree.setCellRenderer(new GeoTreeCellRenderer());
    m_tree.addTreeSelectionListener(this);
    JScrollPane treePane = new JScrollPane(m_tree);
    treePane.setPreferredSize(new Dimension(250, 560));
    // A tabbed pane hides the tab not shown, so cell values are queried only while visible.
    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab("Cell values", m_cellValuePanel);
    tabs.addTab("Layer mapping", m_layerMappingPanel);
    m_statusArea.setEditable(false);
    getContentPane().add(treePane, BorderLayout.WEST);
    getContentPane().add(m_imagePanel, BorderLayout.CENTER);
    getContentPane().add(tabs, BorderLayout.EAST);
    getContentPane().add(m_statusArea, BorderLayout.SOUTH);
  }

  /**
   * Registers this frame as the listener of every item, which ties each item's text to the
   * dispatch in actionPerformed.
   */
  private JMenu menu(String title, String[] items)
  {
    JMenu menu = new JMenu(title);
    for (String item : items)
      if (item == null)
        menu.addSeparator();
      else
        menu.add(item).addActionListener(this);
    return menu;
  }

  public void actionPerformed(ActionEvent e)
  {
    String opt = e.getActionCommand();
    // Stays null until a dialog returns typed text; the catch relies on this to tell invalid input
    // apart from other failures.
    String in = null;
    try
    {
      if (opt.equals(CONNECT))
        connect();
      else if (opt.equals(OPEN))
      {
        // Starts in the directory held by GeoExporterDialog.m_currentDir, which is shared with the
        // export dialog.
        JFileChooser chooser = new JFileChooser(GeoExporterDialog.m_currentDir);
        chooser.setFileFilter(new ImageFileFilter(0));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
          return;
        // The node shows the file's name and stores its absolute path, which valueChanged reads
        // back.
        GeoRasterTreeNode file =
          new GeoRasterTreeNode(chooser.getSelectedFile().getName(), GeoRasterTreeNode.FILE);
        file.setFilePath(chooser.getSelectedFile().getAbsolutePath());
        m_model.addFile(file);
        // Selecting the new node shows it.
        m_tree.setSelectionPath(new TreePath(file.getPath()));
      }
      else if (opt.equals(IMPORT))
        new Loader(this).showDialog();
      else if (opt.equals(EXPORT))
        export();
      else if (opt.equals(EXIT))
        System.exit(0);
      else if (opt.equals(REFRESH))
        m_model.refresh(true);
      else if (opt.equals(REMOVE) || opt.equals(DELETE))
      {
        // Acts on the last selected node. Level 0 is the root and level 1 its branches, so only
        // deeper nodes can be dropped.
        GeoRasterTreeNode node = (GeoRasterTreeNode)m_tree.getLastSelectedPathComponent();
        // The root and its two branches stay.
        if (node == null || node.getLevel() < 2)
          return;
        if (opt.equals(REMOVE))
          node.dropFromTree(m_model);
        else
          node.dropFromDB(m_model);
      }
      // Zooms act on database rasters only, and only where the level can change.
      else if (opt.equals(ZOOMIN) && m_jgeor != null && m_imagePanel.isZoomInable())
        m_imagePanel.zoomIn();
      else if (opt.equals(ZOOMOUT) && m_jgeor != null && m_imagePanel.isZoomOutable())
        m_imagePanel.zoomOut();
      else if (opt.equals(OVERVIEW) && m_jgeor != null && m_imagePanel.isZoomOutable())
        m_imagePanel.overview();
      else if (opt.equals(GRID))
        m_imagePanel.setGridOn(!m_imagePanel.isGridOn());
      else if (opt.equals(GRIDCOLOR))
      {
        // Input such as "255,0,0". Too few parts throws ArrayIndexOutOfBoundsException, a
        // non-number throws NumberFormatException, and a component outside 0..255 makes Color
        // throw IllegalArgumentException; all three end in the invalid value message.
        Color c = m_imagePanel.getGridColor();
        in = ask("Grid color (red,green,blue):", c.getRed() + "," + c.getGreen() + "," + c.getBlue());
        if (in != null)
        {
          String[] rgb = in.split(",");
          m_imagePanel.setGridColor(new Color(Integer.parseInt(rgb[0].trim()),
            Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim())));
        }
      }
      else if (opt.equals(AUTOSTRETCH))
        m_imagePanel.amplitudeRescaling();
      else if (opt.equals(STRETCH))
      {
        in = ask("Input bounds mapped to 0..255 (low,high):", "0,255");
        // Input "10,200" gives low 10 and high 200. The string is split twice, once for each
        // bound.
        if (in != null)
          m_imagePanel.amplitudeRescaling(Double.parseDouble(in.split(",")[0].trim()),
                                          Double.parseDouble(in.split(",")[1].trim()));
      }
      else if (opt.equals(NORMALIZE))
        m_imagePanel.normalize();
      else if (opt.equals(EQUALIZE))
        m_imagePanel.equalize();
      else if (opt.equals(PIECEWISE))
        m_imagePanel.picewise();
      else if (opt.equals(RESET))
        m_imagePanel.reset();
      else if (opt.equals(BRIGHTNESS))
      {
        in = ask("Brightness (added to each sample):", "" + m_imagePanel.getBrightness());
        // Integer.parseInt rejects a fractional brightness such as "1.5", which ends in the
        // invalid value message.
        if (in != null)
          m_imagePanel.setBrightness(Integer.parseInt(in.trim()));
      }
      else if (opt.equals(CONTRAST))
      {
        in = ask("Contrast (256 leaves the image unchanged):", "" + m_imagePanel.getContrast());
        if (in != null)
          m_imagePanel.setContrast(Double.parseDouble(in.trim()), 128);
      }
      else if (opt.equals(THRESHOLD))
      {
        in = ask("Threshold (samples up to it become 0):", "" + m_imagePanel.getThreshold());
        if (in != null)
          m_imagePanel.setThreshold(Double.parseDouble(in.trim()));
      }
      else if (opt.equals(MASK))
      {
        // Prefills with the current mask, null giving an empty field. A mask of [1, 2] prints as
        // "[1, 2]", and stripping brackets and spaces leaves "1,2".
        Vector layers = m_imagePanel.getMask();
        in = ask("Mask layers (0 is the object layer, bands from 1; empty for none):",
                 layers == null ? "" : layers.toString().replaceAll("[\\[\\] ]", ""));
        if (in != null)
        {
          // Blank parts are skipped, so empty input sets an empty vector, which the prompt
          // describes as no mask.
          Vector<Integer> mask = new Vector<Integer>();
          for (String layer : in.split(","))
            if (layer.trim().length() > 0)
              mask.add(Integer.valueOf(layer.trim()));
          m_imagePanel.setMask(mask);
        }
      }
      else if (opt.equals(MASK0) || opt.equals(MASK1))
      {
        in = ask("Gray level (0..255) of the " + (opt.equals(MASK0) ? "unmasked" : "masked")
                 + " cells:", "" + (opt.equals(MASK0) ? m_imagePanel.getMask0Mapping()
                                                      : m_imagePanel.getMask1Mapping()));
        // Both mask prompts share one dialog text; opt alone decides which mapping receives the
        // parsed value.
        if (in != null && opt.equals(MASK0))
          m_imagePanel.setMask0Mapping(Integer.parseInt(in.trim()));
        else if (in != null)
          m_imagePanel.setMask1Mapping(Integer.parseInt(in.trim()));
      }
    }
    catch (IllegalArgumentException | IndexOutOfBoundsException ex)
    {
      // Only a value typed in can be invalid.
      if (in == null)
        throw ex;
      // A confirm dialog with DEFAULT_OPTION serves as the error message box.
      JOptionPane.showConfirmDialog(this, "Invalid value: " + in, "Error!", JOptionPane.DEFAULT_OPTION);
    }
  }

  /**
   * Returns null when the dialog is cancelled, and every caller then leaves its setting unchanged.
   */
  private String ask(String question, String value)
  {
    return JOptionPane.showInputDialog(this, question, value);
  }

  /**
   * Connects a database user: the user node is filled from the dialog and refreshed before it is
   * added, so the insertion event carries its whole subtree.
   */
  void connect()
  {
    // m_ret is read once setVisible returns and is false when the dialog was not accepted.
    GeoDBDialog dialog = new GeoDBDialog(this);
    dialog.setVisible(true);
    if (!dialog.m_ret)
      return;
    GeoRasterTreeNode user =
      new GeoRasterTreeNode(dialog.m_userId.getText().trim(), GeoRasterTreeNode.DBUSER);
    user.m_hostName = dialog.m_hostName.getText().trim();
    user.m_port = dialog.m_port.getText().trim();
    user.m_dbName = dialog.m_DBName.getText().trim();
    user.m_userName = dialog.m_userId.getText().trim();
    // The password stays on the node, because valueChanged opens each raster's connection from the
    // node's fields.
    user.m_password = dialog.m_password.getText().trim();
    // GeoDBDialog fills its fields from this file next time; the password is not kept.
    Properties props = new Properties();
    props.setProperty("m_hostName", user.m_hostName);
    props.setProperty("m_port", user.m_port);
    props.setProperty("m_DBName", user.m_dbName);
    props.setProperty("m_userId", user.m_userName);
    // Written to the working directory. A write failure is ignored so the connection still
    // proceeds.
    try (FileOutputStream out = new FileOutputStream("GeoRasterTool.properties"))
    {
      props.store(out, "GeoRasterTool");
    }
    catch (IOException e)
    {
    }
    user.refresh(true);
    // addUser returns the node placed in the tree, and its path is scrolled into view.
    m_tree.scrollPathToVisible(new TreePath(m_model.addUser(user).getPath()));
  }

  /**
   * An object node opens its raster on a connection of its own; a file node shows its image.
   */
  public void valueChanged(TreeSelectionEvent e)
  {
    // Any node types other than OBJECT and FILE, such as users or tables, do nothing on selection.
    GeoRasterTreeNode node = (GeoRasterTreeNode)m_tree.getLastSelectedPathComponent();
    if (node != null && node.getType() == GeoRasterTreeNode.OBJECT)
    {
      // Declared outside the try so the catch can close a connection that was opened before a
      // later step failed.
      Connection conn = null;
      try
      {
        OracleDataSource ds = new OracleDataSource();
        ds.setDriverType("thin");
        ds.setServerName(node.m_hostName);
        ds.setDatabaseName(node.m_dbName);
        ds.setPortNumber(Integer.parseInt(node.m_port));
        ds.setUser(node.m_userName);
        ds.setPassword(node.m_password);
        conn = ds.getConnection();
        JGeoRaster jgeor = new JGeoRaster(conn, node.m_rdt, new NUMBER(node.m_rasterID));
        // A row that is only initialised has no cells to show.
        if (jgeor.getMetadataObject().getRasterInfo().getDimensionSize(0) == null)
          throw new Exception("no raster data");
        m_cellValuePanel.setSchema(node.m_schema);
        // The panel closes the previous connection and keeps this one while the raster is shown.
        m_imagePanel.updateImagePanel(this, conn, jgeor, node.m_tableName, node.m_columnName,
          node.m_rasterID, node.m_rdt, m_cellValuePanel, m_layerMappingPanel, m_statusArea, 0, 0);
        // Set only after the panel has taken the raster, so after a failure m_jgeor keeps the
        // raster shown before.
        m_jgeor = jgeor;
      }
      catch (Exception ex)
      {
        if (m_debug)
          ex.printStackTrace();
        try
        {
          if (conn != null)
            conn.close();
        }
        catch (Exception ex2)
        {
        }
        JOptionPane.showConfirmDialog(this, "Can't retrieve GeoRaster object from DB", "Error!",
                                      JOptionPane.DEFAULT_OPTION);
      }
    }
    else if (node != null && node.getType() == GeoRasterTreeNode.FILE)
    {
      RenderedImage image = null;
      try
      {
        // ImageIO.read returns null when no reader accepts the file, and an IOException is
        // swallowed, so both end in the same message.
        image = ImageIO.read(new File(node.getFilePath()));
      }
      catch (IOException ex)
      {
      }
      if (image == null)
      {
        JOptionPane.showConfirmDialog(this, "Can't read the image file " + node.getFilePath(),
                                      "Error!", JOptionPane.DEFAULT_OPTION);
        return;
      }
      m_imagePanel.setImageFile(image);
      // Clearing it disables zoom and export while a file image is shown.
      m_jgeor = null;
    }
  }

  /**
   * Exports the shown raster as GeoExporterDialog asks: the pyramid level, crop area (cells of
   * that level, from the upper-left cell, ends included) and layers of its storage parameters, or
   * the whole level 0 with the current bands; the selected rectangle prefills the parameters.
   */
  void export()
  {
    if (m_jgeor == null)
    {
      JOptionPane.showConfirmDialog(this, "No GeoRaster object is displayed.", "Error!",
                                    JOptionPane.DEFAULT_OPTION);
      return;
    }
    // Min and max make the window independent of the direction the selection was dragged. Equal
    // start and end coordinates mean no rectangle, so the dialog opens without a prefilled window.
    int startX = Math.min(m_imagePanel.getWindowStartX(), m_imagePanel.getWindowEndX());
    int startY = Math.min(m_imagePanel.getWindowStartY(), m_imagePanel.getWindowEndY());
    int endX = Math.max(m_imagePanel.getWindowStartX(), m_imagePanel.getWindowEndX());
    int endY = Math.max(m_imagePanel.getWindowStartY(), m_imagePanel.getWindowEndY());
    GeoExporterDialog dialog = (startX == endX || startY == endY)
      ? new GeoExporterDialog(this)
      : new GeoExporterDialog(this, startX, startY, endX, endY, m_imagePanel.getPLevel());
    dialog.setVisible(true);
    if (!dialog.m_ret)
      return;
    try
    {
      String fileName = dialog.m_fileName.getText().trim();
      export(dialog.getStorageParameter(), (String)dialog.m_fileType.getSelectedItem(), fileName,
             (String)dialog.m_wfileType.getSelectedItem(), dialog.m_wfileName.getText().trim());
      m_statusArea.setText("    Exported to " + fileName);
    }
    catch (Exception e)
    {
      if (m_debug)
        e.printStackTrace();
      JOptionPane.showConfirmDialog(this, "Can't export the GeoRaster object: " + e.getMessage(),
                                    "Error!", JOptionPane.DEFAULT_OPTION);
    }
  }

  /**
   * storage is the dialog's parameter text, which this method scans with regular expressions. type
   * selects GeoTIFF or an ImageIO format name, and wFileName, when non-empty, requests a world
   * file.
   */
  void export(String storage, String type, String fileName, String wType, String wFileName)
    throws Exception
  {
    RasterInfo info = m_jgeor.getMetadataObject().getRasterInfo();
    int level = 0;
    // For example "pLevel=2" gives level 2 and a scale of 4 level-0 cells per cell. Without the
    // key, level 0 is used.
    Matcher m = Pattern.compile("pLevel=(\\d+)").matcher(storage);
    if (m.find())
      level = Integer.parseInt(m.group(1));
    int scale = 1 << level;
    // Rows and columns of the whole level, ends included, using integer division. For example 1000
    // by 800 cells at level 2 gives {0, 0, 249, 199}.
    long[] window = {0, 0, info.getDimensionSize(0).longValue() / scale - 1,
                     info.getDimensionSize(1).longValue() / scale - 1};
    // For example "cropArea=(10,20,100,200)" replaces all four values: start row 10, start column
    // 20, end row 100 and end column 200.
    m = Pattern.compile("cropArea=\\((\\d+),(\\d+),(\\d+),(\\d+)\\)").matcher(storage);
    if (m.find())
      for (int i = 0; i < 4; i++)
        window[i] = Long.parseLong(m.group(i + 1));
    // A level or window the raster lacks gets the dialog's own message.
    if (info.getPyramidMaxLevel() == null ? level > 0 : level > info.getPyramidMaxLevel().longValue())
      throw new Exception("Pyramid level Value is invalid");
    // Only the start row and start column are compared with the level's last row and column.
    if (window[0] > info.getDimensionSize(0).longValue() / scale - 1
        || window[1] > info.getDimensionSize(1).longValue() / scale - 1)
      throw new Exception("Storage parameter Value is invalid");
    double[] world = null;
    // The world file is computed before any image is built, so a raster without a georeference
    // fails early.
    if (wFileName.length() > 0)
    {
      if (!"WORLDFILE".equals(wType))
        throw new Exception("the GeoRef file format " + wType + " is not supported");
      world = worldFile(level, window[0], window[1]);
      if (world == null)
        throw new Exception("the GeoRaster object is not georeferenced");
    }

    // Layers go to red, green and blue (one layer gives one band); the shown bands come back.
    GeoRasterImage gri = m_jgeor.getGeoRasterImageObject();
    // Saved so the finally block can put the shown bands back after the export reads its own
    // layers.
    int[] rgb = {gri.getRed(), gri.getGreen(), gri.getBlue()};
    RenderedImage image;
    try
    {
      // "(1-3)" gives 1, 2, 3; "(2,5)" gives 2 then 5, from group 3 ",5"; "(1-2,4)" gives 1, 2, 4.
      // Splitting an empty group 3 yields one empty string, which is skipped.
      m = Pattern.compile("layerNumbers=\\((\\d+)(?:-(\\d+))?((?:,\\d+)*)\\)").matcher(storage);
      if (m.find())
      {
        Vector<Integer> layers = new Vector<Integer>();
        for (int i = Integer.parseInt(m.group(1));
             i <= (m.group(2) == null ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2))); i++)
          layers.add(i);
        for (String layer : m.group(3).split(","))
          if (layer.length() > 0)
            layers.add(Integer.valueOf(layer));
        gri.setRed(layers.get(0));
        // Math.min repeats the last layer. Two layers give red and green from them and blue equal
        // to green; layers past the third are ignored.
        gri.setGreen(layers.get(Math.min(1, layers.size() - 1)));
        gri.setBlue(layers.get(Math.min(2, layers.size() - 1)));
      }
      // Arguments are level, start row, start column, end row and end column. The returned window
      // array is not used.
      image = gri.getRasterImage(level, window[0], window[1], window[2], window[3], new long[4]);
    }
    finally
    {
      // Runs even when reading the image throws, so the display keeps its bands.
      gri.setRed(rgb[0]);
      gri.setGreen(rgb[1]);
      gri.setBlue(rgb[2]);
    }

    if (type.equals("GEOTIFF"))
    {
      // A GeoTIFF gets the SRID and a georeference even when no world file was requested;
      // worldFile is computed here if needed.
      GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
      SpatialReferenceInfo sri = m_jgeor.getMetadataObject().getSpatialReferenceInfo();
      if (sri != null && sri.getModelSRID() != null)
        srs.setSRID(sri.getModelSRID().intValue());
      double[] w = world != null ? world : worldFile(level, window[0], window[1]);
      if (w != null)
      {
        srs.setModelCoordinateLocation("CENTER");
        // world holds {x per column, y per column, x per row, y per row, x, y}, while
        // convertWorldFile expects A, B, C from x and D, E, F from y, hence the reordering. CENTER
        // makes calcSRS shift C and F back half a cell: with {10, 0, 0, -10, 500, 1000}, C becomes
        // 495 and F 1005.
        srs.convertWorldFile(w[0], w[2], w[4], w[1], w[3], w[5]);
      }
      // Built with no input stream, because only writeGeotiff is called here.
      new GeorGtfParser(null, m_jgeor.getConnection(), srs).writeGeotiff(image, fileName,
        m_jgeor.getRasterType(), info.getCellDepthBits());
    }
    else if (!ImageIO.write(image, type.toLowerCase(), new File(fileName)))
      throw new Exception("no " + type + " writer for this image");

    // The world file is written after the image, one Double.toString value per line, in the array
    // order that worldFile returns.
    if (world != null)
      try (FileWriter out = new FileWriter(wFileName))
      {
        for (double value : world)
          out.write(value + "\n");
      }
  }

  /**
   * The six world-file lines (x and y steps per column, per row, then the centre of the first
   * cell) of a window of the given level starting at (row, col), from the raster's georeference;
   * null when the raster is not georeferenced.
   */
  private double[] worldFile(int level, long row, long col) throws Exception
  {
    SpatialReferenceInfo sri = m_jgeor.getMetadataObject().getSpatialReferenceInfo();
    if (sri == null || sri.isReferenced() == null || !sri.isReferenced().booleanValue())
      return null;
    RasterInfo info = m_jgeor.getMetadataObject().getRasterInfo();
    // For example level 2 gives 4, the number of level-0 cells along one side of a cell of that
    // level.
    double scale = 1 << level;
    // The centre of a cell of the level, in level-0 cells at the model coordinate location.
    double shift = sri.getModelCoordinateLocation() != null
      && sri.getModelCoordinateLocation().trim().equalsIgnoreCase("CENTER") ? -0.5 : 0;
    // Row 0 at level 2 gives 2.0 level-0 cells plus the upper-left coordinate, or 1.5 when
    // coordinates refer to cell centres. At level 0 with CENTER it gives exactly the upper-left
    // coordinate.
    double r = (row + 0.5) * scale + shift + info.getULTCoordinate(0).longValue();
    double c = (col + 0.5) * scale + shift + info.getULTCoordinate(1).longValue();
    double[] p = sri.getModelCoordinate(r, c, 0L);
    // Model coordinates one level cell to the right and one level cell below, scale level-0 cells
    // away; their differences from p become the per-column and per-row steps.
    double[] pc = sri.getModelCoordinate(r, c + scale, 0L);
    double[] pr = sri.getModelCoordinate(r + scale, c, 0L);
    return new double[] {pc[0] - p[0], pc[1] - p[1], pr[0] - p[0], pr[1] - p[1], p[0], p[1]};
  }

  public static void main(String[] args)
  {
    GeoRasterTool tool = new GeoRasterTool();
    tool.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    tool.pack();
    tool.setVisible(true);
  }
}

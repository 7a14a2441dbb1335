package oracle.spatial.georaster.tools;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter: type 0 shows image files and folders (the export dialog's image file and
 * the viewer's Open), type 1 every file (the export dialog's georeference file).
 */
public class ImageFileFilter extends FileFilter
{
  private int m_type;

  public ImageFileFilter(int type)
  {
    m_type = type;
  }

  public boolean accept(File f)
  {
    if (m_type == 1 || f.isDirectory())
      return true;
    String name = f.getName().toLowerCase();
    return name.endsWith(".tif") || name.endsWith(".tiff") || name.endsWith(".jpg")
        || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp") || name.endsWith(".gif");
  }

  public String getDescription()
  {
    return m_type == 1 ? "GeoRef files" : "image files";
  }
}

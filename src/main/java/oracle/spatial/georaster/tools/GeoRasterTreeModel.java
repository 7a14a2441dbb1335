package oracle.spatial.georaster.tools;

import javax.swing.tree.DefaultTreeModel;

/**
 * GeoRasterTreeModel manages raster treeNodes
 */
public class GeoRasterTreeModel extends DefaultTreeModel
{
  GeoRasterTreeNode m_database;
  GeoRasterTreeNode m_filesystem;
  GeoRasterTreeNode m_root;

  /**
   * The root always receives the DATABASE and FILESYSTEM branches at construction. Every other
   * node hangs below one of them.
   */
  public GeoRasterTreeModel(GeoRasterTreeNode root) 
  {
    super(root);
    m_root = root;
    init();
  }

  /**
   * Initialize database and filesystem treeNodes
   */
  private void init()
  {
    m_database = new GeoRasterTreeNode("DATABASE",
                                GeoRasterTreeNode.DATABASE);
    m_filesystem = new GeoRasterTreeNode("FILESYSTEM",
                                GeoRasterTreeNode.FILESYSTEM);
    m_root.add(m_database);
    m_root.add(m_filesystem);
  }

  /**
   * Insert a new database user and GeoRaster objects
   */
  public GeoRasterTreeNode addUser(GeoRasterTreeNode rastersGroup)
  {
    if(rastersGroup.getType() != GeoRasterTreeNode.DBUSER)
      return null;

    GeoRasterTreeNode userNode = null;

    GeoRasterTreeNode instanceNode = null;

    for(int i=0; i<m_database.getChildCount(); i++)
    {
      instanceNode = (GeoRasterTreeNode)m_database.getChildAt(i);

      String host = ((GeoRasterTreeNode)instanceNode).m_hostName;
      String port = ((GeoRasterTreeNode)instanceNode).m_port;
      String sid = ((GeoRasterTreeNode)instanceNode).m_dbName;

      // Instances match on host, port and database name, ignoring case.
      if(host.toLowerCase().equals(rastersGroup.m_hostName.toLowerCase()) &&
        port.toLowerCase().equals(rastersGroup.m_port.toLowerCase()) &&
        sid.toLowerCase().equals(rastersGroup.m_dbName.toLowerCase()) )
      {
        userNode = instanceNode;
        break;
      }
    }

    if(userNode != null)
    {
      boolean used = false;

      GeoRasterTreeNode tempUser = null;

      for(int i=0; i<userNode.getChildCount(); i++)
      {
        tempUser = (GeoRasterTreeNode)userNode.getChildAt(i);
        //Avoid duplicate objects for one database user
        if(tempUser.m_userName.equals(rastersGroup.m_userName))
        {
          used = true;
          break;
        }
      }
  
      if(!used)
      {
        userNode.add(rastersGroup);

        int[] index = new int[] {userNode.getIndex(rastersGroup)};
  
        fireTreeNodesInserted(userNode, userNode.getPath(),
                                   index, new Object[]{rastersGroup});
      }
      else
        rastersGroup = tempUser;
    }
    else
    {
      // The label is left empty because the renderer builds instance text from host, port and
      // database name.
      instanceNode = new GeoRasterTreeNode("",
                                GeoRasterTreeNode.INSTANCE);
      instanceNode.m_dbName = rastersGroup.m_dbName;
      instanceNode.m_hostName = rastersGroup.m_hostName;
      instanceNode.m_port = rastersGroup.m_port;
      instanceNode.add(rastersGroup);
      m_database.add(instanceNode);
      // The index is read after add(), so the insertion event reports the child's real position.
      int[] index = new int[] {m_database.getIndex(instanceNode)};
      fireTreeNodesInserted(m_database, m_database.getPath(),
                                   index, new Object[]{instanceNode});
    }

    return rastersGroup;
  }

  /**
   * Insert a file object into the filesystem treeNode
   */
  public boolean addFile(GeoRasterTreeNode file)
  {
    boolean ok = false;

    if(file.getType() == GeoRasterTreeNode.FILE)
    {
      m_filesystem.add(file);

      int[] index = new int[] { m_filesystem.getIndex(file) };

      fireTreeNodesInserted(m_filesystem, m_filesystem.getPath(),
                                   index, new Object[]{file});
      ok = true;
    }

    return ok;
  }

  /**
   * Refresh GeoRaster objects tree in GeoRasterBrowser
   *
   * @param getId to retrieve the RasteObjectId
   */
  public void refresh(boolean getId)
  {
    GeoRasterTreeNode instance;

    for(int i=0; i<m_database.getChildCount(); i++)
    {
      instance = (GeoRasterTreeNode)m_database.getChildAt(i);
      // Each DBUSER child reloads its children. It is then removed and reinserted at the same
      // index, with an event for each step, so the tree view rebuilds that whole subtree.
      for(int j=0; j<instance.getChildCount(); j++)
      {
        if(((GeoRasterTreeNode)instance.getChildAt(j)).getType() ==
                                GeoRasterTreeNode.DBUSER)
        {
          ((GeoRasterTreeNode)instance.getChildAt(j)).refresh(getId);
          GeoRasterTreeNode child =
               (GeoRasterTreeNode)instance.getChildAt(j);
          instance.remove(j);
          int[] index = new int[] { j };
          fireTreeNodesRemoved(instance, instance.getPath(),
                                      index, new Object[]{child});
          instance.insert(child, j);
          index = new int[] { instance.getIndex(child) };
          fireTreeNodesInserted(instance, instance.getPath(),
                                     index, new Object[]{child});
        }
      }
    }
  }

  /**
   * Widens the inherited protected method to public so GeoRasterTreeNode, which lives in another
   * package and is not a subclass, can report removals.
   */
  public void fireTreeNodesRemoved(Object source, Object [] path, 
                                int [] childIndices, Object [] children)
  {
    super.fireTreeNodesRemoved(source, path, childIndices, children);
  }
}

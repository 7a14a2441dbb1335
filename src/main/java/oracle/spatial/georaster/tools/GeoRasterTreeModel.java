/*
 * Tree model for the raster browser, with two fixed branches under the root. The DATABASE branch
 * holds one INSTANCE node per host, port and database name, and database users sit under those
 * instances. The FILESYSTEM branch holds file nodes. addUser and addFile attach nodes and fire
 * insertion events so an attached JTree updates. refresh reloads each user's subtree from the
 * database and reports it as removed and reinserted at the same index.
 */
package oracle.spatial.georaster.tools;

import javax.swing.tree.DefaultTreeModel;

/**
 * GeoRasterTreeModel manages raster treeNodes
 */
public class GeoRasterTreeModel extends DefaultTreeModel
{
  /**
   * Fixed branch nodes created by init; addUser inserts under m_database and addFile under
   * m_filesystem.
   */
  GeoRasterTreeNode m_database;
  GeoRasterTreeNode m_filesystem;
  GeoRasterTreeNode m_root;

  public GeoRasterTreeModel(GeoRasterTreeNode root) 
  {
    super(root);
    m_root = root;
    // init runs after super(root) because it adds children to the root; no insertion events are
    // fired for these two branches.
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
  public GeoRasterTreeNode addUser(GeoRasterTreeNode user)
  {
    // Only DBUSER nodes are accepted; any other type returns null and leaves the tree unchanged.
    if(user.getType() != GeoRasterTreeNode.DBUSER)
      return null;

    GeoRasterTreeNode existingInstance = null;

    GeoRasterTreeNode instanceNode = null;

    for(int i=0; i<m_database.getChildCount(); i++)
    {
      instanceNode = (GeoRasterTreeNode)m_database.getChildAt(i);

      String host = instanceNode.m_hostName;
      String port = instanceNode.m_port;
      String sid = instanceNode.m_dbName;

      // Instances match on host, port and database name ignoring case, so HOST1/1521/DB1 matches
      // host1/1521/db1.
      if(host.toLowerCase().equals(user.m_hostName.toLowerCase()) &&
        port.toLowerCase().equals(user.m_port.toLowerCase()) &&
        sid.toLowerCase().equals(user.m_dbName.toLowerCase()) )
      {
        existingInstance = instanceNode;
        break;
      }
    }

    if(existingInstance != null)
    {
      boolean used = false;

      GeoRasterTreeNode tempUser = null;

      for(int i=0; i<existingInstance.getChildCount(); i++)
      {
        tempUser = (GeoRasterTreeNode)existingInstance.getChildAt(i);
        //Avoid duplicate objects for one database user
        if(tempUser.m_userName.equals(user.m_userName))
        {
          used = true;
          break;
        }
      }
  
      // User names are compared case-sensitively, unlike the instance fields above.
      if(!used)
      {
        existingInstance.add(user);

        // The index is read after add, so the event reports the position where the user was
        // appended.
        int[] index = new int[] {existingInstance.getIndex(user)};
  
        fireTreeNodesInserted(existingInstance, existingInstance.getPath(),
                                   index, new Object[]{user});
      }
      else
        user = tempUser;
    }
    else
    {
      // With no matching instance, a new INSTANCE node copies the user's connection fields, and
      // one event covers the instance together with the user inside it.
      instanceNode = new GeoRasterTreeNode("",
                                GeoRasterTreeNode.INSTANCE);
      instanceNode.m_dbName = user.m_dbName;
      instanceNode.m_hostName = user.m_hostName;
      instanceNode.m_port = user.m_port;
      instanceNode.add(user);
      m_database.add(instanceNode);
      int[] index = new int[] {m_database.getIndex(instanceNode)};
      fireTreeNodesInserted(m_database, m_database.getPath(),
                                   index, new Object[]{instanceNode});
    }

    // Returns the argument, or on a duplicate user name the user node already in the tree.
    return user;
  }

  /**
   * Insert a file object into the filesystem treeNode
   */
  public boolean addFile(GeoRasterTreeNode file)
  {
    boolean ok = false;

    // Only FILE nodes are added, with no duplicate check; the result tells whether the insert
    // happened.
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
      for(int j=0; j<instance.getChildCount(); j++)
      {
        // Only DBUSER children are reloaded; other children of an instance are skipped.
        if(((GeoRasterTreeNode)instance.getChildAt(j)).getType() ==
                                GeoRasterTreeNode.DBUSER)
        {
          ((GeoRasterTreeNode)instance.getChildAt(j)).refresh(getId);
          GeoRasterTreeNode child =
               (GeoRasterTreeNode)instance.getChildAt(j);
          // After the node has rebuilt its subtree, removing it and reinserting it at the same
          // index j makes listeners drop and redraw the whole user branch. The child returns to
          // position j, so the loop index stays valid.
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
   * Widens the inherited protected method to public; GeoRasterTreeNode reports its removals
   * through it.
   */
  public void fireTreeNodesRemoved(Object source, Object [] path, 
                                int [] childIndices, Object [] children)
  {
    super.fireTreeNodesRemoved(source, path, childIndices, children);
  }
}

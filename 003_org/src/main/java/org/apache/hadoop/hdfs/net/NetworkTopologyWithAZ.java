package org.apache.hadoop.hdfs.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.net.InnerNode;
import org.apache.hadoop.net.InnerNodeImpl;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.net.NodeBase;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topology whose top level under the root is a set of availability zones, each holding racks, so a
 * leaf sits at /#az/rack. Racks are counted per zone as well as in total.
 */
public class NetworkTopologyWithAZ extends NetworkTopology implements AZTopology {
  public final static String DEFAULT_AZ = "/#default-AZ";
  public static final Logger LOG =
      LoggerFactory.getLogger(DFSNetworkTopologyWithAZ.class);
  /**
   * Zone chosen by setAZ for the calling thread; while set, rack and leaf counts, random choice
   * and contains are limited to that zone.
   */
  private final ThreadLocal<String> currentAZ = new ThreadLocal<>();

  public static NetworkTopology getInstance(Configuration conf){
    return getInstance(conf, InnerNodeWithAZ.FACTORY);
  }

  public static NetworkTopology getInstance(Configuration conf, InnerNodeWithAZ.Factory factory) {
    // The configured topology class must be this class or a subclass, otherwise the cast throws
    // ClassCastException.
    NetworkTopologyWithAZ nt = (NetworkTopologyWithAZ) ReflectionUtils.newInstance(
        conf.getClass(
            CommonConfigurationKeysPublic.NET_TOPOLOGY_IMPL_KEY,
            NetworkTopology.class, NetworkTopology.class), conf);
    return nt.init(conf, factory);
  }

  @Override
  protected NetworkTopology init(Configuration conf, InnerNode.Factory factory) {
    // The factory passed in is ignored, so every inner node is an InnerNodeWithAZ and the casts
    // elsewhere hold.
    return super.init(conf, new InnerNodeWithAZ.Factory());
  }

  /** Add a leaf node
   * Update node counter & rack counter if necessary
   * @param node
   *          node to be added; can be null
   * @exception IllegalArgumentException if node is an inner node;
   *          if node is null, do nothing
   * @exception InvalidTopologyException if the AZ name does not start with #
   */
  @Override
  public void add(Node node) {
    if (node == null) return;
    if( node instanceof InnerNode ) {
      throw new IllegalArgumentException(
        "Not allow to add an inner node: "+NodeBase.getPath(node));
    }
    // A node on the default rack is moved under the default zone, giving a location such as
    // /#default-AZ/default-rack.
    if (DEFAULT_RACK.equals(node.getNetworkLocation())) {
      node.setNetworkLocation(DEFAULT_AZ + node.getNetworkLocation());
    } else {
      String loc = NodeBase.normalize(node.getNetworkLocation());
      String[] ancesters = loc.split(NodeBase.PATH_SEPARATOR_STR);
      // For "/#az1/rack1" the split gives ["", "#az1", "rack1"], so index 1 is the zone name. A
      // location with only one level is not checked.
      if (ancesters.length > 2 && !ancesters[1].startsWith("#")) {
        throw new InvalidTopologyException("Failed to add " + NodeBase.getPath(node) +
            "disaster recovery topology AZ name should start with #(/#az1/rack)");
      }
    }

    // The rack is looked up before the add, so a null result means the add created a new rack, and
    // the zone's rack count is raised once for it.
    netlock.writeLock().lock();
    try {
      Node rack = getNodeForNetworkLocation(node);
      super.add(node);
      if (rack == null) {
        String az = getAZPath(node);
        incrementRacks("/" + az);
      }
    } finally {
      netlock.writeLock().unlock();
    }
  }

  /** remove node from the network
   * It updates rack info if necessary
   * @param node node to be removed; can be null
   */
  @Override
  public void remove(Node node) {
    if (node == null) return;
    netlock.writeLock().lock();
    try {
      Node rack = getNodeForNetworkLocation(node);
      super.remove(node);
      if (rack != null && getNodeForNetworkLocation(node) == null) {
        Node az = getNode("/" + getAZPath(node));
        if (az != null) {
          ((InnerNodeWithAZ) az).decrementRacks();
        }
      }
    } finally {
      netlock.writeLock().unlock();
    }
  }

  /**
   * Check if the tree has location awareness.
   *
   * @return true if the tree has location awareness
   */
  @Override
  public boolean isExternalTopologyAware() {
    return true;
  }

  @Override
  public boolean isExternalTopoMatch(Node left, Node right) {
    // Two nodes match when the first path component of their network locations is the same.
    return getAZPath(left).equals(getAZPath(right));
  }

  /** Return the total number of racks. */
  @Override
  public int getNumOfRacks() {
    // With no zone set the count is cluster-wide; an unknown zone gives 0.
    String az = currentAZ.get();
    if (az == null) {
      return numOfRacks;
    } else {
      Node node = getNode(az);
      if (node != null) {
        return ((InnerNodeWithAZ)node).getNumOfRacks();
      }
    }
    return 0;
  }

  /**
   * Restricts the scope to the current AZ, if one is set.
   * Returns the search scope and the excluded scope, or null if the
   * scope lies outside the current AZ.
   */
  private String[] getScopeAndExclude(String scope) {
    String searchScope;
    String excludedScope;
    String az = currentAZ.get();
    if (az == null) {
      if (scope.startsWith("~")) {
        searchScope = "";
        excludedScope = scope.substring(1);
      } else {
        searchScope = scope;
        excludedScope = null;
      }
    } else {
      if (scope.startsWith("~")) {
        searchScope = az;
        excludedScope = scope.substring(1);
      } else {
        if (!(scope.isEmpty() || DFSNetworkTopologyWithAZ.isInAZ(scope, az))) {
          return null;
        }
        searchScope = scope.isEmpty() ? az : scope;
        excludedScope = null;
      }
    }
    return new String[] {searchScope, excludedScope};
  }

  @Override
  public Node chooseRandom(String scope, Collection<Node> excludedNodes) {
    String[] scopeAndExclude = getScopeAndExclude(scope);
    // A scope outside the current zone yields no node rather than a node from another zone.
    if (null == scopeAndExclude) {
      return null;
    }

    return chooseRandom(scopeAndExclude[0], scopeAndExclude[1],
        excludedNodes);
  }


  @Override
  public int getNumOfLeaves() {
    String az = currentAZ.get();
    if (az == null) {
      return clusterMap.getNumOfLeaves();
    } else {
      Node node = getNode(az);
      if (node != null) {
        return ((InnerNodeImpl)node).getNumOfLeaves();
      }
    }
    return 0;
  }

  @Override
  public List<Node> getChildren() {
    return clusterMap.getChildren();
  }

  /**
   * Finds the AZ by name
   * @param azName name of the AZ
   * @return the AZ node, or null if azName is null
   */
  @Override
  public Node getNodeByName(String azName) {
      if (azName != null) {
          // The cast is to DFSNetworkTopologyWithAZ's inner type; a node of any other type throws
          // ClassCastException.
          DFSNetworkTopologyWithAZ.InnerNodeWithAZ node =
              (DFSNetworkTopologyWithAZ.InnerNodeWithAZ)super.getNode(azName);
          return (Node)node;
      } else {
          return null;
      }
  }

  public static class InnerNodeWithAZ extends InnerNodeImpl {
    /**
     * Name index over children, kept in step with the children list so getLoc and add can look up
     * a child without a linear scan.
     */
    private final Map<String, Node> childrenMap = super.childrenMap;
    private int numOfRacks = 0;
    public static final InnerNodeWithAZ.Factory FACTORY =
        new InnerNodeWithAZ.Factory();

    static final class Factory extends InnerNodeImpl.Factory{
      private Factory() { }

    /**
     * Construct an InnerNode.
     *
     * @param path Path string from / for current node
     */

      @Override
      public InnerNodeWithAZ newInnerNode(String path) {
        return new InnerNodeWithAZ(path);
      }
    }

    public InnerNodeWithAZ(String parentName, String path,
        InnerNodeWithAZ innerNode, int level) {
      super(parentName, path, innerNode, level);
    }

    public InnerNodeWithAZ(String path) {
      super(path);
    }

    protected void incrementRacks() {
      numOfRacks++;
    }

    private void decrementRacks() {
      numOfRacks--;
    }

    public int getNumOfRacks(){
      return numOfRacks;
    }

    @Override
    public boolean isRack() {
      // A node with no children counts as a rack. A node whose children are inner nodes is a zone.
      if (getChildren().isEmpty()) {
        return true;
      }

      Node firstChild = getChildren().get(0);
      if (firstChild instanceof InnerNodeWithAZ) {
        // it is AZ
        return false;
      }

      return true;
    }

    boolean isAZ() {
      if (getChildren().isEmpty()) {
        return false;
      }

      Node firstChild = getChildren().get(0);
      if (firstChild instanceof InnerNodeWithAZ) {
        return true;
      }

      return false;
    }

    protected InnerNodeWithAZ createParentNode(String parentName) {
      return new InnerNodeWithAZ(parentName, getPath(this), this, this.getLevel() + 1);
    }

    @Override
    public Node getLoc(String loc) {
      if (loc == null || loc.length() == 0) return this;

      // Splits off only the first component; "az1/rack1" becomes ["az1", "rack1"] and the rest is
      // resolved by the child.
      String[] path = loc.split(PATH_SEPARATOR_STR,2);
      Node childnode = childrenMap.get(path[0]);
      if (childnode == null) return null; // non-existing node
      if (path.length == 1) return childnode;
      if (childnode instanceof InnerNode) {
        return ((InnerNode)childnode).getLoc(path[1]);
      } else {
        return null;
      }
    }

    @Override
    public boolean add(Node n) {
      if (!isAncestor(n)) {
        throw new IllegalArgumentException(n.getName() + ", which is located at "
            + n.getNetworkLocation() + ", is not a descendant of "
            + getPath(this));
      }
      if (isParent(n)) {
        // this node is the parent of n; add n directly
        return addChildrenForParent(n);
      } else {
        // find the next ancestor node
        String parentName = getNextAncestorName(n);
        InnerNode parentNode = (InnerNode)childrenMap.get(parentName);
        if (parentNode == null) {
          // create a new InnerNode
          parentNode = createParentNode(parentName);
          // The new parent is added to both the list and the map so the two stay consistent.
          children.add(parentNode);
          childrenMap.put(parentNode.getName(), parentNode);
        }
        // add n to the subtree of the next ancestor node
        if (parentNode.add(n)) {
          // The leaf count rises only when the subtree reports a new leaf, not when it replaced an
          // existing one.
          numOfLeaves++;
          return true;
        } else {
          return false;
        }
      }
    }

    private boolean addChildrenForParent(Node n) {
      n.setParent(this);
      n.setLevel(this.level + 1);
      Node prev = childrenMap.put(n.getName(), n);
      // A node with the same name replaces the old one in place; false is returned and the leaf
      // count is not changed.
      if (prev != null) {
        // replace the existing Node object
        for(int i=0; i<children.size(); i++) {
          if (children.get(i).getName().equals(n.getName())) {
            children.set(i,  n);
            return false;
          }
        }
      }
      children.add(n);
      numOfLeaves++;
      return true;
    }

    @Override
    public boolean equals(Object o) {
      return super.equals(o);
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }
  }

  @Override
  public List<String> getAZList() {
    // The root's children are the zones, so their names form the zone list.
    InnerNodeImpl node = (InnerNodeImpl) getNode("/");

    List<Node> children = node.getChildren();
    List<String> az = new ArrayList<>();
    for (Node n : children) {
      az.add(n.getName());
    }
    return az;
  }

  @Override
  public void setAZ(String az) {
    currentAZ.set(az);
  }

  @Override
  public boolean contains(Node node) {
    String az = currentAZ.get();
    if (az != null) {
      // While a zone is set, a node outside it is reported as absent even if it is in the tree.
      if (node == null ||
          !DFSNetworkTopologyWithAZ.isInAZ(node.getNetworkLocation(), az)) {
        return false;
      }
    }
    return node != null && getNode(NodeBase.getPath(node)) != null;
  }

  public static String getAZPath(Node node) {
    String[] split = node.getNetworkLocation().split(NodeBase.PATH_SEPARATOR_STR, 3);
    // Returns the zone name without the leading slash, e.g. "#az1" for "/#az1/rack1". The location
    // must have at least one component.
    return split[1];
  }

  /**
   * The zone node must already exist; add calls this after super.add has created it.
   */
  private synchronized void incrementRacks(String az) {
    InnerNodeWithAZ node = (InnerNodeWithAZ)getNode(az);
    node.incrementRacks();
  }

  /**
   * @param loc network location of the node to look up
   * @return the node at the given location, or null if there is none
   */
  @Override
  public Node getNode(String loc) {
    netlock.readLock().lock();
    try {
      loc = NodeBase.normalize(loc);
      // The root child map is keyed by names without the leading slash, so "/#az1/r1" is looked up
      // as "#az1/r1".
      if (!NodeBase.ROOT.equals(loc))
        loc = loc.substring(1);
      return  clusterMap.getLoc(loc);
    } finally {
      netlock.readLock().unlock();
    }
  }
}

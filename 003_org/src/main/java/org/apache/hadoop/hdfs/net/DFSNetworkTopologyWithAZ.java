/*
 * Organizes datanodes under availability zones, with locations of the form /#az/rack, and keeps a
 * rack count, available space and health state on each AZ node. add and remove check or rewrite a
 * node's location, adjust the AZ's rack count while holding this object's lock, and then refresh
 * that AZ's space totals and its health through AZHealthMonitor. A thread-local AZ, set with
 * setAZ, limits random choice, leaf and rack counts and contains to that AZ, and an unhealthy or
 * unknown AZ yields no candidate. A background thread started in init recomputes each AZ's space
 * at a fixed interval, taking netlock's read lock. The report methods return per-AZ health and
 * capacity maps and also include AZs known to AZExpressionManager that have no nodes in the tree.
 */
package org.apache.hadoop.hdfs.net;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpressionManager;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZHealthMonitor;
import org.apache.hadoop.net.InnerNode;
import org.apache.hadoop.net.InnerNodeImpl;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.net.NodeBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HDFS network topology that groups racks under availability zones (AZ).
 * Node selection can be restricted to the AZ set for the current thread,
 * and AZ health and space statistics are tracked per AZ.
 */
public class DFSNetworkTopologyWithAZ extends DFSNetworkTopology
  implements AZTopology {

  //update to default AZ name
  public static final String DEFAULT_AZ = "/" + "#" + "default-AZ";

  //common logger
  public static final Logger LOG =
      LoggerFactory.getLogger(DFSNetworkTopologyWithAZ.class);
  /**
   * Bytes per GB, the divisor that turns datanode byte counts into GB; for example, 2147483648
   * bytes of capacity becomes 2.0.
   */
  public static final double TOGB = 1024 * 1024 * 1024;
  /**
   * Cached space totals keyed by AZ name as returned by getAZPath, such as "#az1". The objects are
   * reused and refilled by updateAZSpace(String).
   */
  private Map<String, AZStats> azStatsList = new HashMap<>();
  /**
   * AZ scope for the calling thread, as a path such as "/#az1"; null means the whole cluster is
   * used.
   */
  private final ThreadLocal<String> currentAZ = new ThreadLocal<String>();
  private static DecimalFormat df2 = new DecimalFormat("#.##");
  /**
   * Milliseconds the background calculator sleeps between passes; the default 120000 is two
   * minutes.
   */
  private static long azSpaceUpdateInterval;

  @Override
  protected NetworkTopology init(Configuration conf,
      InnerNode.Factory factory) {
    // Starts the recalculation loop, which runs until the thread is interrupted.
    new AZSpaceCalculator("AZ_Space_Calculater").start();
    azSpaceUpdateInterval = conf.getLong(
        "dfs.namenode.az.space.update.interval", 120000L);
    // Every inner node is created as InnerNodeWithAZ, which the casts throughout this class depend
    // on; the factory passed in is not used.
    return super.init(conf, new InnerNodeWithAZ.Factory());
  }

  @Override
  public void add(Node node) {    
    // This runs before the null check, so the AZ datanode count is refreshed even when no node is
    // added.
    AZExpressionManager.getInstance().updateAZDnCount();
    if (node == null) {
      return;
    }
    if (node instanceof InnerNode) {
      throw new IllegalArgumentException(
          "Not allow to add an inner node: " + NodeBase.getPath(node));
    }
    // A node with no configured location is placed in the default AZ, so "/default-rack" becomes
    // "/#default-AZ/default-rack".
    if ("/default-rack".equals(node.getNetworkLocation())) {
      node.setNetworkLocation(DEFAULT_AZ + node.getNetworkLocation());
    } else {
      String loc = NodeBase.normalize(node.getNetworkLocation());
      // For "/#az1/r1" the split gives ["", "#az1", "r1"], and the middle part must start with
      // "#". A one-level location such as "/r1" splits into two parts and is not checked.
      String[] ancesters = loc.split("/");
      if (ancesters.length > 2 && !ancesters[1].startsWith("#")) {
        throw new InvalidTopologyException("Failed to add " + NodeBase.getPath(node) +
            "disaster recovery topology AZ name should start with #(/#az1/rack)");
      }
    }

    // The rack is looked up before super.add, so null here means this add creates a new rack and
    // the AZ's rack count must grow by one. The lock keeps two adds to one new rack from both
    // counting it.
    synchronized (this) {
      Node rack = getNodeForNetworkLocation(node);
      super.add(node);
      if (null == rack) {
        String az = getAZPath(node);
        incrementRacks("/" + az);
      }
    }
    // Runs after the lock is released and recomputes space and health for the node's AZ.
    updateState(node);
  }

  @Override
  public void remove(Node node) {
    synchronized (this) {
      // The rack is looked up before and after removal; if it existed and is now gone, the last
      // node of that rack was removed, so the AZ loses one rack.
      Node rack = getNodeForNetworkLocation(node);
      super.remove(node);
      if (null != rack && null == getNodeForNetworkLocation(node)) {
        decrementRacks("/" + getAZPath(node));
      }
    }
    updateState(node);
  }

  @Override
  public boolean isExternalTopologyAware() {
    return true;
  }

  @Override
  public boolean isExternalTopoMatch(Node left, Node right) {
    // Two nodes match when the first part of their locations is the same; "/#az1/r1" and
    // "/#az1/r2" match.
    return getAZPath(left).equals(getAZPath(right));
  }

  @Override
  public int getNumOfRacks() {
    // Without an AZ this returns the cluster-wide count; otherwise it returns the count kept on
    // the AZ node, or 0 if that AZ is not in the tree.
    String az = currentAZ.get();
    if (az == null) {
      return numOfRacks;
    }
    Node node = super.getNode(az);
    if(node != null) {
      return ((InnerNodeWithAZ) node).getNumOfRacks();
    } else {
      return 0;
    }
  }

  /**
   * Returns {searchScope, excludedScope}, or null when nothing may be chosen: the thread's AZ is
   * unhealthy, or a plain scope lies outside that AZ. With an AZ set, the search scope is a plain
   * scope inside it, or else the AZ itself.
   */
  private String[] getScopeAndExclude(String scope) {
    String az = currentAZ.get();
    //check AZ state
    if (!checkScopeHealth(az)) {
      LOG.debug("AZ " + az + " is unhealthy, not selecting any target from it.");
      return null;
    }

    String searchScope;
    String excludedScope;
    if (az == null) {
      // A "~" prefix marks a scope to exclude. With scope "~/#az1/r1" and no AZ, the search covers
      // "" (everything) and excludes "/#az1/r1"; with AZ "/#az1", the search covers "/#az1".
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
        // An empty scope means anywhere and is narrowed to the AZ; a scope in the AZ is kept, and a
        // scope in another AZ yields no candidate.
        if(!scope.isEmpty() && !isInAZ(scope, az)) {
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
    // A null result means the AZ is unhealthy or unknown, or the scope lies outside it, so nothing
    // is chosen.
    String[] scopeAndExclude = getScopeAndExclude(scope);
    if(scopeAndExclude == null) {
      return null;
    } else {
      // Calls the overload that takes an explicit search scope and excluded scope.
      return chooseRandom(scopeAndExclude[0], scopeAndExclude[1], excludedNodes);
    }
  }

  @Override
  public Node chooseRandomWithStorageType(final String scope,
      final Collection<Node> excludedNodes, StorageType type) {
    String[] scopeAndExclude = getScopeAndExclude(scope);
    if(scopeAndExclude == null) {
      return null;
    }
    return chooseRandomWithStorageType(scopeAndExclude[0], scopeAndExclude[1],
        excludedNodes, type);
  }

  @Override
  public Node chooseRandomWithStorageTypeTwoTrial(final String scope,
      final Collection<Node> excludedNodes, StorageType type) {
    String[] scopeAndExclude = getScopeAndExclude(scope);
    if(scopeAndExclude == null) {
      return null;
    }
    // The first trial ignores storage type and accepts any node in the resolved scope.
    Node n = chooseRandom(scopeAndExclude[0], scopeAndExclude[1],
        excludedNodes);
    if (n == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No node to choose.");
      }
      return null; // no node to choose
    }
    // check if it's the desired storage type
    // if yes, return the node; if no, do a second trial
    Preconditions.checkArgument(n instanceof DatanodeDescriptor);

    DatanodeDescriptor dnDescriptor = (DatanodeDescriptor) n;
    if (dnDescriptor.hasStorageType(type)) {
      return dnDescriptor;
    }

    LOG.debug("First trial failed, node has no type {}," +
        " making second trial carrying this type", type);
    return chooseRandomWithStorageType(scopeAndExclude[0], scopeAndExclude[1],
        excludedNodes, type);
  }

  @Override
  public int getNumOfLeaves() {
    // Counts leaves in the whole cluster or only in the AZ subtree; an AZ that is not in the tree
    // gives 0.
    String az = currentAZ.get();
    if (az == null) {
      return clusterMap.getNumOfLeaves();
    }
    Node node = super.getNode(az);
    if(node != null) {
      return ((InnerNodeImpl)node).getNumOfLeaves();
    } else {
      return 0;
    }
  }

  @Override
  public List<Node> getChildren() {
    // These are the root's direct children, which are the AZ nodes when locations follow
    // /#az/rack.
    return clusterMap.getChildren();
  }  

  @Override
  public Node getNodeByName(String azName) {
    // Returns null for a null name or when no node exists at that path.
    if (azName != null) {
      InnerNodeWithAZ node = (InnerNodeWithAZ) super.getNode(azName);
      return node;      
    }
    return null;
  }
  
  /**
   * Returns true when no AZ is set. With an AZ set, the AZ node must exist and be healthy.
   */
  private boolean checkScopeHealth (String az) {
    if (az != null) {
      InnerNodeWithAZ node = (InnerNodeWithAZ) super.getNode(az);
      return node != null && node.isHealthy();
    }
    return true;
  }

  public static boolean isInAZ(String path, String az) {
    // A "/" is appended before the prefix test, so with az "/#az1", "/#az1" and "/#az1/r1" are
    // inside but "/#az10/r1" is not.
    return path.equals(az) || path.startsWith(az.endsWith("/") ? az : az + "/");
  }
  
  /**
   * Inner node type used at both AZ and rack level. AZ-level instances hold the rack count,
   * available space in GB and the health state.
   */
  public static class InnerNodeWithAZ extends DFSTopologyNodeImpl {
    
    private double availableSpace = 0.0;
    private int numOfRacks = 0;
    /**
     * Starts UNHEALTHY, so a new AZ offers no targets until updateState sets it to HEALTHY.
     */
    private AZHealthMonitor.AZHealthState health = AZHealthMonitor.AZHealthState.UNHEALTHY;

    static final class Factory extends InnerNodeImpl.Factory {
      private Factory() {}

      @Override
      public InnerNodeImpl newInnerNode(String path) {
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

    public int getNumOfRacks() {
      return numOfRacks;
    }

    /**
     * Judge if this node represents a rack.
     *
     * @return true if it has no child or its children are not InnerNodeWithAZ
     */
    @Override
    public boolean isRack() {
      if (getChildren().isEmpty()) {
        return true;
      }

      // Only the first child is checked, so a node counts as a rack when that child is a leaf and
      // as an AZ when it is an inner node.
      Node firstChild = getChildren().get(0);
      if (firstChild instanceof InnerNodeWithAZ) {
        return false;
      }

      return true;
    }
    
    boolean isAZ() {
      // An empty inner node counts as a rack, not as an AZ.
      if (getChildren().isEmpty()) {
        return false;
      }

      Node firstChild = getChildren().get(0);
      if (firstChild instanceof InnerNodeWithAZ) {
        return true;
      }

      return false;
    }
    
    @Override
    protected DFSTopologyNodeImpl createParentNode(String parentName) {
      // Keeps parents created on demand in the same type, so later casts to InnerNodeWithAZ still
      // succeed.
      return new InnerNodeWithAZ(parentName, getPath(this), this,
              this.getLevel() + 1);
    }

    public double getAvailableSpace() {
      return availableSpace;
    }

    public void setAvailableSpace(double availableSpace) {
      this.availableSpace = availableSpace;
    }

    public void updateAZHealthState(AZHealthMonitor.AZHealthState updatedHealth) {
      this.health = updatedHealth;
    }

    public boolean isHealthy() {
      return this.health == AZHealthMonitor.AZHealthState.HEALTHY;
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
    // Returns the names of the root's children, which keep their "#" prefix, for example "#az1".
    InnerNodeImpl node = (InnerNodeImpl) super.getNode("/");
    List<Node> children = node.getChildren();
    List<String> az = new ArrayList<>();
    for(Node n : children){
      az.add(n.getName());
    }    
    return az;
  }

  @Override
  public void setAZ(String az) {
    // The value stays set for this thread until it is set again; setting null restores
    // cluster-wide behaviour.
    currentAZ.set(az);
  }

  @Override
  public boolean contains(Node node) {
    String az = currentAZ.get();
    // With an AZ set, a node is contained only if it is non-null, its location lies inside the AZ,
    // and the AZ exists and is healthy.
    if (az != null
        && (node == null 
        || !isInAZ(node.getNetworkLocation(), az)
        || !checkScopeHealth(az))) {
      return false;
    }
    return super.contains(node);
  }

  public static String getAZPath(Node node) {
    String networkLocation = node.getNetworkLocation();
    return getAZPath(networkLocation);
  }

  public static String getAZPath(String networkLocation) {
    // The limit of 3 keeps deeper parts together: "/#az1/r1/x" gives ["", "#az1", "r1/x"]. The
    // result has no leading slash, so callers prepend "/" to look the AZ up.
    String[] split = networkLocation.split("/", 3);
    return split[1];
  }     

  private class AZSpaceCalculator extends Thread {

    AZSpaceCalculator(String name) {
      super(name);
    }
    @Override
    public void run() {
      try {
        while (true) {
          List<Node> children;
          // The AZ list is copied under the read lock, so the lock is not held while each AZ is
          // recomputed; updateAZSpace takes its own read lock.
          netlock.readLock().lock();
          try {
            children = new ArrayList<>(clusterMap.getChildren());
          } finally {
            netlock.readLock().unlock();
          }
          for (Node n : children) {
            updateAZSpace(n.getName());
          }
          Thread.sleep(azSpaceUpdateInterval);
        }
      } catch (InterruptedException e) {
        LOG.warn("AZSpaceCalculator interrupted");
      }
    }
  }

  /**
   * Sums the subtree into the new stats object passed in, then stores the available space on the
   * AZ node.
   */
  private synchronized void updateAZSpace(String az, AZStats stats) {
    InnerNodeWithAZ node = (InnerNodeWithAZ) super.getNode(az);
    if(node == null) {
      return;
    }
    netlock.readLock().lock();
    try {
      calculateRecursivly(node, stats);
    } finally {
      netlock.readLock().unlock();
    }
    node.setAvailableSpace(stats.availableSpace);
  }

  /**
   * There is no null check here; add calls this only after super.add has created the AZ node.
   */
  private synchronized void incrementRacks(String az) {
    InnerNodeWithAZ node = (InnerNodeWithAZ) super.getNode(az);
    node.incrementRacks();
  }

  private synchronized void decrementRacks(String az) {
    InnerNodeWithAZ node = (InnerNodeWithAZ) super.getNode(az);
    if (node != null) {
      node.numOfRacks--;
    }
  }

  /**
   * Depth-first sum over DatanodeDescriptor leaves, in GB. Inner nodes are walked through their
   * children, and null nodes add nothing.
   */
  private void calculateRecursivly(Node node, AZStats stats) {
    if (node instanceof DatanodeDescriptor) {
      DatanodeDescriptor n = (DatanodeDescriptor) node;
      stats.totalCapacity += n.getCapacity()/TOGB;
      stats.usedDfs += n.getDfsUsed()/TOGB;
      stats.usedNonDfs += n.getNonDfsUsed()/TOGB;
      stats.availableSpace += n.getRemaining()/TOGB;
    } else {
      if (node == null) {
        return;
      }
      List<Node> children = ((InnerNode)node).getChildren();
      if(children != null) {
        for (Node n : children) {
          calculateRecursivly(n, stats);
        }
      }
    }
  }

  /**
   * Keys are AZ names without "#". Each entry holds the AZ's health and a threshold formatted to
   * two decimals. AZs from AZExpressionManager that are missing from the tree are reported
   * UNHEALTHY with "0".
   */
  public Map<String, Pair<AZHealthMonitor.AZHealthState, String>> getAZHealthState() {
    InnerNodeImpl node = (InnerNodeImpl) super.getNode("/");
    List<String> azFromConf = AZExpressionManager.getInstance().getAZlist();
    List<Node> children = node.getChildren();
    Map<String, Pair<AZHealthMonitor.AZHealthState, String>> azs = new HashMap<>();
    for (Node n : children) {
      int liveNodesCount = AZHealthMonitor.getInstance().getInServiceDnCount(n.getName(), null);
      double threshold = AZHealthMonitor.getInstance().getAZHealthThreshold(
              n.getName().substring(1), liveNodesCount);
      Pair<AZHealthMonitor.AZHealthState, String> pair = MutablePair.of(
              ((InnerNodeWithAZ)n).health, df2.format(threshold));
      String az = n.getName().substring(1);
      azs.put(az, pair);
      azFromConf.remove(az);
    }
    //add AZ with no hearbeat
    for (String name : azFromConf) {
      Pair<AZHealthMonitor.AZHealthState, String> pair = MutablePair.of(
              AZHealthMonitor.AZHealthState.UNHEALTHY, df2.format(0));
      azs.put(name, pair);
    }

    return azs;
  }

  /**
   * Uses the cached stats and recomputes them when an AZ has none or its total capacity is 0.
   * Values are formatted like "12.5 GB", and keys are AZ names without "#".
   */
  public synchronized Map<String, Map<String, String>> getAzStats() {
    InnerNodeImpl parentNode = (InnerNodeImpl) super.getNode("/");
    List<Node> children = parentNode.getChildren();
    Map<String, Map<String, String>> azs = new HashMap<>();
    for (Node n : children) {
      synchronized (azStatsList) {
        AZStats azStats = azStatsList.get(n.getName());
        if(azStats == null || azStats.totalCapacity == 0) {
          azStats = updateAZSpace(n.getName());
        }
        Map<String, String> pair = new HashMap<>();
        pair.put("totalCapacity", df2.format(azStats.totalCapacity) + " GB");
        pair.put("usedNonDfs", df2.format(azStats.usedNonDfs) + " GB");
        pair.put("usedDfs", df2.format(azStats.usedDfs) + " GB");
        pair.put("availableSpace", df2.format(azStats.availableSpace) + " GB");
        azs.put(n.getName().substring(1), pair);
      }
    }
    return azs;
  }

  /**
   * Space is refreshed first, then health is refreshed for the node's AZ.
   */
  private void updateState(Node node) {
    String azName = getAZPath(node);
    updateAZSpace(azName);
    updateState(azName, node);
  }

  /**
   * Totals are summed into a fresh object and copied into the cached one under the azStatsList
   * lock, which getAzStats also takes, so a reader never sees a half-summed total.
   */
  private synchronized AZStats updateAZSpace(String azName) {
    AZStats azStats = azStatsList.get(azName);
    if (azStats == null) {
      azStats = new AZStats();
      azStatsList.put(azName, azStats);
    }
    AZStats azStats1 = new AZStats();
    updateAZSpace("/" + azName, azStats1);
    synchronized (azStatsList) {
      azStats.updateStats(azStats1);
    }

    return azStats;
  }

  public synchronized void updateState(String azName) {
    updateState(azName, null);
  }

  /**
   * The name is accepted with or without "#". The new health comes from AZHealthMonitor, given the
   * in-service count and the current state; node is null when called from updateState(String).
   */
  public synchronized void updateState(String azName, Node node) {
    if (!azName.startsWith("#")) {
      azName = "#" + azName;
    }
    InnerNodeWithAZ azNode = (InnerNodeWithAZ) getNode("/" + azName);
    if(null != azNode) {
      int liveNodesCount = AZHealthMonitor.getInstance().getInServiceDnCount(
              azNode.getName(), node);
      AZHealthMonitor.AZHealthState azHealth = AZHealthMonitor.getInstance().getAZHealth(
              azName.substring(1), liveNodesCount,
              azNode.isHealthy() ? AZHealthMonitor.AZHealthState.HEALTHY :
                      AZHealthMonitor.AZHealthState.UNHEALTHY);
      azNode.updateAZHealthState(azHealth);
    }
  }

  /**
   * Accepts "az1" or "#az1" and checks whether the tree has an AZ node at "/#az1".
   */
  public boolean isAzExists(String azName) {
    if (!azName.startsWith("#")) {
      azName = "#" + azName;
    }
    InnerNodeWithAZ azNode = (InnerNodeWithAZ) getNode("/" + azName);
    return null != azNode;
  }

  @VisibleForTesting
  public void clearHealthState() {
    // Sets every AZ back to UNHEALTHY, the same state a new AZ node starts in.
    InnerNodeImpl node = (InnerNodeImpl) super.getNode("/");
    List<Node> children = node.getChildren();
    for(Node n : children){
      ((InnerNodeWithAZ)n).health = AZHealthMonitor.AZHealthState.UNHEALTHY;
  }
  }

  /**
   * Space totals for one AZ, in GB as computed by calculateRecursivly.
   */
  class AZStats {
    private double totalCapacity = 0.0;
    private double usedNonDfs = 0.0;
    private double usedDfs = 0.0;
    private double availableSpace = 0.0;

    /**
     * Copies all four totals, so the cached object matches the newly computed one.
     */
    public void updateStats(AZStats azStats1) {
      this.totalCapacity = azStats1.totalCapacity;
      this.usedNonDfs = azStats1.usedNonDfs;
      this.usedDfs = azStats1.usedDfs;
      this.availableSpace = azStats1.availableSpace;
    }
  }

  /**
   * Includes only unhealthy AZs found in the tree, plus configured AZs that are missing from it.
   * Keys drop the "#" prefix.
   */
  public Map<String, Map<String, Set<String>>> getAZHealthStateInfo() {
    InnerNodeImpl node = (InnerNodeImpl) super.getNode("/");
    List<Node> children = node.getChildren();
    Map<String, Map<String, Set<String>>> stateInfos = new HashMap<>();
    List<String> azs = AZExpressionManager.getInstance().getAZlist();
    for (Node n : children) {
      if (((InnerNodeWithAZ)n).health.equals(AZHealthMonitor.AZHealthState.UNHEALTHY)) {
        Map<String, Set<String>> dnServiceState = AZHealthMonitor.getInstance().
              getAllDNServiceState(n.getName());
        stateInfos.put(n.getName().substring(1), dnServiceState);

      }
      azs.remove(n.getName().substring(1));
    }

    for (String azName : azs) {
      Map<String, Set<String>> dnServiceState = AZHealthMonitor.getInstance().
        getAllDNServiceState(azName);
      stateInfos.put(azName, dnServiceState);
    }

    return stateInfos;
  }

}

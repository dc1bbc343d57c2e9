/*
 * Tracks, per availability zone, a configured total datanode count and a health threshold, both
 * parsed from "AZ=value;AZ=value" strings, and judges each AZ healthy or unhealthy from its
 * live-node ratio unless a user-set state overrides it. getInstance(conf, ...) always builds a
 * fresh singleton, and getInstance() only returns it. Count and threshold updates go through
 * logDelta, which asks the topology from AZExpressionManager to refresh each changed AZ. The
 * datanode manager behind AZExpressionManager supplies live counts and the per-AZ report of
 * non-normal, unregistered or user-marked-unhealthy hosts.
 */
package org.apache.hadoop.hdfs.server.blockmanagement.azexpression;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AZHealthMonitor {

  final static Logger LOG = LoggerFactory.getLogger(AZHealthMonitor.class);

  /**
   * Minimum range of availability zone health threshold.
   */
  public static final double AZ_HEALTH_THRESHOLD_MIN = 0.0d;
  /**
   * Maximum range of availability zone health threshold.
   */
  public static final double AZ_HEALTH_THRESHOLD_MAX = 1.0d;

  /**
   * Used for any AZ with no threshold entry, and substituted by setAZHealthThreshold(String) when
   * an AZ's value fails to parse or falls outside [0, 1].
   */
  public static final double AZ_HEALTH_THRESHOLD_DEFAULT = 0.5d;

  public static final String AZ_HEALTH_PER_AZ_COUNT_SCRIPT_OP = "azNodeCount";

  /**
   * Denominator of each AZ's live-node ratio; every value lies in [1, Integer.MAX_VALUE]. The map
   * is replaced as a whole by parseAndSetPerAZDatanodeCount, and getAZDatanodeTotalCount hands out
   * this same map.
   */
  private Map<String, Integer> azDatanodeTotalCount = new ConcurrentHashMap<>();

  /**
   * Per AZ, a map from user short name to state; every map put here holds exactly one entry. The
   * empty-string key with UNKNOWN means no user override.
   */
  private Map<String, Map<String, AZHealthState>> userAZNameHealthStateMap =
      new ConcurrentHashMap<>();

  /**
   * AZHealthState is calculated using availability zone health threshold.
   * Threshold must in range of AZ_HEALTH_THRESHOLD_MIN to
   * AZ_HEALTH_THRESHOLD_MAX. If it is invalid, default value will be 0.5
   */
  private Map<String, Double> azThresholdMap = new HashMap<>();

  /**
   * Stays null until getInstance(conf, ...) runs; getInstance() throws until then.
   */
  private static AZHealthMonitor healthMonitor = null;

  /**
   * Assigned after counts and thresholds are parsed in getInstance. That order works because a
   * fresh instance has empty maps, so logDelta takes its empty-old branch and never reaches this
   * field.
   */
  private AZExpressionManager azExpressionManager = null;

  /**
   * AvailabiltyZone Health state can be Healthy, Unhealthy or Unknown.
   */
  public enum AZHealthState {

    HEALTHY, UNHEALTHY, UNKNOWN;

    /**
     * Matching is case-insensitive, so "healthy" gives HEALTHY. For a null string upperCase
     * returns null and valueOf throws NullPointerException, which this catch does not handle.
     */
    public static AZHealthState parseAZHealthState(String s) {
      try {
        return valueOf(StringUtils.upperCase(s));
      } catch (IllegalArgumentException e) {
        String errMsg = "Invalid AZ health state. Supported states are "
            + "HEALTHY, UNHEALTHY or UNKNOWN.";
        LOG.error(errMsg);
        throw new IllegalArgumentException(errMsg);
      }
    }
  }

  /**
   * Creates a new singleton instance from the given configuration.
   */
  public static synchronized AZHealthMonitor getInstance(Configuration conf,
      String azNodeCount,
      AZExpressionManager azExpressionManager)
      throws IOException {
    // Each call discards any earlier instance, including its user-set states.
    healthMonitor = new AZHealthMonitor();
    healthMonitor.parseAndSetPerAZDatanodeCount(azNodeCount);
    // With the empty default, setAZHealthThreshold returns early, leaving no thresholds, so every
    // AZ uses 0.5.
    String threshold = conf
        .get("dfs.namenode.az.health.threshold", "");
    healthMonitor.setAZHealthThreshold(threshold);
    healthMonitor.azExpressionManager = azExpressionManager;
    return healthMonitor;
  }

  /**
   * Provides singleton instance.
   */
  public static AZHealthMonitor getInstance() {
    if (healthMonitor == null) {
      throw new RuntimeException("AZ health monitor not yet initialized");
    }
    return healthMonitor;
  }

  private AZHealthMonitor() {
  }

  public Map<String, Double> getAZHealthThreshold() {
    if (LOG.isInfoEnabled()) {
      LOG.info("Getting AZ health threshold, AZHealthThreshold = "
          + azThresholdMap);
    }
    return azThresholdMap;
  }

  /**
   * The whole string is validated before anything changes, so a bad entry throws
   * IllegalArgumentException and leaves the old counts. Example: "az1=10; az2 = 4;" becomes
   * {az1=10, az2=4}; "az1=0", "az1=x", "az1=" and "az1=1=2" are each rejected.
   */
  @VisibleForTesting
  public void parseAndSetPerAZDatanodeCount(String perAZDatanodeCount) {
    Map<String, Integer> oldThresholdMap =
        new HashMap<>(azDatanodeTotalCount);
    Map<String, Integer> newCounts = new HashMap<>();
    if (LOG.isInfoEnabled()) {
      LOG.info("Parsing per AZ datanode count. "
          + "Configured value is " + perAZDatanodeCount);
    }

    // Strips every whitespace character, including any inside an AZ name.
    perAZDatanodeCount = perAZDatanodeCount.replaceAll("\\s", "");

    //Split based on AZ = count; so it returns AZ=count(DN's)
    String[] azCounters = perAZDatanodeCount.split(";");

    //Split each AZ count value into Map
    for (String eachDNCount : azCounters) {
      if (!StringUtils.isBlank(eachDNCount)) {
        //Split AZ=count(DN's) -> It will return AZ name, count (DN's).
        String[] azDnCount = eachDNCount.split("=");

        if (azDnCount.length != 2) {
          String logMsg = "Invalid per AZ datanode count " + eachDNCount
              + ". Please check the configuration, "
              + "configured value = " + perAZDatanodeCount;
          LOG.error(logMsg);
          throw new IllegalArgumentException(logMsg);
        }

        String azName = azDnCount[0];
        String dnCountStr = azDnCount[1];

        try {
          Integer dnCount = Integer.parseInt(dnCountStr);

          // parseInt already caps values at Integer.MAX_VALUE, so this check only rejects zero and
          // negative counts.
          final boolean isValidRange =
              RangeValidator.isValidRange(dnCount, 1, Integer.MAX_VALUE);

          if (!isValidRange) {
            String errMsg = "Invalid AZ count value " + dnCount
                + ". Provide the AZ count value in the range"
                + "(" + 1 + ','
                + Integer.MAX_VALUE + ").";
            LOG.error(errMsg);
            throw new IllegalArgumentException(errMsg);
          }
          // A repeated AZ name keeps its last count.
          newCounts.put(azName, dnCount);
        } catch (NumberFormatException e) {
          String logMsg = "Invalid DNs count (AZ=datanode), " + eachDNCount
              + ". Please check the configuration, "
              + "configured value = " + perAZDatanodeCount;
          LOG.error(logMsg);
          throw new IllegalArgumentException(logMsg);
        }
      }
    }

    // The exception paths above leave the old counts in place and skip this notification.
    azDatanodeTotalCount.clear();
    azDatanodeTotalCount.putAll(newCounts);
    // Compares the copy taken before parsing with the new counts, so the topology refreshes only
    // AZs whose count is new or changed.
    logDelta(oldThresholdMap, azDatanodeTotalCount, "per AZ datanode count");
  }

  /**
   * Threshold will be provided as AZ=threshold.
   * ‘;’ is delimiter for multiple availability zones of threshold config value.
   * Example dfs.namenode.az.health.threshold=az1=0.5;az2=0.6.
   * AZ Health threshold must have a valid range.
   * Threshold value range, Minimum is {@value AZ_HEALTH_THRESHOLD_MIN} and
   * Maximum is {@value AZ_HEALTH_THRESHOLD_MAX}.
   */
  public void setAZHealthThreshold(String thresholdValue) {
    // The snapshot must be copied before the clear below, since logDelta compares old and new
    // maps.
    Map<String, Double> oldThresholdMap = new HashMap<>(azThresholdMap);
    // Handle update case, flush old values
    azThresholdMap.clear();

    // A blank or null value leaves the map empty and returns before logDelta, so the topology is
    // not told of the removal.
    if (StringUtils.isBlank(thresholdValue)) {
      return;
    }
    thresholdValue = thresholdValue.replaceAll("\\s", "");
    // Example "az1=0.5;az2=abc;az3=1.5;az4": az1 gets 0.5; az2 fails to parse and az3 is out of
    // range, so both fall back to 0.5 in the catch; az4 has no '=' and is logged and skipped.
    String[] thresholds = thresholdValue.split(";");

    for (String eachAZThreshold : thresholds) {
      String[] threshold = eachAZThreshold.split("=");
      try {
        // Parts after a second '=' are ignored, so "az1=0.5=x" sets 0.5.
        if (threshold.length >= 2) {
          parseThreshold(threshold[0], threshold[1], thresholdValue);
        } else {
          String msg =
              "Failed to parse the AZ configuration, AZ Config = "
                  + eachAZThreshold + ", Configuration value is "
                  + "dfs.namenode.az.health.threshold"
                  + " = " + thresholdValue
                  + ".Ignore the current value and "
                  + "continue to parse the threshold.";
          LOG.error(msg);
          throw new IllegalArgumentException(msg);
        }
      } catch (IllegalArgumentException e) {
        LOG.error("Failed to parse the AZ threshold configuration", e);

        // Only entries with a name get the default; the retry cannot throw because 0.5 is in
        // range.
        if (threshold.length >= 2) {
          parseThreshold(threshold[0],
              String.valueOf(AZ_HEALTH_THRESHOLD_DEFAULT), thresholdValue);
        }
      }
    }
    logDelta(oldThresholdMap, azThresholdMap, "AZ Threshold ");
  }

  /**
   * Old maps that are empty, such as on a first load, are only logged. Otherwise it walks only the
   * new map, so removed AZs are never refreshed. Values compare as doubles, so Integer counts and
   * Double thresholds both work. Example: old {az1=0.5, az2=0.6}, new {az1=0.5, az2=0.7, az3=0.4}
   * refreshes az2 and az3.
   */
  private <T1 extends Number> void logDelta(Map<String, T1> olddMap,
      Map<String, T1> newdMap, String topic) {
    if (olddMap.isEmpty()) {
      LOG.info("Update  " + topic + " SUCCESS. New value = " + newdMap);
      olddMap.putAll(newdMap);
    } else if (!olddMap.equals(newdMap)) {
      LOG.info(
          "Update " + topic + " SUCCESS. Old value = " + olddMap + " to new "
              + "value = " + newdMap);

      for (Entry<String, T1> entry : newdMap.entrySet()) {

        if (null != olddMap.get(entry.getKey()) && entry.getValue()
            .doubleValue() == olddMap.get(entry.getKey()).doubleValue()) {
          continue;
        }

        azExpressionManager.getTopo().updateState(entry.getKey());
      }
    } else {
      LOG.info(
          "No change in " + topic + ", update ignored. Configured value is "
              + newdMap);
    }
  }

  /**
   * AZName = 0.5 value would be parsed.
   */
  private void parseThreshold(String azName, String value,
      String allAZThreshold) {
    try {
      double threshold = Double.parseDouble(value);
      setAZHealthThreshold(azName, threshold, allAZThreshold);
    } catch (NumberFormatException e) {
      String errMsg = "Invalid AZHealthThreshold value for AZ=" + azName
          + ", threshold value = " + value
          + " . Please check the configuration "
          + "dfs.namenode.az.health.threshold" + " = " + allAZThreshold
          + ". Using default value " + AZ_HEALTH_THRESHOLD_DEFAULT + " for AZ "
          + "= " + azName;
      LOG.error(errMsg);
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * Bounds are inclusive. At 0.0 a non-negative live ratio never falls below the threshold; at 1.0
   * an AZ is unhealthy whenever fewer nodes are live than configured. NaN fails both comparisons
   * and is rejected.
   */
  private void setAZHealthThreshold(String azName, double threshold,
      String allAZThreshold) {
    final boolean isValidRange = RangeValidator
        .isValidRange(threshold, AZ_HEALTH_THRESHOLD_MIN,
            AZ_HEALTH_THRESHOLD_MAX);

    if (!isValidRange) {
      String errMsg = "Invalid AZHealthThreshold  is out of range, "
          + "azName = " + azName + " = " + threshold
          + ", " + "complete threshold configuration is "
          + "dfs.namenode.az.health.threshold" + " = " + allAZThreshold
          + ". Allowed range is (" + AZ_HEALTH_THRESHOLD_MIN + " - "
          + AZ_HEALTH_THRESHOLD_MAX + "). Using default value "
          + AZ_HEALTH_THRESHOLD_DEFAULT + " for AZ = " + azName;
      LOG.error(errMsg);
      throw new IllegalArgumentException(errMsg);
    }

    azThresholdMap.put(azName, threshold);
  }

  /**
   * Returns liveDN divided by the configured total, for example 3 of 4 gives 0.75; it can exceed 1
   * when liveDN exceeds the total. An AZ without a configured total throws.
   */
  public double getAZHealthThreshold(String azName, int liveDN) {
    Integer totalDNCount = azDatanodeTotalCount.get(azName);

    if (null == totalDNCount) {
      String errMsg = "Failed to calculate the threshold. Please check "
          + "the total datanode count in the configuration. AZ = " + azName;
      LOG.error(errMsg);
      throw new IllegalArgumentException(errMsg);
    }

    // The cast avoids integer division, which would turn 3/4 into 0.
    return (liveDN) / (double) totalDNCount.intValue();
  }

  /**
   * Unless a user has set the state, an AZ is Unhealthy when
   * live DN count(azName) / Total DN count (azName) is below the AZ
   * threshold, otherwise Healthy.
   */
  public AZHealthState getAZHealth(String azName, int liveDN,
      AZHealthState currentHealth) {

    // AZs without a configured total are always reported HEALTHY, with no threshold or override
    // checked.
    Integer totalDnCount = this.getAZDatanodeTotalCount().get(azName);

    if (null == totalDnCount) {
      LOG.info("Total DN is not set for AZ " + azName);
      return AZHealthState.HEALTHY;
    }
    Map<String, AZHealthState> userNameWithState =
        userAZNameHealthStateMap.get(azName);
    AZHealthState userHealthState = null;
    if (userNameWithState != null) {
      Set<Entry<String, AZHealthState>> entrySet =
          userNameWithState.entrySet();
      Iterator<Entry<String, AZHealthState>> entryIterator =
          entrySet.iterator();
      // Maps stored by this class always hold one entry, so next() finds it.
      Entry<String, AZHealthState> entry = entryIterator.next();
      // Read before the reset below, so an override still decides this call even when
      // currentHealth is UNKNOWN; the next call sees the placeholder and computes from the ratio.
      userHealthState = entry.getValue();
    }
    // Installs the placeholder entry keyed by the empty string with UNKNOWN, meaning "no user
    // override". On an AZ's first call userHealthState is still null here and is treated as
    // UNKNOWN below.
    if (userNameWithState == null || currentHealth == AZHealthState.UNKNOWN) {
      Map<String, AZHealthState> newState = new HashMap<>();
      newState.put("", AZHealthState.UNKNOWN);
      userAZNameHealthStateMap.put(azName, newState);
    }
    if (userHealthState == null || AZHealthState.UNKNOWN == userHealthState) {
      double liveNodeRatio = liveDN / (double) totalDnCount.intValue();
      AZHealthState state = AZHealthState.HEALTHY;

      double azHealthThreshold = (azThresholdMap.get(azName) == null)
          ? AZ_HEALTH_THRESHOLD_DEFAULT
          : azThresholdMap.get(azName);
      // Strictly below: with 10 configured and no threshold, 4 live gives 0.4 and UNHEALTHY, while
      // 5 live gives 0.5 and HEALTHY.
      if (liveNodeRatio < azHealthThreshold) {
        state = AZHealthState.UNHEALTHY;
      }

      // Nothing is stored here; the caller keeps the current state and only a change from it is
      // logged.
      if (currentHealth != state && LOG.isInfoEnabled()) {
        LOG.info(
            "Availablezone health state updated, AZ = " + azName + ", total DN"
                + " " + "Count = " + totalDnCount + ", "
                + "available DN Count = " + liveDN + ". AZ health state "
                + "changed" + " for AZ Name = " + azName
                + ", new state = " + state);
      }
      return state;
    }
    LOG.debug(
        "Availablezone health state is set by the user, ignored system health "
            + "state for AZ = " + azName);
    return userHealthState;
  }

  /**
   * Records the state as an override keyed by the caller's short user name, replacing any earlier
   * override or placeholder for that AZ; the AZ must exist in the topology. Setting UNKNOWN
   * removes the override's effect, since getAZHealth treats UNKNOWN as none.
   */
  @VisibleForTesting
  public boolean setAZHealthState(String azName, AZHealthState state)
      throws IOException {

    if (!azExpressionManager.getTopo().isAzExists(azName)) {
      String errMsg = "Failed to set the AZ health status, check the AZ name "
          + "configured correctly. AZName = " + azName;
      LOG.error(errMsg);
      throw new IllegalArgumentException(errMsg);
    }

    String userName =
        UserGroupInformation.getCurrentUser().getShortUserName();
    Map<String, AZHealthState> userNameWithState = new HashMap<>();
    userNameWithState.put(userName, state);
    Map<String, AZHealthState> oldStateWithUserName =
        userAZNameHealthStateMap.put(azName, userNameWithState);
    AZHealthState oldState = null;
    if (oldStateWithUserName != null && !oldStateWithUserName.isEmpty()) {
      oldState = oldStateWithUserName.values().iterator().next();
    }
    // The placeholder counts as a prior state, so setting UNKNOWN over it returns false.
    boolean isStateChanged = null == oldState || !oldState.equals(state);
    if (isStateChanged) {
      LOG.info("Change AZ health state SUCCESS. AZ Name = " + azName
          + ", AZ Health state = " + state);
    }
    return isStateChanged;
  }

  public Map<String, Integer> getAZDatanodeTotalCount() {
    return azDatanodeTotalCount;
  }

  /**
   * The clear happens before the throw, so every call both empties all overrides and placeholders
   * and ends in UnsupportedOperationException.
   */
  @VisibleForTesting
  public void clearAZHealthState() {
    String msg = "This is internal API, " + "not expected to invoke explicitly";
    LOG.error(msg);
    userAZNameHealthStateMap.clear();
    throw new UnsupportedOperationException(msg);
  }

  /**
   * Load the AZ health from configuration file.
   */
  public void loadAZThreshold() {
    // Reads a new HdfsConfiguration from the classpath resources rather than the Configuration
    // given to getInstance. An absent key yields null, which clears all thresholds.
    Configuration conf = new HdfsConfiguration();
    String thresholdValue = conf.get("dfs.namenode.az.health.threshold");
    setAZHealthThreshold(thresholdValue);
  }

  /**
   * Counts live, in-service datanodes whose first network-location level equals azNode. If node is
   * not in the live list but the topology contains it, one more is added; nothing here checks that
   * node belongs to azNode.
   */
  public int getInServiceDnCount(String azNode, Node node) {

    List<DatanodeDescriptor> liveNodeList = azExpressionManager
        .getDataNodeManager()
        .getDatanodeListForReport(HdfsConstants.DatanodeReportType.LIVE);
    int liveNodesCount = 0;
    boolean found = false;
    for (DatanodeDescriptor datanodeDescriptor : liveNodeList) {
      // The location's leading character is dropped and its first path level must equal the AZ
      // name, so "az1" does not count nodes of "az10".
      if ((datanodeDescriptor.getNetworkLocation().substring(1) + "/").startsWith(azNode + "/") && datanodeDescriptor.isInService()) {
        liveNodesCount++;
      }
      // Set for any live entry equal to node, whatever its AZ or service state, so a live node
      // outside service is not counted by either path.
      if (node != null && datanodeDescriptor.equals(node)) {
        found = true;
      }
    }

    if (node != null && !found && azExpressionManager.getTopo().contains(node)) {
      liveNodesCount++;
    }

    return liveNodesCount;
  }


  /**
   * Returns the live map; changes by callers affect getAZHealth.
   */
  public Map<String, Map<String, AZHealthState>> getUserHealthState() {
    return userAZNameHealthStateMap;
  }

  /**
   * Blank AZ or state is ignored, and an unknown state throws from parseAZHealthState. Unlike
   * setAZHealthState, the AZ is not checked against the topology and the user name is taken as
   * given.
   */
  public void addUserHealthState(String azName, String userName,
      String state) {
    if (StringUtils.isNotBlank(azName) && StringUtils.isNotBlank(state)) {
      AZHealthState azHealthState =
          AZHealthState.parseAZHealthState(state);
      Map<String, AZHealthState> userNameWithState = new HashMap<>();
      userNameWithState.put(userName, azHealthState);
      userAZNameHealthStateMap.put(azName, userNameWithState);
    }
  }

  /**
   * Maps a state name to host names for one AZ. A user-set UNHEALTHY override returns only that
   * entry, holding a message that names the user, without any datanode lists. Otherwise non-normal
   * datanodes are grouped by report type and configured hosts missing from the full report go
   * under "UNREGISTERED".
   */
  public Map<String, Set<String>> getAllDNServiceState(String azNode) {
    Map<String, Set<String>> adminStatesStringHashMap = new HashMap<>();
    Map<DatanodeDescriptor, HdfsConstants.DatanodeReportType> dnStates =
        azExpressionManager.getDataNodeManager().getNonNormalDatanodes();
    if (getUserDefineHealthState(azNode, adminStatesStringHashMap)) {
      return adminStatesStringHashMap;
    }
    addNonNormalDatanodes(azNode, adminStatesStringHashMap, dnStates);
    addUnRegisteredNodes(azNode, adminStatesStringHashMap);
    return adminStatesStringHashMap;
  }

  private void addNonNormalDatanodes(String azNode,
      Map<String, Set<String>> adminStatesStringHashMap,
      Map<DatanodeDescriptor, HdfsConstants.DatanodeReportType> dnStates) {
    for (Map.Entry<DatanodeDescriptor, HdfsConstants.DatanodeReportType> entry : dnStates
        .entrySet()) {
      DatanodeDescriptor datanodeDescriptor = entry.getKey();
      // The key is the report type's enum name.
      String state = entry.getValue().toString();
      // Matches any whole path level, with or without the AZ's leading '#', looser than the
      // first-level test in getInServiceDnCount.
      String location = "/" + datanodeDescriptor.getNetworkLocation().substring(1) + "/";
      // For example, a location "/dc/az1/r1" matches azNode "az1" at its second level.
      if (location.contains("/" + azNode + "/") || location.contains("/#" + azNode + "/")) {
        if (adminStatesStringHashMap.containsKey(state)) {
          adminStatesStringHashMap.get(state)
              .add(datanodeDescriptor.getHostName());
        } else {
          // A set keeps a host listed once per state.
          Set<String> hostNames = new HashSet<>();
          hostNames.add(datanodeDescriptor.getHostName());
          adminStatesStringHashMap.put(state, hostNames);
        }
      }
    }
  }

  /**
   * One leading '#' is stripped so "#az1" and "az1" find the same entry. An AZ with no entry makes
   * isEmpty throw inside the try, which is logged and returns false. Only an UNHEALTHY override
   * returns true, so the UNKNOWN placeholder never does.
   */
  private boolean getUserDefineHealthState(String azNode,
      Map<String, Set<String>> adminStatesStringHashMap) {
    if (azNode.startsWith("#")) {
      azNode = azNode.substring(1);
    }
    try {
      Map<String, AZHealthState> userHealthState =
          userAZNameHealthStateMap.get(azNode);
      if (userHealthState.isEmpty()) {
        return false;
      }
      Entry<String, AZHealthState> userHealthStateEntry =
          userHealthState.entrySet().iterator().next();
      if (!userHealthStateEntry.getValue()
          .equals(AZHealthMonitor.AZHealthState.UNHEALTHY)) {
        return false;
      }

      Set<String> listStatus = new HashSet<>();
      String status = userHealthStateEntry.getKey() + " set AZ "
          + " as Unhealthy";
      listStatus.add(status);
      adminStatesStringHashMap
          .put(AZHealthMonitor.AZHealthState.UNHEALTHY.toString(),
              listStatus);
      return true;
    } catch (Exception e) {
      LOG.error("Error while retriving " + azNode + " health status");
      return false;
    }
  }

  /**
   * Host names configured for the AZ come from AZExpressionManager. The full datanode report is
   * fetched once here and shared by addPerAZ.
   */
  private void addUnRegisteredNodes(String azName,
      Map<String, Set<String>> adminStatesStringHashMap) {

    Map<String, Set<String>> nodesPerAz =
        azExpressionManager.getNodesPerAZ();
    if (azName.startsWith("#")) {
      azName = azName.substring(1);
    }
    List<DatanodeDescriptor> allNodes = azExpressionManager
        .getDataNodeManager()
        .getDatanodeListForReport(HdfsConstants.DatanodeReportType.ALL);
    for (Map.Entry<String, Set<String>> entry : nodesPerAz.entrySet()) {
      if (entry.getKey().equals(azName)) {
        Set<String> nodesOfAZ = entry.getValue();
        addPerAZ(adminStatesStringHashMap, allNodes, nodesOfAZ);
      }
    }
  }

  /**
   * Each configured host whose descriptor is not in the full report is added under "UNREGISTERED",
   * creating that set on first use.
   */
  private void addPerAZ(Map<String, Set<String>> adminStatesStringHashMap,
      List<DatanodeDescriptor> allNodes, Set<String> nodesOfAZ) {
    for (String node : nodesOfAZ) {
      DatanodeDescriptor descriptorNode =
          azExpressionManager.getDataNodeManager().getDatanodeByHost(node);
      if (!allNodes.contains(descriptorNode)) {
        if (adminStatesStringHashMap
            .containsKey("UNREGISTERED")) {
          adminStatesStringHashMap
              .get("UNREGISTERED")
              .add(node);
        } else {
          Set<String> hostNames = new HashSet<>();
          hostNames.add(node);
          adminStatesStringHashMap
              .put("UNREGISTERED",
                  hostNames);
        }
      }
    }
  }
}

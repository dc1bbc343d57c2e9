package org.apache.hadoop.hdfs.server.blockmanagement.azexpression;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.hdfs.XAttrHelper;
import org.apache.hadoop.hdfs.net.DFSNetworkTopologyWithAZ;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeManager;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeStorageInfo;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.DataCenterPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.DistributedAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.ExpressionType;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.LocalAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.OneAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.OneRandomAZPolicy;
import org.apache.hadoop.hdfs.server.namenode.FSDirWriteFileOp;
import org.apache.hadoop.hdfs.server.namenode.FSDirXAttrOp;
import org.apache.hadoop.hdfs.server.namenode.FSDirectory;
import org.apache.hadoop.hdfs.server.namenode.FSNamesystem;
import org.apache.hadoop.hdfs.server.namenode.INode;
import org.apache.hadoop.hdfs.server.namenode.INodesInPath;
import org.apache.hadoop.hdfs.server.namenode.XAttrFeature;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AZExpressionManager {
  public static final Logger LOG = LoggerFactory
      .getLogger(AZExpressionManager.class);
  /**
   * The expression lives in the system namespace; setLocalAZForFile looks it up by the part of
   * this name after the first dot.
   */
  public static final String AZ_X_ATTRIBUTE = "system.az.expression";
  /**
   * Holds the writer's AZ path on a file; setLocalAZForFile writes it and getLocalAZ reads it
   * back.
   */
  public static final String LOCAL_AZ_X_ATTRIBUTE = "trusted.local.az.node";

  /**
   * Cache entries expire 1,000,000 ms (about 16.7 minutes) after their last access.
   */
  private final long duration = 1000000;
  /**
   * At most 32 distinct expression strings are cached at once.
   */
  private final int cacheSize = 32;
  /**
   * Suffix that marks a policy as non-strict; getReplica returns the client's replication when any
   * policy carries it.
   */
  private static final String NON_STRICT_POLICY = "[*]";
  /**
   * Regex form of the "||" fallback separator; the pipes are escaped because String.split takes a
   * regular expression.
   */
  private static final String PIPELINE = "\\|\\|";
  /**
   * Time of the last complete load of the AZ file. The renewer compares the file's modification
   * time against it, and it is left unchanged when loading throws, so a failed file is retried on
   * the next check.
   */
  private AtomicLong lastReload = new AtomicLong();
  /**
   * Starts at 0, so the first check finds any existing hdfs-site.xml newer and reloads the
   * thresholds once.
   */
  private AtomicLong lastHdfsConfReload = new AtomicLong();
  private LoadingCache<String, List<AZExpression>> cache;
  /**
   * Directory path to expression from the last file load. It also keeps paths that did not exist
   * yet, so setXAttr can apply their expression later when it is given null.
   */
  private Map<String, String> dirExpressionMap = new HashMap<>();
  private FSNamesystem fsnamesystem;
  private Configuration conf;
  /**
   * Static so the static parsing methods can check counts; the constructor overwrites both bounds
   * from the configuration, and until then the defaults 1 and 512 apply.
   */
  private static int minReplica = 1;
  private static int maxReplica = 512;
  private AZGraph graph;

  /**
   * Both the renewer's sleep in milliseconds and the threshold used by isFileModified.
   */
  private static final int EXPRESSION_UPDATE_CHECK_INTERVAL = 1000;
//hdfs file attribute to keep track of az health state
  private static final String AZ_X_ATTRIBUTE_HEALTH_STATE =
      "system.az.health.state";
  private static AZExpressionManager manager = null;
  /**
   * True while refreshExpression reloads the file; getAZExpressionObject loops until it is
   * cleared.
   */
  private AtomicBoolean loading = new AtomicBoolean(false);
  private AZHealthMonitor healthMonitor;
  private DFSNetworkTopologyWithAZ topo;
  /**
   * Last per-AZ datanode count string pushed to the health monitor. It starts null, so the first
   * updateAZDnCount pushes whatever it reads.
   */
  private String perAZDatanodeCount;
  private static final String AZ_TO_NODE_MAPPING = "azToNodeMapping";
  /**
   * AZ name to the set of datanode names taken from the azToNodeMapping value; filled by
   * parseNodesPerAZ.
   */
  private Map<String, Set<String>> nodesPerAZ = new HashMap<>();

  /**
   * Builds the manager on the first call only; later calls return the existing instance and ignore
   * their arguments until stop clears it.
   */
  public static synchronized AZExpressionManager getInstance(
      Configuration conf, FSNamesystem fs) throws IOException {
    if (manager == null) {
      manager = new AZExpressionManager(conf, fs);
    }
    return manager;
  }

  /**
   * Throws instead of building an instance, because the constructor needs the configuration and
   * the namesystem.
   */
  public static AZExpressionManager getInstance() {
    if (manager == null) {
      throw new RuntimeException("AZ manager not yet initialized");
    }
    return manager;
  }

  /**
   * Overwrites the static replica bounds, so every later parse, including static isValid calls,
   * checks counts against this configuration. The cache loader returns an empty list, so cache.get
   * never returns null for an unknown key; an empty result is what tells getAZExpressionObject to
   * parse.
   */
  private AZExpressionManager(Configuration conf, FSNamesystem fs)
      throws IOException {
    fsnamesystem = fs;
    this.conf = conf;
    minReplica = conf.getInt("dfs.namenode.replication.min", 1);
    maxReplica = conf.getInt("dfs.replication.max", 512);
    cache = CacheBuilder.newBuilder()
        .expireAfterAccess(duration, TimeUnit.MILLISECONDS)
        .maximumSize(cacheSize)
        .build(new CacheLoader<String, List<AZExpression>>() {
                 @Override public List<AZExpression> load(String id) throws Exception {
                   return new ArrayList<>();
                 }
               });
    graph = new AZGraph(conf);
  }

  /**
   * The cast fails with ClassCastException unless the datanode manager's topology is a
   * DFSNetworkTopologyWithAZ. The health monitor is seeded with the per-AZ node counts before the
   * node mapping is parsed.
   */
  public void intializeHealthMonitor() throws IOException {
    topo = (DFSNetworkTopologyWithAZ) this.
        fsnamesystem.getBlockManager().getDatanodeManager()
        .getNetworkTopology();
    healthMonitor = AZHealthMonitor.getInstance(conf, getAZNodeCount(), this);
    parseNodesPerAZ();
  }

  //Once AZ expression file is loaded add AZ expression to the Cache
  // Once AZ expression is parsed then persist to each file
  public void loadOnStartUp() throws IOException {
    // The file is loaded before the renewer starts, so lastReload is already set and the renewer
    // does not reload the same file straight away. Health state is restored last, from the root
    // attribute.
    refreshExpression();
    ExpressionRenewer.startRenewer(this);
    parsePersistHealthState(getPersistHealthState());
  }

  /**
   * Input is the root attribute written by persistHealthState: "az=user,state" entries joined by
   * ";". For "AZ1=u1,S1;" the monitor receives AZ1, u1 and S1. Blank input and blank entries are
   * skipped.
   */
  private void parsePersistHealthState(String persistHealthState)
      throws IOException {
    if (StringUtils.isNotBlank(persistHealthState)) {
      LOG.info(
          "Parsing AZ health state from FSImage. State retrived is " + persistHealthState);
      String[] states = persistHealthState.split(";");
      for (String eachState : states) {
        if (StringUtils.isNotBlank(eachState)) {
          String[] split = eachState.split("=");
          String[] userNameSplit = split[1].split(",");
          persistEachState(split, userNameSplit);
        }
      }
    }
  }

  /**
   * Each entry is applied on its own. Any exception, including one caused by topo still being null
   * before intializeHealthMonitor, is logged, and the remaining entries are still read.
   */
  private void persistEachState(String[] split, String[] userNameSplit) {
    try {
      AZHealthMonitor.getInstance()
          .addUserHealthState(split[0], userNameSplit[0], userNameSplit[1]);
      this.topo.updateState(split[0]);
    }catch(Exception e){
      LOG.error("Failed to parse the AZ health state. AzName = "+split[0]+", state = "+split[1]+ ". Continue to read remaining AZ health state.");
    }
  }

  /**
   * A miss yields the loader's empty list and triggers a parse that also caches the result. The
   * returned AZExpression objects are the cached instances, so their current-replica counters are
   * reset on every lookup before a caller uses them.
   */
  public List<AZExpression> getAZExpressionObject(String expressionName)
      throws ExecutionException, IOException {

    // Loops, logging on each pass, until refreshExpression clears the loading flag, so no lookup
    // parses while the file is being reloaded.
    if (loading.get()) {
      while (loading.get()) {
        LOG.info("Waiting for AZ expression to load");
      }
    }
    // Whitespace is removed so the key matches the form the file loader stores; "REP: AZ1[2]" and
    // "REP:AZ1[2]" share one cache entry.
    expressionName = expressionName.replaceAll("\\s", "");
    List<AZExpression> list = cache.get(expressionName);
    if (list == null || list.isEmpty()){
      list = parseExpression(expressionName, true);
    }
    for (AZExpression expression : list) {
      expression.resetCurrentReplica();
    }
    return list;
  }

  /**
   * Guava's cleanUp only runs pending maintenance such as evicting expired entries; entries that
   * have not expired stay cached.
   */
  public void cleanCache() {
    cache.cleanUp();
  }

  /**
   * Synchronized, and run under the FSDirectory write lock. The renewer holds the namesystem write
   * lock around this call, so the namesystem lock is taken before the directory lock.
   * dirExpressionMap is rebuilt from scratch, but attributes already set on directories stay
   * unless the file lists the directory with an empty expression.
   */
  private synchronized void refreshExpression() throws IOException {
    cache.cleanUp();
    this.dirExpressionMap.clear();
    FSDirectory fsDirectory = fsnamesystem.getFSDirectory();
    fsDirectory.writeLock();
    try {
      // Set inside the try so the finally clears it even when loading throws.
      loading.set(true);
      loadExpression(conf);
    } finally {
      loading.set(false);
      fsDirectory.writeUnlock();
    }
  }

  /**
   * Appended to IllegalArgumentException messages from loadExpression to show the accepted syntax.
   */
  private String printUsage() {
    String usage =
        "\n Valid AZ Expressions:\n\tReplication==>" + "REP:AZ1||AZ2[<Rep_Count>]<[*]>,AZ3[<Rep_Count>]<[*]>,.." +
          "\n\t REP:LOCAL_AZ[<Rep_Count>]<[*]>" + "\n\t REP:ONE_AZ[<Rep_Count>]<[*]>" + "\n\tErasureCoding==>"
            + "EC:AZ1||AZ2,AZ3,AZ4,.." + "\n\t EC:LOCAL_AZ"
          + "\n\t EC:ONE_AZ" + "\n";
    return usage;
  }

  /**
   * Reads one entry per line: "path=expression" sets an expression, while "path" alone or "path="
   * removes it. Reading stops at end of file or at the first empty line. All whitespace in a line
   * is dropped before splitting, so "/data = REP:AZ1[2]" becomes "/data=REP:AZ1[2]".
   */
  private void loadExpression(Configuration config) throws IOException {
    // Choose path for parsing the expression
    String azFilePath = config.get("dfs.namenode.az.file");
    if (azFilePath == null || azFilePath.isEmpty()) {
      throw new IOException(
          "AZ expression file is empty, configure it in " + "dfs.namenode.az.file");
    }
    LOG.info("Loading AZ expression file " + azFilePath);
    BufferedReader buf = null;
    try (FileInputStream ioStream = new FileInputStream(azFilePath)) {
      buf = new BufferedReader(new InputStreamReader(ioStream, "UTF-8"));
      String dirConfig = buf.readLine();
      // An empty line ends the read even if more entries follow it.
      while (dirConfig != null && (!dirConfig.isEmpty())) {
        dirConfig = dirConfig.replaceAll("\\s","");
        String[] dirExpressions = dirConfig.split("=");
        // A bad line is logged and skipped, so the lines after it still load.
        try {
          parse(dirConfig, dirExpressions);
        } catch (IllegalArgumentException e) {
          LOG.warn("Failed to load expression", e);
        }
        dirConfig = buf.readLine();
      }
    } catch (FileNotFoundException e) {
      throw new FileNotFoundException("Specified path" + azFilePath + " is not found");
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(e.getMessage() + printUsage());
    } catch (IOException e) {
      throw new IOException("Failed to read from configured path" + azFilePath, e);
    } finally {
      if (buf != null) {
        buf.close();
      }
    }
    // Reached only when the whole file has been read; an exception leaves lastReload as it was, so
    // the renewer tries again after the next interval.
    this.lastReload.set(System.currentTimeMillis());
  }

  /**
   * One part applies an expression and one part removes it. "/a=b=c" splits into three parts and
   * is rejected. Namespace errors are logged rather than thrown, so later lines still load.
   */
  private void parse(String dirConfig, String[] dirExpressions) {
    if (dirExpressions.length == 2) {
      try {
        parseExpAndSetAZXattrs(dirExpressions);
      } catch (IOException e) {
        LOG.error(" Unable to set AZ expression for  " + dirExpressions[0]
            + " AZ Expression already exists ", e);
      }
    } else if (dirExpressions.length == 1) {
      parseAndRemoveExpression(dirExpressions[0]);
    } else {
      throw new IllegalArgumentException(
          "Configured wrong AZ expression:" + dirConfig);
    }
  }

  /**
   * An empty expression makes unProtectedSetAZExpression remove the attribute, and the removed
   * list is then passed to FSDirectory.removeXattrs. A missing path returns null and nothing more
   * is done; a directory with no expression set throws, and that is logged.
   */
  private void parseAndRemoveExpression(String dirExpression) {
    List<XAttr> xAttrs;
    try {
      xAttrs = unProtectedSetAZExpression(dirExpression, "", true);
      if (xAttrs != null) {
        fsnamesystem.getFSDirectory().removeXattrs(dirExpression, xAttrs, false);
      }
    } catch (IOException e) {
      LOG.error(" Unable to remove AZ expression for  " + dirExpression, e);
    }
  }

  /**
   * The expression is parsed and cached first. It is then remembered in dirExpressionMap even when
   * the path does not exist (null return), and only an existing directory has its attribute list
   * passed to FSDirectory.setXattrs.
   */
  private void parseExpAndSetAZXattrs(String[] dirExpressions)
      throws IOException {
    List<XAttr> xAttrs = unProtectedSetAZExpression(dirExpressions[0], dirExpressions[1], true);
    if (StringUtils.isNotEmpty(dirExpressions[1])) {
      this.dirExpressionMap.put(dirExpressions[0], dirExpressions[1]);
    }
    if (xAttrs != null) {
      fsnamesystem.getFSDirectory().setXattrs(dirExpressions[0], xAttrs, false);
    }
  }

  private List<AZExpression> parseExpression(String expressionName, boolean cacheExp)
      throws IOException {
    List<AZExpression> azExpressions = parseExpressionInternal(expressionName);
    // Empty results are not cached, which keeps the rule that an empty cached list means a miss.
    if (!(azExpressions.isEmpty()) && cacheExp) {
      cache.put(expressionName, azExpressions);
    }
    return azExpressions;
  }

  /**
   * Accepts up to two ";"-separated expressions, each written "TYPE:policies"; the limit of two is
   * an assert, so it is checked only when assertions are enabled. "REP:" splits on ":" into one
   * part and is rejected, while "REP[2]:AZ1[1],AZ2[1]" yields one REP expression with minimum
   * replication 2.
   */
  public static List<AZExpression> parseExpressionInternal(
      String expressionName) {
    List<AZExpression> azExpressions = new ArrayList<>();
    List<String> expressionAZ = Arrays
        .asList(expressionName.split(";"));
    assert (expressionAZ.size() <= 2);
    for (String expression : expressionAZ) {
      String[] expressionParams = expression.split(":");
      if (expressionParams.length != 2) {
        throw new IllegalArgumentException(
            expression + " is not in valid format ");
      }
      AZExpression exp = getAZExpression(expressionParams);
      if (exp != null) {
        azExpressions.add(exp);
      }
    }
    return azExpressions;
  }

  /*
   * Utility method to check if a given expression is valid.
   */
  public static void isValid(String expressionName) throws Exception {
    // Parses without caching, so its only effect is to throw IllegalArgumentException for a
    // malformed expression.
    parseExpressionInternal(expressionName);
  }

  /**
   * The text before ":" picks the type, and the rest is split on ",". "REP:," splits into no
   * policies and is rejected. REP and EC use separate builders because only REP carries
   * replication counts.
   */
  private static AZExpression getAZExpression(String[] expressionParams) {
    ExpressionType type = getExpressionType(expressionParams[0]);
    String[] rawPolicies = expressionParams[1].split(",");
    if (rawPolicies.length == 0) {
      throw new IllegalArgumentException(
          "Configure wrong policy " + type);
    }
    switch (type) {
      case REP:
        return getRepAzExpression(expressionParams[0], type, rawPolicies);
      case EC:
        return getEcAZExpression(type, rawPolicies);
    }
    return null;
  }

  /**
   * Each comma-separated policy is an AZ name with optional "||" fallbacks, and no counts are
   * allowed. LOCAL_AZ may lead a policy, while ONE_AZ and ONE_RANDOM_AZ must be the only policy.
   * "EC:AZ1||AZ2,AZ3" gives two DistributedAZPolicy entries, AZ1 with fallback #AZ2 and AZ3 with
   * none, each with count 0.
   */
  private static AZExpression getEcAZExpression(ExpressionType type,
      String[] rawPolicies) {
    List<DataCenterPolicy> ecPolicies = new ArrayList<>(rawPolicies.length);
    for (String policy : rawPolicies) {
      checkFormat(policy);
      String[] azs = policy.split(PIPELINE);
      int occurance = StringUtils.countMatches(policy, "||");
      fallBackFormatCheck(type, azs, occurance);
      // LOCAL_AZ is checked first, so "LOCAL_AZ||ONE_AZ" goes to the local-AZ builder, which
      // returns true when that pair is the whole expression.
      if (policy.contains(PolicyType.LOCAL_AZ.toString())) {
        if (getLocalAZECExpression(rawPolicies, ecPolicies, policy, azs))
          return new AZExpression(ecPolicies, ExpressionType.EC, 0);
      } else if (policy.contains(PolicyType.ONE_AZ.toString())) {
        if (policy.equals(PolicyType.ONE_AZ.toString())
            && rawPolicies.length == 1) {
          ecPolicies = new ArrayList<>(1);
          ecPolicies.add(new OneAZPolicy(0, true));
          return new AZExpression(ecPolicies, ExpressionType.EC, 0);
        } else {
          throw new IllegalArgumentException(
              "Configured wrong " + PolicyType.ONE_AZ + " policy");
        }
      } else if (policy.contains(PolicyType.ONE_RANDOM_AZ.toString())) {
        if (policy.equals(PolicyType.ONE_RANDOM_AZ.toString())
            && rawPolicies.length == 1) {
          ecPolicies = new ArrayList<>(1);
          ecPolicies.add(new OneRandomAZPolicy(0, true));
          return new AZExpression(ecPolicies, ExpressionType.EC, 0);
        } else {
          throw new IllegalArgumentException(
              "Configured wrong " + PolicyType.ONE_RANDOM_AZ + " policy");
        }
      } else {
        List<String> fallback = new ArrayList<String>();
        String azName = azs[0];
        for (int i = 1; i < azs.length; i++) {
          String az = azs[i];
          checkFallBack(az);
          // Fallback names get a leading "#" unless they already have one.
          fallback.add(az.startsWith("#") ? az : "#" + az);
        }
        ecPolicies.add(new DistributedAZPolicy(azName, fallback, 0, true));
      }
    }
    return new AZExpression(ecPolicies, ExpressionType.EC, 0);
  }

  /**
   * Catches empty fallbacks. "AZ1||" splits to ["AZ1"] because split drops trailing empty strings,
   * so one part against one "||" throws. "AZ1||AZ2" gives two parts for one separator and passes.
   */
  private static void fallBackFormatCheck(ExpressionType type, String[] azs,
      int occurance) {
    if (azs.length != occurance + 1) {
      throw new IllegalArgumentException("Configured wrong policy "+ type +
          " as || should be succeeded by a AZ for fallBack");
    }
  }

  /**
   * EC policies carry no counts, so any bracket, including the [*] suffix, is rejected.
   */
  private static void checkFormat(String policy) {
    if (policy.contains("[") || policy.contains("]") || policy
        .contains(NON_STRICT_POLICY)) {
      throw new IllegalArgumentException(
          ExpressionType.EC + " should not contain replication count");
    }
  }

  /**
   * Rejects a fallback that names LOCAL_AZ or ONE_AZ.
   */
  private static void checkFallBack(String az) {
    if (az.equals(PolicyType.LOCAL_AZ.toString()) || az
        .equals(PolicyType.ONE_AZ.toString())) {
      throw new IllegalArgumentException(PolicyType.LOCAL_AZ
          + " and " + PolicyType.ONE_AZ + " shouldn't use for fallback");
    }
  }

  /**
   * Returns true when the expression is complete: a single policy of exactly LOCAL_AZ followed by
   * ONE_AZ or ONE_RANDOM_AZ, whose keyword is kept as the fallback without a "#". Otherwise it
   * adds a LocalAZPolicy whose fallbacks are named AZs with "#" and returns false, so the caller
   * keeps parsing. A policy where LOCAL_AZ is not the first name, such as "AZ1||LOCAL_AZ", throws.
   */
  private static boolean getLocalAZECExpression(String[] rawPolicies,
      List<DataCenterPolicy> ecPolicies, String policy, String[] azs) {
    if (azs[0].equals(PolicyType.LOCAL_AZ.toString())) {
      List<String> fallback = new ArrayList<String>();
      if ((policy.contains(PolicyType.ONE_AZ.toString())||policy.contains(PolicyType.ONE_RANDOM_AZ
          .toString())) 
          && rawPolicies.length == 1 && azs.length == 2) {
        if (azs[1].equals(PolicyType.ONE_AZ.toString()) || azs[1].equals(PolicyType.ONE_RANDOM_AZ
        .toString())) {
          ecPolicies.add(new LocalAZPolicy(Arrays.asList(new String[] { azs[1] }), 0, true));
        } else {
          throw new IllegalArgumentException(
              "Configured wrong fallback for " + PolicyType.LOCAL_AZ
                  + " policy");
        }
        return true;
      } else {
        for (int i = 1; i < azs.length; i++) {
          String az = azs[i];
          if (az.equals(PolicyType.LOCAL_AZ.toString())
              || az.equals(PolicyType.ONE_AZ.toString())||az.equals(PolicyType.ONE_RANDOM_AZ
          .toString())) {
            throw new IllegalArgumentException(PolicyType.LOCAL_AZ
                + " and " + PolicyType.ONE_AZ +PolicyType.ONE_RANDOM_AZ+ " shouldn't use for multiple fallback");
          }
          fallback.add(az.startsWith("#") ? az : "#" + az);
        }
        ecPolicies.add(new LocalAZPolicy(fallback, 0, true));
      }
    } else {
      throw new IllegalArgumentException(
          "Configured wrong " + PolicyType.LOCAL_AZ + " policy");
    }
    return false;
  }

  /**
   * Minimum replication comes from the type part: "REP" uses dfs.namenode.replication.min and
   * "REP[n]" uses n. Each policy ends in "[count]", optionally followed by "[*]". For
   * "AZ1||AZ2[3],AZ3[1][*]", the first policy is strict with count 3 and becomes AZ1 with fallback
   * #AZ2; the second loses its [*], has count 1, and becomes a non-strict AZ3 policy.
   */
  private static AZExpression getRepAzExpression(String expressionParam,
      ExpressionType type, String[] rawPolicies) {
    int minRep = getMinReplica(expressionParam);
    List<DataCenterPolicy> blockPolicies = new ArrayList<>(rawPolicies.length);
    for (String policy : rawPolicies) {
      // Strictness is read from the raw text before nonStrictExp strips the suffix.
      boolean isStrict = !policy.endsWith(NON_STRICT_POLICY);
      policy = nonStrictExp(policy, isStrict);
      int policyReplication = getPolicyReplication(policy, isStrict);
      // Cutting before the last "[" leaves only the names, so "AZ1||AZ2[3]" becomes "AZ1||AZ2".
      String azWithFallback = StringUtils.substringBeforeLast(policy, "[");
      String[] azs = azWithFallback.split(PIPELINE);
      int occurance = StringUtils.countMatches(azWithFallback, "||");
      fallBackFormatCheck(type, azs, occurance);
      if (azWithFallback.contains(PolicyType.LOCAL_AZ.toString())) {
        if (getLocalAZRepExpression(rawPolicies, blockPolicies, isStrict, policyReplication, azWithFallback, azs))
          return new AZExpression(blockPolicies, ExpressionType.REP, minRep);
      } else if (azWithFallback.contains(PolicyType.ONE_AZ.toString())) {
        // ONE_AZ and ONE_RANDOM_AZ replace the whole policy list, so any other policy next to them
        // makes the expression throw.
        if (azWithFallback.equals(PolicyType.ONE_AZ.toString())
            && rawPolicies.length == 1) {
          blockPolicies = new ArrayList<>(1);
          blockPolicies.add(new OneAZPolicy(policyReplication, isStrict));
          return new AZExpression(blockPolicies, ExpressionType.REP, minRep);
        } else {
          throw new IllegalArgumentException(
              "Configured wrong " + PolicyType.ONE_AZ + " policy");
        }
      }else if(azWithFallback.contains(PolicyType.ONE_RANDOM_AZ.toString())){
        if(azWithFallback.equals(PolicyType.ONE_RANDOM_AZ.toString())
              && rawPolicies.length == 1){
          blockPolicies = new ArrayList<>(1);
          blockPolicies.add(new OneRandomAZPolicy(policyReplication,isStrict));
          return new AZExpression(blockPolicies,ExpressionType.REP,minRep);
        }else{
          throw new IllegalArgumentException(
              "Configured wrong " + PolicyType.ONE_RANDOM_AZ + " policy");
        }
      }else {
        parseNamedPolicy(blockPolicies, isStrict, policyReplication, azs);
      }
    }
    return new AZExpression(blockPolicies, ExpressionType.REP, minRep);
  }

  /**
   * Allows exactly one [*]: "AZ1[2][*][*]" throws, and "AZ1[2][*]" becomes "AZ1[2]".
   */
  private static String nonStrictExp(String policy, boolean isStrict) {
    if (!isStrict) {
      int strictOccurance = StringUtils.countMatches(policy, NON_STRICT_POLICY);
      if(strictOccurance>1){
        throw new IllegalArgumentException(
            "Replication count format is wrong. Please check the occurance of "
                + NON_STRICT_POLICY);
      }
      policy = StringUtils.substringBefore(policy, NON_STRICT_POLICY);
    }
    return policy;
  }

  /**
   * Same shape as the EC variant, but it carries the policy's count and strictness into each
   * LocalAZPolicy. "LOCAL_AZ||ONE_RANDOM_AZ[2]" as the only policy yields a LocalAZPolicy with
   * fallback ONE_RANDOM_AZ and count 2, and returns true. "LOCAL_AZ||ONE_AZ[2],AZ3[1]" has two
   * policies, so ONE_AZ is checked as an ordinary fallback and throws.
   */
  private static boolean getLocalAZRepExpression(String[] rawPolicies,
      List<DataCenterPolicy> blockPolicies, boolean isStrict, int policyReplication, String azWithFallback,
      String[] azs) {
    if (azs[0].equals(PolicyType.LOCAL_AZ.toString())) {
      List<String> fallback = new ArrayList<String>();
      if ((azWithFallback.contains(PolicyType.ONE_AZ.toString())||azWithFallback.contains(PolicyType.ONE_RANDOM_AZ.toString()))
          && rawPolicies.length == 1 && azs.length == 2) {
        if (azs[1].equals(PolicyType.ONE_AZ.toString())) {
          blockPolicies
              .add(new LocalAZPolicy(Arrays.asList(new String[] { azs[1] }), policyReplication,
                  isStrict));
          return true;
        } else if (azs[1].equals(PolicyType.ONE_RANDOM_AZ.toString())) {
          blockPolicies
              .add(new LocalAZPolicy(Arrays.asList(new String[] { azs[1] }), policyReplication,
                  isStrict));
          return true;
        } else {
          throw new IllegalArgumentException(
              "Configured wrong fallback for " + PolicyType.LOCAL_AZ
                  + " policy");
        }
      } else {
        for (int i = 1; i < azs.length; i++) {
          String az = azs[i];
          if (az.equals(PolicyType.LOCAL_AZ.toString()) || az
              .equals(PolicyType.ONE_AZ.toString())||az.equals(PolicyType.ONE_RANDOM_AZ.toString())) {
            throw new IllegalArgumentException(
                PolicyType.LOCAL_AZ + " and " + PolicyType.ONE_AZ + " and "+PolicyType.ONE_RANDOM_AZ+" shouldn't use for multiple fallback");
          }
          fallback.add(az.startsWith("#") ? az : "#" + az);
        }
        blockPolicies
            .add(new LocalAZPolicy(fallback, policyReplication, isStrict));
      }
    } else {
      throw new IllegalArgumentException(
          "Configured wrong " + PolicyType.LOCAL_AZ + " policy");
    }
    return false;
  }

  /**
   * Brackets left in any name mean a count was given to more than one part. For "AZ1[2]||AZ2[3]",
   * getPolicyReplication reads 2 from the first brackets, and the name "AZ1[2]" is then rejected
   * here.
   */
  private static void parseNamedPolicy(List<DataCenterPolicy> blockPolicies,
      boolean isStrict, int policyReplication, String[] azs) {
    List<String> fallback = new ArrayList<String>();
    String azName = azs[0];
    if (azName.contains("[") || azName.contains("]")) {
      throw new IllegalArgumentException(
          ExpressionType.REP + " Expression should have only one replication if fallback is present");
    }
    for (int i = 1; i < azs.length; i++) {
      String az = azs[i];
      if (az.equals(PolicyType.LOCAL_AZ.toString()) || az
          .equals(PolicyType.ONE_AZ.toString())||az.equals(PolicyType.ONE_RANDOM_AZ.toString())) {
        throw new IllegalArgumentException(
            PolicyType.LOCAL_AZ + " and " + PolicyType.ONE_AZ + " and "+PolicyType.ONE_RANDOM_AZ+" shouldn't use for fallback");
      } else if (az.contains("[") || az.contains("]")) {
        throw new IllegalArgumentException(
            ExpressionType.REP + " Expression should have only one replication if fallback is present");
      }
      fallback.add(az.startsWith("#") ? az : "#" + az);
    }
    blockPolicies
        .add(new DistributedAZPolicy(azName, fallback, policyReplication, isStrict));
  }

  /**
   * Reads the digits between the first "[" and the first "]", and only when the policy ends with
   * "]". "AZ1[3]" gives 3; "AZ1" and "AZ1[x]" throw; "AZ1[600]" throws when dfs.replication.max is
   * 512. Zero is accepted.
   */
  private static int getPolicyReplication(String policy, boolean isStrict) {
    boolean paranthesis = false;
    int policyRep;
    if (policy.endsWith("]") && policy.contains("[")) {
      String totalReplica =
          policy.substring(policy.indexOf("[") + 1, policy.indexOf("]"));
      try {
        paranthesis = true;
        policyRep = Integer.parseInt(totalReplica);
        if (policyRep > maxReplica || policyRep < 0) {
          throw new IllegalArgumentException("Requested Replication factor "
              + policyRep
              + " is either a negative number or exceeds maximum replication");
        }
        return policyRep;
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(
            "Minimum replication count format is wrong");
      }
    }
    if (isStrict && paranthesis) {
      return 1;
    }
    throw new IllegalArgumentException("Replication count format is wrong");
  }

  /**
   * Only "EC" exactly, "REP", or text containing "REP[" and ending in "]" is accepted, so "ec" and
   * "EC[2]" throw.
   */
  private static ExpressionType getExpressionType(String expressionType) {
    if (!expressionType.isEmpty()) {
      if (expressionType.equals("REP") || (
          expressionType.contains("REP[") && expressionType.endsWith("]"))) {
        return ExpressionType.REP;
      } else if (expressionType.equals("EC")) {
        return ExpressionType.EC;
      }
    }
    throw new IllegalArgumentException("Expression type is wrong");
  }

  /**
   * Any type other than plain "REP" has passed getExpressionType, so the digits between its
   * brackets are read and must lie between 0 and dfs.replication.max; "REP[2]" gives 2.
   */
  private static int getMinReplica(String expressionType) {
    String totalReplica;
    int minRep;
    minRep = minReplica;
    if (!expressionType.equals(ExpressionType.REP.toString())) {
      totalReplica = expressionType
          .substring(expressionType.indexOf("[") + 1, expressionType.indexOf("]"));
      try {
        minRep = Integer.parseInt(totalReplica);
        if (minRep > maxReplica || minRep < 0) {
          throw new IllegalArgumentException("Requested Replication factor "
              + minRep
              + " is either a negative number or exceeds maximum replication");
        }
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(
            "Minimum replication count format is wrong");
      }
    }
    return minRep;
  }

  /**
   * Takes the FSDirectory write lock for the change and turns a missing path into an IOException.
   * Callers that already hold the lock use unProtectedSetAZExpression directly.
   */
  public List<XAttr> setAZExpression(String dirPath, String expression)
      throws IOException {
    FSDirectory fsDirectory = fsnamesystem.getFSDirectory();
    fsDirectory.writeLock();
    try {
      List<XAttr> xAttr = unProtectedSetAZExpression(dirPath, expression, false);
      if (xAttr == null) {
        throw new IOException("Directory or File does not exists ");
      }
      return xAttr;
    } finally {
      fsDirectory.writeUnlock();
    }
  }

  /**
   * Runs without taking a lock, so the caller holds the FSDirectory write lock. The expression is
   * parsed before any lookup, so a bad expression throws without touching the namespace. A
   * non-empty expression may only go on a directory; an empty one removes the attribute. Returns
   * null when the path does not exist.
   */
  public List<XAttr> unProtectedSetAZExpression(String dirPath,
      String expression, boolean cacheExp) throws IOException {
    FSDirectory fsDirectory = fsnamesystem.getFSDirectory();

    if (!dirPath.startsWith(org.apache.hadoop.fs.Path.SEPARATOR)) {
      throw new IllegalArgumentException(
          "Configure absolute path for directory " + dirPath + " in " + "dc" + " expression");
    }

    // cacheExp decides whether the parsed result is cached; the file loader passes true and
    // setAZExpression passes false.
    if (StringUtils.isNotEmpty(expression)) {
      parseExpression(expression, cacheExp);
    }
    HdfsFileStatus fileInfo = fsnamesystem.getFileInfo(dirPath, false, false, false);
    if (fileInfo == null) {
      return null;
    }
    if (StringUtils.isNotEmpty(expression)) {
      if (fileInfo.isDir()) {
        return setXAttr(dirPath, expression);
      } else {
        throw new IOException(dirPath + " is not a directory");
      }
    } else {
      //Remove AZ Expression
      XAttr xAttr = XAttrHelper
          .buildXAttr(AZ_X_ATTRIBUTE, "".getBytes("UTF-8"));
      List<XAttr> xAttrs = Lists.newArrayListWithCapacity(1);
      xAttrs.add(xAttr);
      INodesInPath iip = fsDirectory.getINodesInPath(dirPath, FSDirectory.DirOp.WRITE);

      // A null result from the removal is reported as the directory having no expression.
      List<XAttr> removeXAttrs = FSDirXAttrOp
          .unprotectedRemoveXAttrs(fsDirectory, iip, xAttrs);
      if (removeXAttrs == null) {
        throw new IOException("Expression is not set for  " + dirPath);
      }
      return removeXAttrs;
    }
  }

  /**
   * With isRecursive, walks from the path's inode up through its parents and returns the first
   * expression found, so for /a/b/f with an expression only on /a, the value from /a is returned.
   * Without it, only the path itself is checked, and a file with no expression of its own throws.
   * Returns null when nothing is found, including for a missing path.
   */
  public String getAZExpression(String dirPath, boolean isRecursive)
      throws IOException {
    FSDirectory fsDirectory = fsnamesystem.getFSDirectory();
    INodesInPath iip = fsDirectory.getINodesInPath(dirPath, FSDirectory.DirOp.WRITE);
    XAttr xattrs;
    if (isRecursive) {
      for (INode lastINode = FSDirectory.resolveLastINode(iip); lastINode != null;
           lastINode = lastINode.getParent()) {
        xattrs = FSDirXAttrOp
            .unprotectedGetXAttrByPrefixedName(lastINode, iip.getPathSnapshotId(),
                AZ_X_ATTRIBUTE);
        if (xattrs != null && xattrs.getValue() != null) {
          return new String(xattrs.getValue(), "UTF-8");
        }
      }
    } else {
      INode lastINode = FSDirectory.resolveLastINode(iip);
      if (lastINode == null) {
        return null;
      }
      xattrs = FSDirXAttrOp
          .unprotectedGetXAttrByPrefixedName(lastINode, iip.getPathSnapshotId(),
              AZ_X_ATTRIBUTE);
      if (xattrs == null && lastINode.isFile()) {
        throw new IOException("Expression is not set for " + dirPath
            + " , Check AZ expression for Parent Directory");
      }
      if (xattrs != null && xattrs.getValue() != null) {
        return new String(xattrs.getValue(), "UTF-8");
      }
    }
    return null;
  }

  /**
   * Runs without taking a lock. A null expression is replaced by the one the file loader recorded
   * for the path; when neither exists nothing is written and null is returned. CREATE together
   * with REPLACE lets the attribute be added or overwritten.
   */
  public List<XAttr> setXAttr(String dirPath, String actualExpression)
      throws IOException {
    if (actualExpression == null) {
      actualExpression = this.dirExpressionMap.get(dirPath);
    }
    List<XAttr> xAttrs = null;
    if (actualExpression != null) {
      XAttr xAttr = XAttrHelper
          .buildXAttr(AZ_X_ATTRIBUTE, actualExpression.getBytes("UTF-8"));
      xAttrs = Lists.newArrayListWithCapacity(1);
      xAttrs.add(xAttr);
      FSDirectory fsDirectory = fsnamesystem.getFSDirectory();
      INodesInPath iip = fsDirectory.getINodesInPath(dirPath, FSDirectory.DirOp.WRITE);
      FSDirXAttrOp.unprotectedSetXAttrs(fsDirectory, iip, xAttrs,
          EnumSet.of(XAttrSetFlag.CREATE, XAttrSetFlag.REPLACE));
      LOG.info("Setting AZ expression " + actualExpression + " for directory "
          + dirPath);
    }
    return xAttrs;
  }

  /**
   * Writes only when the client host is a registered datanode and the file's expression mentions
   * LOCAL_AZ. The stored value is that datanode's AZ path, and it is written through the
   * unprotected setter without taking a lock.
   */
  public List<XAttr> setLocalAZForFile(String file, String clientMachine)
      throws IOException {
    if (clientMachine == null) {
      return null;
    }
    DatanodeDescriptor node =
        fsnamesystem.getBlockManager().getDatanodeManager()
            .getDatanodeByHost(clientMachine);
    if (node == null) {
      return null;
    }
    FSDirectory fsDirectory = fsnamesystem.getFSDirectory();
    INodesInPath iip = fsDirectory.getINodesInPath(file, FSDirectory.DirOp.WRITE);
    // The file attribute is looked up in the SYSTEM namespace under the part of
    // AZ_X_ATTRIBUTE after the first ".".
    XAttr expression = FSDirWriteFileOp
        .getFileXAttr(XAttr.NameSpace.SYSTEM,
            StringUtils.substringAfter(AZ_X_ATTRIBUTE, "."),
            true, iip.getLastINode().asFile());
    if (expression != null && new String(expression.getValue(), "UTF-8")
        .contains(PolicyType.LOCAL_AZ.toString())) {
      XAttr xAttr = XAttrHelper
          .buildXAttr(LOCAL_AZ_X_ATTRIBUTE,
              DFSNetworkTopologyWithAZ.getAZPath(node).getBytes("UTF-8"));
      List<XAttr> xAttrs = Lists.newArrayListWithCapacity(1);
      xAttrs.add(xAttr);
      FSDirXAttrOp.unprotectedSetXAttrs(fsDirectory, iip, xAttrs,
          EnumSet.of(XAttrSetFlag.CREATE, XAttrSetFlag.REPLACE));
      return xAttrs;
    }
    return null;
  }

  /**
   * Keys are full prefixed attribute names, so only an exact LOCAL_AZ_X_ATTRIBUTE key matches;
   * returns null when none is present.
   */
  public String getLocalAZ(Map<String, XAttr> xAttrs) {
    for (Map.Entry<String, XAttr> entry : xAttrs.entrySet()) {
      if (entry.getKey().equals(LOCAL_AZ_X_ATTRIBUTE)) {
        try {
          return new String(entry.getValue().getValue(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          LOG.error("Failed to decode XAttribute for the path " + entry.getKey());
        }
      }
    }
    return null;
  }

  /**
   * A path with no expression on itself or any ancestor keeps the client's value. An
   * ExecutionException from the cache is logged and also keeps it, while an IOException
   * propagates.
   */
  public short getReplicationfactor(String dirPath, short clientRep) throws IOException {
    String azExp = getAZExpression(dirPath, true);
    try {
      if (azExp == null) {
        return clientRep;
      }
      return getReplica(clientRep, azExp);
    } catch (ExecutionException e) {
      LOG.error("Error while getting replication from AZ expression");
    }
    return clientRep;
  }

  /**
   * Uses only the first expression. Any non-strict policy makes the client's value win; otherwise
   * the expression's total replication is returned, cast to short. For "REP:AZ1[2],AZ2[1][*]" the
   * second policy is non-strict, so a client asking for 3 gets 3.
   */
  private short getReplica(short clientRep, String azExp)
      throws ExecutionException, IOException {
    short azReplica = 1;
    List<AZExpression> azExpObj = getAZExpressionObject(azExp);
    AZExpression expression = azExpObj.get(0);
    azReplica = (short) expression.getTotalReplication();
    for (int i=0 ; i<expression.getPolicy().size(); i++) {
      DataCenterPolicy azPolicy =
          expression.getPolicy().get(i);
      if (!azPolicy.isStrict()) {
        return clientRep;
      }
    }
    return azReplica;
  }

  /**
   * Reflects only the last file load, including paths that did not exist; expressions set through
   * setAZExpression are not recorded here.
   */
  public String getExpressionForDir(String path) {
    return this.dirExpressionMap.get(path);
  }

  /**
   * Keywords matched inside policy text, by substring or exact comparison depending on the check.
   */
  public enum PolicyType {
    ONE_AZ,
    LOCAL_AZ,
    ONE_RANDOM_AZ
  }

  /**
   * Single background thread, held in a static field, that polls every
   * EXPRESSION_UPDATE_CHECK_INTERVAL ms for changes to the AZ file and to hdfs-site.xml.
   */
  static final class ExpressionRenewer extends Thread {
    private static ExpressionRenewer renewer = null;

    private AZExpressionManager manager;

    /**
     * Interrupts any running renewer, whose loop ends when the interrupt reaches Thread.sleep,
     * before starting a new one.
     */
    public static synchronized void startRenewer(
        AZExpressionManager expManager) {
      if (renewer != null) {
        renewer.interrupt();
      }
      renewer = new ExpressionRenewer("AZExpressionRenewer", expManager);
      renewer.start();
    }

    private ExpressionRenewer(String name, AZExpressionManager expManager) {
      super.setName(name);
      manager = expManager;
    }

    /**
     * Clears the static reference after interrupting, so a later startRenewer creates a fresh
     * thread.
     */
    public static synchronized void close() {
      if (renewer != null) {
        renewer.interrupt();
      }
      renewer = null;
    }

    /**
     * Only InterruptedException is caught here, so any other runtime exception that escapes
     * refresh, such as the absolute-path check in isFileModified, ends the thread.
     */
    @Override public void run() {
      try {
        refresh();
      } catch (InterruptedException e) {
        LOG.warn("AZ ExpressionRenewer interrupted");
      }
    }

    /**
     * Takes the namesystem write lock around the reload, and refreshExpression takes the
     * FSDirectory write lock inside it. Reload failures are logged and retried on later passes
     * because lastReload is not advanced. The threshold reload time is updated only after
     * loadAZThreshold succeeds.
     */
    private void refresh() throws InterruptedException {
      while (true) {
        if (isExpressionFileNewer()) {
          manager.getFsnamesystem().writeLock();
          try {
            manager.refreshExpression();
          } catch (Exception e) {
            LOG.warn(String.format(
                "Could not reload AZExpression file: '%s'", e.toString()), e);
          } finally{
         manager.getFsnamesystem().writeUnlock();
          }
        }
        //daemon process to load the AZ threshold from hdfs-site.xml
        if (isHdfsConfigFileNewer()) {
          try {
            AZHealthMonitor.getInstance().loadAZThreshold();
            manager.lastHdfsConfReload.set(System.currentTimeMillis());
          } catch (Exception e) {
            LOG.warn(String.format(
                    "Could not reload hdfs-site.xml : '%s'", e.toString()), e);
          }
        }
        Thread.sleep(EXPRESSION_UPDATE_CHECK_INTERVAL);
      }
    }

    /*
    * check if hdfs-site.xml is newer than last loading time
    */
    private boolean isHdfsConfigFileNewer() {
      // Looks for hdfs-site.xml directly inside the HADOOP_CONF_DIR directory. An unset variable,
      // an unlistable directory or a missing file all mean no reload.
      String confDirPath = System.getenv("HADOOP_CONF_DIR");
      if(null == confDirPath){
        LOG.debug("HADOOP_CONF_DIR property is not set, no need to refresh" +
                " the configuration.");
        return false;
      }
      File confDir = new File(confDirPath);
      File[] files = confDir.listFiles();
      String hdfsConfPath = "";
      boolean isFound = false;
      if (files != null) {
        for (File file : files) {
          if ("hdfs-site.xml".equals(file.getName())) {
            hdfsConfPath = file.getAbsolutePath();
            isFound = true;
            break;
          }
        }
      } else {
        LOG.error("Error listing files under the Directory Path"+
                confDirPath);
        return false;
      }
      if (!isFound) {
        LOG.debug("$HADOOP_CONF_DIR\\hdfs-site.xml not found, no need to refresh" +
                " the configuration.");
        return false;
      }
      return isFileModified(hdfsConfPath,
              manager.lastHdfsConfReload.get());
    }

    public boolean isExpressionFileNewer() {
      // An unset dfs.namenode.az.file makes isFileModified return false.
      String confDir = manager.conf.get("dfs.namenode.az.file");
      return isFileModified(confDir, manager.lastReload.get());
    }

    /*
    *Returns true if the file has been modified since lastReloadTime
     */
    private boolean isFileModified(String confDir, long lastReloadTime) {
      // A null path means no reload, and a relative path throws.
      if (confDir != null) {
        org.apache.hadoop.fs.Path confPath =
                new org.apache.hadoop.fs.Path(confDir);
        if (!confPath.isUriPathAbsolute()) {
          throw new RuntimeException("System property '"
                  + "dfs.namenode.az.file"
                  + "' must be an absolute path: " + confDir);
        }


        // True only when the file changed more than 900 ms after the last reload. With a reload at
        // 10,000 ms, a change at 10,950 gives 10,950 + 100 - 10,000 = 1,050 > 1,000, while a
        // change at 10,800 gives 900. A missing file reports 0 as its time and is never newer.
        File f = new File(confDir);
        LOG.trace("Checking file {}, modification time is {}, last reload time is {}",
                f.getPath(), f.lastModified(), manager.lastReload.get());

        // Allows a 100 ms gap in the modification time comparison
        if (f.lastModified() + 100 - lastReloadTime > EXPRESSION_UPDATE_CHECK_INTERVAL) {
          return true;
        } else{
          return false;
        }
      }
      return false;
    }
  }


  /**
   * Stops the renewer and drops the singleton, so the next getInstance(conf, fs) builds a new
   * manager.
   */
  public static void stop() {
    ExpressionRenewer.close();
    manager = null;
  }

  @VisibleForTesting
  public int getExpressionReloadInterval() {
    return EXPRESSION_UPDATE_CHECK_INTERVAL;
  }

  /**
   * Groups the chosen targets by AZ and orders the groups in the order graph.shortPath gives the
   * AZ names. Targets within one AZ keep their original order. For chosen nodes in az1, az2 and
   * az1 with a writer in az3, the list [az1, az2, az3] is passed; if it comes back [az3, az2,
   * az1], the pipeline becomes the az2 node followed by both az1 nodes.
   */
  public DatanodeStorageInfo[] shortPipeline(List<DatanodeStorageInfo> chosen,
                                             Node writer) throws IOException {
    // Compute the shortest path using graph
    List<String> azToShort = new ArrayList<>();
    for (DatanodeStorageInfo dn : chosen) {
      String az = DFSNetworkTopologyWithAZ.getAZPath(dn.getDatanodeDescriptor());
      if (!azToShort.contains(az)) {
        azToShort.add(az);
      }
    }
    // If the pipeline has only single AZ, then no need to shorten it
    if (azToShort.size() == 1) {
      return chosen.toArray(new DatanodeStorageInfo[0]);
    }
    // The writer's AZ is added to the list given to the graph; it adds no targets unless a chosen
    // node is in it.
    String writterAZ = DFSNetworkTopologyWithAZ.getAZPath(writer);
    if (!azToShort.contains(writterAZ)) {
      azToShort.add(writterAZ);
    }
    azToShort = graph.shortPath(azToShort);
    DatanodeStorageInfo[] shortPipeline = new DatanodeStorageInfo[chosen.size()];

    int i = 0;
    for (String az : azToShort) {
      for (DatanodeStorageInfo target : chosen) {
        String dnAZ = DFSNetworkTopologyWithAZ.getAZPath(target.getDatanodeDescriptor());
        if (dnAZ.equals(az)) {
          shortPipeline[i] = target;
          i++;
        }
      }
    }
    return shortPipeline;
  }

  /**
   * The DatanodeManager's resolved value wins, and dfs.namenode.az.count is the fallback; an empty
   * string is returned when neither is set. The text has the form "az=count;az=count", as
   * getAZlist parses it.
   */
  private String getAZNodeCount() {
    DatanodeManager dm = this.fsnamesystem.getBlockManager().getDatanodeManager();
    List<String> list = new ArrayList<String>(1);
    list.add("azNodeCount");
    String perAZDataNodeCount = dm.resolvePerAZDatanodeCount(list);
    if(StringUtils.isEmpty(perAZDataNodeCount)){
      perAZDataNodeCount = this.conf.get("dfs.namenode.az.count","");
    }
    return perAZDataNodeCount;
  }

  /**
   * Skipped in safe mode. The count is pushed to the health monitor only when the string differs
   * from the last one pushed, so repeated calls with an unchanged value do nothing.
   */
  public void updateAZDnCount(){
    if(this.fsnamesystem != null && !this.fsnamesystem.isInSafeMode()){
      String perAZDataNodeCount = getAZNodeCount();
      if(this.healthMonitor != null && !StringUtils.equals(perAZDatanodeCount, perAZDataNodeCount)){
        this.healthMonitor.parseAndSetPerAZDatanodeCount(perAZDataNodeCount);
        perAZDatanodeCount = perAZDataNodeCount;
      }
    }
  }

  public Map<String, Pair<AZHealthMonitor.AZHealthState, String>> getAZHealthState() {
    return this.topo.getAZHealthState();
  }

  /**
   * The topology is updated for the AZ even when the monitor reports no change. Only a real change
   * is saved, and only when persist is true.
   */
  public void setAZHealthState(String azName, AZHealthMonitor.AZHealthState state, boolean persist) throws IOException {
    boolean isStateChanged = this.healthMonitor.setAZHealthState(azName, state);
    this.topo.updateState(azName);
    if(persist){
      if(isStateChanged){
        persistHealthState(azName, state);
      }else{
        LOG.info("Persist AZ Health state ignored as there is no change in the health state");
      }
    }
  }

  /**
   * Rewrites the whole root attribute. Entries for other AZs keep their order, and the entry for
   * this AZ is dropped and re-added at the end with the current user. For "AZ1=u1,S1;AZ2=u2,S2;"
   * with AZ1 set to S3 by u3, the new value is "AZ2=u2,S2;AZ1=u3,S3;".
   */
  private void persistHealthState(String azName, AZHealthMonitor.AZHealthState state) throws IOException {
    StringBuffer sb = new StringBuffer();
    String userName = UserGroupInformation.getCurrentUser().getShortUserName();
    String persistedHealthState = getPersistHealthState();
    if(!StringUtils.isEmpty(persistedHealthState)) {
      String[] azPerHealthStates = persistedHealthState.split(";");
      for (String azPerHealthState : azPerHealthStates) {
        String[] azNameAndAZState = azPerHealthState.split("=");
        if(! azNameAndAZState[0].equals(azName)){
          sb.append(azPerHealthState).append(';');
        }
      }
    }
    // UNKNOWN is not written, so setting it simply removes the AZ's entry.
    if(!AZHealthMonitor.AZHealthState.UNKNOWN.equals(state)) {
      sb.append(azName).append('=').append(userName).append(',').append(state).append(';');
    }
    String newStateToPersist = sb.toString();
    XAttr xAttr = XAttrHelper.buildXAttr(AZ_X_ATTRIBUTE_HEALTH_STATE,
       newStateToPersist.getBytes("UTF-8"));
    List<XAttr> xAttrs = Lists.newArrayListWithCapacity(1);
    xAttrs.add(xAttr);
    // Written on "/" through FSNamesystem, where loadOnStartUp reads it back through
    // getPersistHealthState.
    fsnamesystem.setXAttrs("/",xAttrs,true,"setAzHealthState", newStateToPersist);
    LOG.info("Persist AZ health state SUCCESS. New persisted state is ("+newStateToPersist+')');
  }

  public DFSNetworkTopologyWithAZ getTopo() {
    return this.topo;
  }

  /**
   * Reads the raw state string from the root inode; an empty string means nothing has been saved.
   */
  public String getPersistHealthState() throws IOException {
    FSDirectory fsDirectory = fsnamesystem.getFSDirectory();
    INode root = fsDirectory.getRoot();
    XAttrFeature xAttrFeature = root.getXAttrFeature();
    if (null == xAttrFeature) {
      return "";
    }
    XAttr existingXAttr = xAttrFeature.getXAttr(AZ_X_ATTRIBUTE_HEALTH_STATE);
    if (null != existingXAttr && null != existingXAttr.getValue()) {
      return new String(existingXAttr.getValue(), "UTF-8");
    }
    return "";
  }

  public DatanodeManager getDataNodeManager(){
    return this.fsnamesystem.getBlockManager().getDatanodeManager();
  }

  public FSNamesystem getFsnamesystem() {
    return fsnamesystem;
  }

  public Map<String, Map<String, String>> getAzStats() {
    return this.topo.getAzStats();
  }

  public Map<String, Map<String, Set<String>>> getAZHealthStateInfo() {
    return this.topo.getAZHealthStateInfo();
  }

  /**
   * Resolved through the DatanodeManager under the azToNodeMapping key; returns an empty string
   * when nothing is resolved.
   */
  private String getAZToDnNodeMapping() {
    LOG.info("Loading  " + AZ_TO_NODE_MAPPING);
    DatanodeManager dm = this.fsnamesystem.getBlockManager().getDatanodeManager();
    List<String> list = new ArrayList<String>(1);
    list.add(AZ_TO_NODE_MAPPING);
    String azToDnMapping = dm.resolveAZperNodeMapping(list);
    if (!StringUtils.isEmpty(azToDnMapping)) {
      return azToDnMapping;
    }
    return "";
  }

  /**
   * Parses "az=node,node;az=node,node" after dropping whitespace, mapping each AZ to the set of
   * names after "=", so "AZ1=dn1,dn2" maps AZ1 to {dn1, dn2}. Entries without exactly one "=" are
   * logged and skipped, and a repeated AZ name keeps its last entry.
   */
  private void parseNodesPerAZ() {
    String azToDnMapping = getAZToDnNodeMapping();
    if(org.apache.commons.lang.StringUtils.isNotEmpty(azToDnMapping)) {
      // remove all whitespace
      azToDnMapping = azToDnMapping.replaceAll("\\s", "");
      String[] azWithDNs = azToDnMapping.split(";");
      for (String azToDN : azWithDNs) {
        if (!StringUtils.isBlank(azToDN)) {
          String[] azAndDN = azToDN.split("=");
          // A malformed entry is logged and skipped.
          if (azAndDN.length != 2) {
            LOG.error("Configured " + AZ_TO_NODE_MAPPING + " format was wrong ");
            continue;
          }
          String azName = azAndDN[0];
          String allDNsOfAZ = azAndDN[1];
          String[] dnArray = allDNsOfAZ.split(",");
          if (dnArray.length != 2) {
            LOG.error("Configured " + AZ_TO_NODE_MAPPING + " format was wrong ");
          }
          Set<String> dns = new HashSet<>(Arrays.asList(dnArray));
          this.nodesPerAZ.put(azName, dns);
        }
      }
    }
  }

  public Map<String, Set<String>> getNodesPerAZ() {
    return this.nodesPerAZ;
  }

  /**
   * Returns AZ names in the order they appear in the count string, so "AZ1=10;AZ2=12" gives [AZ1,
   * AZ2].
   */
  public List<String> getAZlist() {
    List<String> azs = new ArrayList<String>();
    String azNodeCount = getAZNodeCount();
    azNodeCount = azNodeCount.replaceAll("\\s", "");
    String[] azCounters = azNodeCount.split(";");
    for (String eachDNCount : azCounters) {
      if (!StringUtils.isBlank(eachDNCount)) {
        String[] azDnCount = eachDNCount.split("=");
        if (azDnCount.length != 2) {
          String logMsg =
              "Invalid per AZ datanode count " + eachDNCount + ". Please check the configuration, configured value = "
                  + this.perAZDatanodeCount;
          LOG.error(logMsg);
        }
        azs.add(azDnCount[0]);
      }
    }
    return azs;
  }
}

/*
 * Balances HDFS data between node groups, meaning datanodes that share a network location, per
 * movable storage type. Cli checks the arguments and the block placement policy, then run makes a
 * new instance per NameNode connector on each pass and calls runOneIteration until every connector
 * reports success. An iteration takes the datanode reports from the dispatcher, works out group
 * and cluster utilization, pairs over-used source groups with under-used target groups as
 * DataMovement entries, and hands the instance to the dispatcher. scheduleMovement and
 * scheduleSourceBlocks then turn those pairings into block moves. Moves are all-or-nothing per
 * block across the replicas in the source group. Concurrent scheduling threads share
 * blockScheduled, guarded by its own monitor, and movedBlock, which carries block ids between
 * iterations.
 */
package org.apache.hadoop.hdfs.server.balancer;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.protocol.BlockType;
import org.apache.hadoop.hdfs.server.balancer.Dispatcher.DDatanode;
import org.apache.hadoop.hdfs.server.balancer.Dispatcher.PendingMove;
import org.apache.hadoop.hdfs.server.balancer.Dispatcher.Source;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicies;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNonAffinityNodeGroup;
import org.apache.hadoop.hdfs.server.namenode.UnsupportedActionException;
import org.apache.hadoop.hdfs.server.protocol.BlocksWithLocations;
import org.apache.hadoop.hdfs.server.protocol.BlocksWithLocations.BlockWithLocations;
import org.apache.hadoop.hdfs.server.protocol.DatanodeStorageReport;
import org.apache.hadoop.hdfs.server.protocol.StorageReport;
import org.apache.hadoop.hdfs.util.EnumCounters;
import org.apache.hadoop.hdfs.util.EnumDoubles;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Time;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Balance the blocks around the clusters in NODEGROUP level.
 */
@InterfaceAudience.Private
public class AntiAffinityGrpBalancer {
  static final Log LOG = LogFactory.getLog(AntiAffinityGrpBalancer.class);

  /**
   * Printed by DFSUtil.parseHelpArgument in main when help is asked for.
   */
  private static final String USAGE = "Usage: hdfs groupbalancer"
      + " [-idleiterations <value>]" + " [-threshold <value>]"
      + " [-printGroupMetrics]";
  /**
   * Static settings written by Cli argument parsing and read by every instance. idleIteration is
   * handed to NameNodeConnector creation in run.
   */
  private static int idleIteration = 20;
  /**
   * Percentage points a group's utilization must exceed the cluster average by before the group
   * becomes a source. Range 1 to 100, enforced by balancerArgument. Targets do not use it.
   */
  private static int threshold = 10;
  /**
   * When set, runOneIteration returns SUCCESS after printing the statistics and schedules no
   * moves.
   */
  private static boolean printGroupMetrics = false;
  private final Dispatcher dispatcher;
  private final NameNodeConnector nnc;
  /**
   * Cap passed to Balancer.computeMaxSize2Move. It is also the move limit given to sources in a
   * source group whose own utilization is not above the cluster average.
   */
  private long maxSizeToMove;
  /**
   * Block size from configuration. It is the smallest amount that makes a group a source or
   * target, and the smallest free space a storage must have to count as remaining.
   */
  private long defaultBlockSize;
  /**
   * Keyed by network location, so each distinct location string becomes one node group.
   */
  private Map<String, NodeGroupStatus> nodeGroupMap = new HashMap<>();
  // Cluster level average utilization per storage type
  private final EnumDoubles<StorageType> avgUtilizations = new EnumDoubles<>(
      StorageType.class);
  /**
   * Per storage type, the groups chosen as sources by calculate. findPerStorage and
   * checkSourceAndTargetGroups read these lists.
   */
  private final Map<StorageType, List<NodeGroupStatus>> sourceNodeGroup = new HashMap<>();
  /**
   * Per storage type, the groups that can take data. A group can appear here only if its
   * utilization is at or below the cluster average.
   */
  private final Map<StorageType, List<NodeGroupStatus>> targetNodeGroup = new HashMap<>();

  /**
   * Per storage type, sources keyed by getKey(datanode uuid, type). scheduleBlock uses this map to
   * find the Source for each selected replica.
   */
  private final Map<StorageType, Map<String, Dispatcher.Source>> sourceDNs = new HashMap<>();
  /**
   * Per storage type, target storage groups keyed the same way as sourceDNs.
   */
  private final Map<StorageType, Map<String, Dispatcher.DDatanode.StorageGroup>> targetDNs = new HashMap<>();
  // Movement schedule data structure
  private Map<StorageType, List<DataMovement>> sourceAndTargetMap = new HashMap<StorageType, List<DataMovement>>();
  /**
   * Block id mapped to the targets chosen for it. A null value means a scheduling thread has
   * claimed the block but has no complete set of targets yet. Every access synchronizes on this
   * map because several dispatch threads write it.
   */
  private Map<Long, List<Dispatcher.DDatanode.StorageGroup>> blockScheduled = new HashMap<>();
  /**
   * Block ids from earlier iterations that must not be scheduled again. run passes the same list
   * object to each new instance for a connector, so the ids build up across iterations.
   */
  private List<Long> movedBlock = new ArrayList<>();
  /**
   * Upper bound on bytes asked for in one getBlocks call.
   */
  private final long getBlocksSize;
  /**
   * Also used as the size below which a fetched block is claimed but not moved.
   */
  private final long getBlocksMinBlockSize;
  /**
   * Bytes of scheduled moves, counting each replica moved. execute adds to it under
   * synchronized(this).
   */
  private volatile long bytesBeingMoved = 0L;
  /**
   * Sum of bytes all sources plan to move. printStatics only uses it to decide whether to print
   * the consume column.
   */
  private long totalConsume = 0L;
  /**
   * Set by runOneIteration from dispatcher.init before init reads it. selectDNofSourceNodeGroup
   * also scans it.
   */
  private List<DatanodeStorageReport> reports = null;

  /**
   * Command-line entry, run through ToolRunner from main.
   */
  static class Cli extends Configured implements Tool {
    /**
     * Parse arguments and then run the balancer.
     *
     * @param args
     *          command-line arguments
     * @throws Exception
     *           on error.
     */
    @Override
    public int run(String[] args) throws Exception {
      // Monotonic start time for the elapsed time printed in finally.
      final long startTime = Time.monotonicNow();
      final Configuration conf = getConf();
      try {
        // Arguments are parsed before anything else because they set the static fields used later.
        // The policy check runs before any NameNode connection is made.
        parseArgs(args);
        checkReplicationPolicyCompatibility(conf);
        final Collection<URI> namenodes = DFSUtil.getInternalNsRpcUris(conf);
        return AntiAffinityGrpBalancer.run(namenodes, conf);
      } catch (IOException e) {
        // IllegalArgumentException from parsing is not caught here. It reaches main's Throwable
        // handler, which exits with -1.
        System.out.println(e + ".  Exiting ...");
        return ExitStatus.IO_EXCEPTION.getExitCode();
      } catch (InterruptedException e) {
        System.out.println(e + ".  Exiting ...");
        return ExitStatus.INTERRUPTED.getExitCode();
      } finally {
        // Runs on every exit path, so a timestamp and the elapsed time are printed even after a
        // failure.
        System.out.format("%-24s ",
            DateFormat.getDateTimeInstance().format(new Date()));
        System.out.println("Balancing took "
            + Balancer.time2Str(Time.monotonicNow() - startTime));
      }
    }

    /**
     * A null argument array is treated like an empty one: every setting keeps its default.
     */
    private void parseArgs(String[] args) {
      if (args == null) {
        return;
      } else {
        balancerArgument(args);
      }
    }

    /**
     * Flags match without regard to case. -threshold and -idleiterations take the following
     * argument as their value, for example ["-threshold", "5"] sets threshold to 5. Any unknown
     * flag throws IllegalArgumentException listing all the arguments.
     */
    private void balancerArgument(String[] args) {
      for (int i = 0; i < args.length; i++) {
        if ("-threshold".equalsIgnoreCase(args[i])) {
          // Moves to the value slot. The precondition rejects a flag given as the last argument.
          i++;
          Preconditions
              .checkArgument(
                  i < args.length,
                  "Threshold value is missing: args = "
                      + Arrays.toString(args));
          try {
            // A non-numeric value throws NumberFormatException, a subclass of
            // IllegalArgumentException, so it is reported by the same catch as an out-of-range
            // value.
            threshold = Integer.parseInt(args[i]);
            // Both 1 and 100 are accepted. Any value outside them is rethrown after printing the
            // expected range.
            if (threshold < 1 || threshold > 100) {
              throw new IllegalArgumentException(
                  "Number out of range: threshold = " + threshold);
            }
            LOG.info("Using a threshold of " + threshold);
          } catch (IllegalArgumentException e) {
            System.err
                .println("Expecting a number in the range of [1.0, 100.0]: "
                    + args[i]);
            throw e;
          }
        } else if ("-idleiterations".equalsIgnoreCase(args[i])) {
          i++;
          Preconditions
              .checkArgument(
                  i < args.length,
                  "idleiterations value is missing: args = "
                      + Arrays.toString(args));
          // No range check here. A non-numeric value throws NumberFormatException out of parsing.
          idleIteration = Integer.parseInt(args[i]);
          LOG.info("Using a idleiterations of " + idleIteration);

        } else if ("-printGroupMetrics".equalsIgnoreCase(args[i])) {
          printGroupMetrics = true;
          LOG.info("Printing groups metrics");
        } else {
          throw new IllegalArgumentException("args = " + Arrays.toString(args));
        }
      }

    }

    /**
     * Builds the configured placement policies and accepts only a contiguous-block policy that is
     * a BlockPlacementPolicyWithNonAffinityNodeGroup or one of its subclasses. Any other policy
     * stops the run with UnsupportedActionException.
     */
    private void checkReplicationPolicyCompatibility(Configuration conf)
        throws UnsupportedActionException {
      @SuppressWarnings("deprecation")
      BlockPlacementPolicies placementPolicies = new BlockPlacementPolicies(
          conf, null, null, null);
      if (!(placementPolicies.getPolicy(BlockType.CONTIGUOUS) instanceof BlockPlacementPolicyWithNonAffinityNodeGroup)) {
        throw new UnsupportedActionException(
            "Balancer without BlockPlacementPolicyWithNonAffinityNodeGroup");
      }
    }
  }

  /**
   * Reads the balancer settings with their defaults, for example 2 GiB per getBlocks call, 10 MiB
   * minimum block size, 10 GiB maximum to move per datanode and a 128 MiB block size. It builds
   * the Dispatcher with two empty string sets.
   */
  public AntiAffinityGrpBalancer(NameNodeConnector nnc, Configuration conf) {
    final long movedWinWidth = Balancer.getLong(conf,
        "dfs.balancer.movedWinWidth", 5400 * 1000L);
    final int moverThreads = Balancer.getInt(conf, "dfs.balancer.moverThreads",
        1000);
    final int dispatcherThreads = Balancer.getInt(conf,
        "dfs.balancer.dispatcherThreads", 200);
    final int maxConcurrentMovesPerNode = Balancer.getInt(conf,
        "dfs.datanode.balance.max.concurrent.moves", 50);
    getBlocksSize = Balancer.getLongBytes(conf, "dfs.balancer.getBlocks.size",
        2L * 1024 * 1024 * 1024);
    getBlocksMinBlockSize = Balancer.getLongBytes(conf,
        "dfs.balancer.getBlocks.min-block-size", 10L * 1024 * 1024);
    final int blockMoveTimeout = conf.getInt(
        "dfs.balancer.block-move.timeout", 0);
    final int maxNoMoveInterval = conf.getInt(
        "dfs.balancer.max-no-move-interval", 60 * 1000);
    final long maxIterationTime = conf.getLong(
        "dfs.balancer.max-iteration-time", 20 * 60 * 1000L);
    this.nnc = nnc;
    this.dispatcher = new Dispatcher(nnc, Collections.<String> emptySet(),
        Collections.<String> emptySet(), movedWinWidth, moverThreads,
        dispatcherThreads, maxConcurrentMovesPerNode, getBlocksSize,
        getBlocksMinBlockSize, blockMoveTimeout, maxNoMoveInterval,
        maxIterationTime, conf);
    this.maxSizeToMove = Balancer.getLongBytes(conf,
        "dfs.balancer.max-size-to-move", 10L * 1024 * 1024 * 1024);
    this.defaultBlockSize = Balancer.getLongBytes(conf, "dfs.blocksize",
        128L * 1024 * 1024);
  }

  /**
   * A help argument prints USAGE and exits with 0. Any Throwable from the tool is logged and ends
   * the process with -1.
   */
  public static void main(String[] args) {
    if (DFSUtil.parseHelpArgument(args, USAGE, System.out, true)) {
      System.exit(0);
    }

    try {
      System.exit(ToolRunner.run(new HdfsConfiguration(), new Cli(), args));
    } catch (Throwable e) {
      LOG.error("Exiting the nodegroup balancer due an exception", e);
      System.exit(-1);
    }
  }

  /**
   * Repeats passes over all connectors until a pass ends with every connector reporting SUCCESS.
   * Any status other than SUCCESS or IN_PROGRESS returns its exit code at once.
   */
  public static int run(Collection<URI> namenodes, final Configuration conf)
      throws IOException, InterruptedException {
    // Pause between passes in milliseconds: heartbeat seconds times 2000 plus redundancy-interval
    // seconds times 1000. With both defaults of 3 that is 6000 + 3000 = 9000 ms.
    final long sleeptime = conf.getLong("dfs.heartbeat.interval", 3) * 2000L
        + conf.getLong("dfs.namenode.redundancy.interval.seconds", 3) * 1000L;
    LOG.info("namenodes  = " + namenodes);

    Balancer.checkKeytabAndInit(conf);
    // Starts as an empty list so the finally loop has something to iterate if connector creation
    // throws.
    List<NameNodeConnector> connectors = Collections.emptyList();
    try {
      connectors = NameNodeConnector.newNameNodeConnectors(namenodes,
          Balancer.class.getSimpleName(), Balancer.BALANCER_ID_PATH, conf,
          idleIteration);
      if (connectors.isEmpty()) {
        throw new IOException("Cannot create any NameNode Connectors.");
      }
      boolean done = false;
      final Map<NameNodeConnector, List<Long>> movedBlocks = new HashMap<>();
      for (int iteration = 0; !done; iteration++) {
        // Stays true only if no connector answers IN_PROGRESS in this pass.
        done = true;
        // The order of connectors is randomized on each pass.
        Collections.shuffle(connectors);
        for (NameNodeConnector nnc : connectors) {
          // A new instance per connector per pass, so the per-iteration maps always start empty.
          final AntiAffinityGrpBalancer b = new AntiAffinityGrpBalancer(nnc,
              conf);
          // On the first pass the new instance's list is stored for this connector. On later
          // passes that same list replaces the new one, so blocks already moved stay excluded.
          if (movedBlocks.containsKey(nnc)) {
            b.movedBlock = movedBlocks.get(nnc);
          } else {
            movedBlocks.put(nnc, b.movedBlock);
          }
          final Balancer.Result r = b.runOneIteration();
          r.print(iteration, nnc, System.out);
          // Called after printing so the ids scheduled in this iteration land in the shared
          // movedBlock list.
          b.resetData(conf);
          if (r.exitStatus == ExitStatus.IN_PROGRESS) {
            done = false;
          } else if (r.exitStatus != ExitStatus.SUCCESS) {
            return r.exitStatus.getExitCode();
          }
        }
        if (!done) {
          // Sleeps only when another pass will follow.
          Thread.sleep(sleeptime);
        }
      }
    } finally {
      for (NameNodeConnector nnc : connectors) {
        // Every connector is closed whether the loop returned, finished or threw.
        IOUtils.cleanup(LOG, nnc);
      }
    }
    return ExitStatus.SUCCESS.getExitCode();
  }

  /**
   * Empties the per-iteration maps and counters. Every key still in blockScheduled goes into
   * movedBlock, including claimed entries whose target list is null, so later iterations skip
   * those blocks.
   */
  private void resetData(Configuration conf) {
    avgUtilizations.reset();
    nodeGroupMap.clear();
    sourceNodeGroup.clear();
    targetNodeGroup.clear();
    sourceAndTargetMap.clear();
    sourceDNs.clear();
    targetDNs.clear();
    synchronized (blockScheduled) {
      for (Entry<Long, List<Dispatcher.DDatanode.StorageGroup>> entry : blockScheduled
          .entrySet()) {
        movedBlock.add(entry.getKey());
      }
      blockScheduled.clear();
    }
  }

  /**
   * A single balancing step. It refuses while an upgrade is not finalized, gets the reports, works
   * out how many bytes must move, and returns SUCCESS when nothing needs to move or only metrics
   * were asked for. Otherwise it lets the dispatcher run and returns IN_PROGRESS or
   * NO_MOVE_PROGRESS. The dispatcher is shut down on every path.
   */
  private Balancer.Result runOneIteration() throws IOException {
    try {
      final boolean upgrading = nnc.isUpgrading();
      if (upgrading) {
        System.err
            .println("AntiAffinity group balancer exiting as upgrade is not finalized, "
                + "please finalize the HDFS upgrade before running the balancer.");
        LOG.error("Balancer exiting as upgrade is not finalized, "
            + "please finalize the HDFS upgrade before running the balancer.");
        // -1 in both byte fields marks the amounts as not computed.
        return new Balancer.Result(ExitStatus.UNFINALIZED_UPGRADE, -1, -1,
            dispatcher.getBytesMoved());
      }

      // The reports must be stored before init, because init and the later replica scan read this
      // field.
      this.reports = dispatcher.init();
      final long bytesLeftToMove = init();
      if (bytesLeftToMove == 0) {
        System.out.println("The cluster is balanced. Exiting...");
        return new Balancer.Result(ExitStatus.SUCCESS, bytesLeftToMove, 0,
            dispatcher.getBytesMoved());
      } else {
        LOG.info("Need to move " + StringUtils.byteDesc(bytesLeftToMove)
            + " to make the cluster balanced.");
      }
      if (printGroupMetrics) {
        LOG.info("User just want to print the usage, not moving any data");
        return new Balancer.Result(ExitStatus.SUCCESS, bytesLeftToMove, 0,
            dispatcher.getBytesMoved());
      }
      // Let the dispatcher run the scheduled moves and report whether to go on
      if (!dispatcher.dispatchAndCheckContinue(this)) {
        return newResult(ExitStatus.NO_MOVE_PROGRESS, bytesLeftToMove,
            bytesBeingMoved);
      }
      return newResult(ExitStatus.IN_PROGRESS, bytesLeftToMove, bytesBeingMoved);
    } catch (IllegalArgumentException e) {
      System.out.println(e + ".  Exiting ...");
      return newResult(ExitStatus.ILLEGAL_ARGUMENTS);
    } catch (IOException e) {
      System.out.println(e + ".  Exiting ...");
      return newResult(ExitStatus.IO_EXCEPTION);
    } catch (InterruptedException e) {
      System.out.println(e + ".  Exiting ...");
      return newResult(ExitStatus.INTERRUPTED);
    } finally {
      dispatcher.shutdownNow();
    }
  }

  /**
   * Wraps the given status and byte counts together with the dispatcher's running total of bytes
   * moved.
   */
  Balancer.Result newResult(ExitStatus exitStatus, long bytesLeftToMove,
      long bytesBeingMoved) {
    return new Balancer.Result(exitStatus, bytesLeftToMove, bytesBeingMoved,
        dispatcher.getBytesMoved());
  }

  /**
   * For failure paths, where the remaining and in-flight byte counts are unknown and reported as
   * -1.
   */
  Balancer.Result newResult(ExitStatus exitStatus) {
    return new Balancer.Result(exitStatus, -1, -1, dispatcher.getBytesMoved());
  }

  /**
   * calculateGroupStatics must run first. It fills the group lists and the datanode maps that
   * checkSourceAndTargetGroups then pairs into movements, and it returns the total planned bytes.
   */
  private long init() {
    calculateGroupStatics(reports);
    return checkSourceAndTargetGroups();
  }

  /**
   * Schedule all the blocks movement for balancing the group.
   */
  public void scheduleMovement() throws InterruptedException {
    // One future slot per over-utilized source datanode of each movement, across all storage types.
    final Future<?>[] futures = new Future[countSourceDispatches()];
    // Types without a movement list are skipped. All types share the one futures array.
    for (StorageType t : StorageType.getMovableTypes()) {
      final List<DataMovement> list = sourceAndTargetMap.get(t);
      if (list == null)
        continue;
      schedule(futures, t, list);
    }
    // Waits for each dispatch task in turn. A task that failed is only logged. An interrupt while
    // waiting propagates to the caller.
    for (Future<?> future : futures) {
      try {
        if (future != null) {
          future.get();
        }
      } catch (ExecutionException e) {
        LOG.warn("Dispatcher thread failed", e.getCause());
      }
    }

    // wait for all block moving to be done
    List<Dispatcher.DDatanode.StorageGroup> targets = new ArrayList<>();
    // Collects the chosen targets of every fully scheduled block under the lock. Claimed blocks
    // with a null value add nothing.
    synchronized (blockScheduled) {
      for (Entry<Long, List<Dispatcher.DDatanode.StorageGroup>> entry : blockScheduled
          .entrySet()) {
        if (entry.getValue() != null) {
          targets.addAll(entry.getValue());
        }
      }
    }
    // Blocks until the moves to all collected targets have finished.
    Dispatcher.waitForMoveCompletion(targets);
  }

  /**
   * For each movement, the source group's over-utilized datanodes are sorted by how much they can
   * move and each gets one dispatch task. For example, movements with 3 and then 2 such datanodes
   * fill slots 0-2 and then 3-4.
   */
  private void schedule(Future<?>[] futures, StorageType t,
      List<DataMovement> list) {
    for (DataMovement dm : list) {
      final NodeGroupStatus source = dm.getSource();
      Collection<Source> overUtilized = source.getOverUtilized(t);
      sortSourceDNs(overUtilized);
      // Skips to the first empty slot, because slots filled by earlier movements or storage types
      // must not be overwritten.
      int i = 0;
      while (i < futures.length && futures[i] != null) {
        i++;
      }
      for (Source dn : overUtilized) {
        futures[i++] = dispatcher.dispatchSourceblocks(dm, dn, t, this);
      }
    }
  }

  /**
   * Sizes the futures array as one slot per over-utilized datanode in every movement's source
   * group. A group with no over-utilized collection adds nothing.
   */
  private int countSourceDispatches() {
    int count = 0;
    for (List<DataMovement> list : sourceAndTargetMap.values()) {
      for (DataMovement dm : list) {
        Collection<Source> overUtilized = dm.getSource().getOverUtilized(dm.getType());
        if (overUtilized != null) {
          count += overUtilized.size();
        }
      }
    }
    return count;
  }

  /**
   * Runs for one source datanode in one movement. It fetches block lists from the NameNode, claims
   * each block, picks the replicas in the source group, finds a target for each in the target
   * group and schedules them together. The byte budget is twice what the source can still move.
   * For example, 1 GiB available gives a 2 GiB budget, and each call asks for min(getBlocksSize, 2
   * GiB).
   */
  public void scheduleSourceBlocks(DataMovement dm, Source sourceDn,
      StorageType t) {
    try {
      long byteCanSendToTarget = sourceDn.availableSizeToMove();
      long blocksToReceive = byteCanSendToTarget * 2;
      /*
       * Loop until enough blocks are fetched or the source has nothing left
       * to move.
       */
      long size = Math.min(getBlocksSize, blocksToReceive);
      // Also stops once the source's own remaining allowance reaches zero, even if budget is left.
      while (blocksToReceive > 0 && sourceDn.availableSizeToMove() > 0) {
        final BlocksWithLocations newBlocks = nnc.getBlocks(
            sourceDn.getDatanodeInfo(), size, getBlocksMinBlockSize);
        long numBlocks = newBlocks.getBlocks().length;
        // An empty answer from the NameNode ends the work for this source.
        if (numBlocks == 0) {
          return;
        }
        traceGetBlocks(sourceDn, size, newBlocks);
        for (BlockWithLocations blk : newBlocks.getBlocks()) {
          // The allowance can reach zero mid-batch as moves are scheduled, so the rest of the
          // batch is dropped.
          if (sourceDn.availableSizeToMove() <= 0) {
            break;
          }
          // The budget is reduced for every fetched block, including blocks skipped below.
          blocksToReceive -= blk.getBlock().getNumBytes();
          // The claim check and the null placeholder happen under one lock, so two threads cannot
          // both take a block. Blocks from earlier iterations are skipped as well.
          synchronized (blockScheduled) {
            if (movedBlock.contains(blk.getBlock().getBlockId())
                || blockScheduled.containsKey(blk.getBlock().getBlockId())) {
              continue;
            }
            blockScheduled.put(blk.getBlock().getBlockId(), null);
          }
          // A small block stays claimed with a null value, so resetData adds it to movedBlock and
          // it is not fetched for moving again.
          if (blk.getBlock().getNumBytes() < getBlocksMinBlockSize) {
            continue;
          }
          // The uuid and storage type arrays are parallel: index i describes the same replica in
          // both.
          String[] datanodeUuids = blk.getDatanodeUuids();
          StorageType[] storageTypes = blk.getStorageTypes();
          List<String> sourceDnList = new ArrayList<>(storageTypes.length);
          List<StorageType> sourceStorageType = new ArrayList<>(
              storageTypes.length);
          int k = 0;
          /*
           * Select the replicas of this block that lie in the source node group
           */
          k = selectDNofSourceNodeGroup(dm, datanodeUuids, storageTypes,
              sourceDnList, sourceStorageType, k);

          /*
           * Give up if any selected replica is on a non-movable storage type
           */
          if (shouldReturn(sourceStorageType)) {
            // One selected replica on a non-movable storage type ends the whole call for this
            // source, not just this block.
            return;
          }
          // Will hold one target per selected replica, in the same order as the selected replicas.
          List<Dispatcher.DDatanode.StorageGroup> storageGroupTargetDNs = new ArrayList<>(
              sourceStorageType.size());
          /*
           * Look for targets only when the current source DN holds one of the
           * selected replicas
           */
          if (matchCurrentDNAndStorage(sourceDn, sourceDnList,
              sourceStorageType)) {
            // Targets come only from the movement's target group.
            final NodeGroupStatus nodeGroup = dm.getTarget();
            findTarget(blk, datanodeUuids, sourceStorageType,
                storageGroupTargetDNs, nodeGroup);
          }
          // Schedules the block if a full set of targets was found, otherwise releases the claim.
          // numBlocks drops for each rolled-back move.
          numBlocks = findTargetDNforBlock(sourceDn, t, numBlocks, blk,
              sourceDnList, sourceStorageType, storageGroupTargetDNs);
        }
        // Pauses after each fetched batch before asking the NameNode again.
        initiateSleep(numBlocks);
      }
    } catch (InterruptedException e) {
      // An interrupt ends the scheduling for this source quietly.
      LOG.debug("Exception while getting block list", e);
      return;
    } catch (InterruptedIOException e) {
      LOG.debug("Exception while getting block list", e);
      return;
    } catch (IOException e) {
      // Any other I/O failure is logged as a warning unless it was caused by an interrupt. Either
      // way the method ends.
      if (!(e.getCause() instanceof InterruptedException)) {
        LOG.warn("Exception while getting block list", e);
        return;
      }
    }
  }

  /**
   * True when any selected replica sits on a storage type outside StorageType.getMovableTypes().
   * An empty selection returns false.
   */
  private boolean shouldReturn(List<StorageType> sourceStorageType) {
    for (int i = 0; i < sourceStorageType.size(); i++) {
      if (!StorageType.getMovableTypes().contains(sourceStorageType.get(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the log message only when trace logging is on.
   */
  private void traceGetBlocks(Source sourceDn, long size,
      final BlocksWithLocations newBlocks) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("getBlocks(" + sourceDn + ", "
          + StringUtils.TraditionalBinaryPrefix.long2String(size, "B", 2)
          + ") returns " + newBlocks.getBlocks().length + " blocks.");
    }
  }

  /**
   * Waits 30 s after each batch. When the count reached zero after rollbacks it first waits
   * another 60 s, so 90 s in total.
   */
  private void initiateSleep(long numBlocks) throws InterruptedException {
    if (numBlocks == 0) {
      // nothing got scheduled in this round, wait longer
      Thread.sleep(60000);
    }
    Thread.sleep(30000);
  }

  /**
   * Scans the reports for each replica's datanode and keeps the replicas whose network location
   * equals the source group's name. It returns how many were kept, appending at position k so both
   * lists stay aligned. The scan stops early once every replica is found. For example, a block
   * with 3 replicas, 2 of them in the source group, yields k = 2.
   */
  private int selectDNofSourceNodeGroup(DataMovement dm, String[] datanodeUuids,
      StorageType[] storageTypes, List<String> sourceDnList,
      List<StorageType> sourceStorageType, int k) {
    for (DatanodeStorageReport r : reports) {
      for (int i = 0; i < storageTypes.length; i++) {
        if (r.getDatanodeInfo().getDatanodeUuid().equals(datanodeUuids[i])) {
          if (dm.getSource().getNodeGroupName()
              .equals(r.getDatanodeInfo().getNetworkLocation())) {
            sourceDnList.add(k, datanodeUuids[i]);
            sourceStorageType.add(k, storageTypes[i]);
            k++;
          }
        }
      }
      if (k == storageTypes.length) {
        break;
      }
    }
    return k;
  }

  /**
   * Acts only when this source datanode and storage type hold one of the selected replicas, so
   * each block is scheduled by the thread of a source that holds a replica. Too few targets
   * removes the claim so the block can be tried again, and numBlocks is returned unchanged.
   */
  private long findTargetDNforBlock(Source sourceDn, StorageType t,
      long numBlocks, BlockWithLocations blk, List<String> sourceDnList,
      List<StorageType> sourceStorageType,
      List<DDatanode.StorageGroup> storageGroupTargetDNs) {
    if (matchCurrentDNAndStorage(sourceDn, sourceDnList, sourceStorageType)) {
      if (storageGroupTargetDNs.size() != sourceStorageType.size()) {
        synchronized (blockScheduled) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Failed to find target DN's for block "
                + blk.getBlock().getBlockId());
          }
          blockScheduled.remove(blk.getBlock().getBlockId());
        }
        return numBlocks;
      }
      List<Source> srcList = new ArrayList<>(sourceStorageType.size());
      List<PendingMove> pendingMove = new ArrayList<>(sourceStorageType.size());
      scheduleBlock(t, blk, sourceDnList, sourceStorageType,
          storageGroupTargetDNs, srcList, pendingMove);
      numBlocks = execute(numBlocks, blk, sourceStorageType,
          storageGroupTargetDNs, srcList, pendingMove);
    }
    return numBlocks;
  }

  /**
   * For each selected replica in order, takes the first under-utilized storage group of the same
   * type in the target group that has room for the block, is not already picked for this block and
   * holds no replica of it. The first replica with no candidate stops the search, which leaves the
   * target list shorter than the replica list.
   */
  private void findTarget(BlockWithLocations blk, String[] datanodeUuids,
      List<StorageType> sourceStorageType,
      List<DDatanode.StorageGroup> storageGroupTargetDNs,
      final NodeGroupStatus nodeGroup) {
    for (int i = 0; i < sourceStorageType.size(); i++) {
      final Collection<Dispatcher.DDatanode.StorageGroup> underUtilized = nodeGroup
          .getUnderUtilized(sourceStorageType.get(i));
      boolean found = false;
      // Dispatch threads share these collections, so the sort and the scan happen under the
      // collection's lock.
      synchronized (underUtilized) {
        sortTargetDNs(underUtilized);
        for (Iterator<Dispatcher.DDatanode.StorageGroup> iterator = underUtilized
            .iterator(); iterator.hasNext();) {
          Dispatcher.DDatanode.StorageGroup next = iterator.next();
          if (next.hasSpaceForScheduling(blk.getBlock().getNumBytes())
              && !storageGroupTargetDNs.contains(next)
              && !belongsToExistingReplica(next, datanodeUuids)) {
            // Inserting at i works because the loop stops at the first miss, so target i always
            // pairs with selected replica i.
            storageGroupTargetDNs.add(i, next);
            found = true;
            break;
          }
        }
      }
      if (!found) {
        break;
      }
    }
  }

  /**
   * Creates one pending move per selected replica, from the Source registered under that replica's
   * uuid and type to target i. Each move uses a fresh block copy with its locations cleared. A
   * null pending move stops the loop, leaving pendingMove shorter than the selection, which
   * execute treats as a failure.
   */
  private void scheduleBlock(StorageType t, BlockWithLocations blk,
      List<String> sourceDnList, List<StorageType> sourceStorageType,
      List<DDatanode.StorageGroup> storageGroupTargetDNs,
      List<Source> srcList, List<PendingMove> pendingMove) {
    for (int i = 0; i < sourceStorageType.size(); i++) {
      Dispatcher.DDatanode.StorageGroup targetDn = storageGroupTargetDNs
          .get(i);
      Dispatcher.DBlock block = new Dispatcher.DBlock(blk.getBlock());
      block.clearLocations();
      Source s = sourceDNs.get(t)
          .get(getKey(sourceDnList.get(i), sourceStorageType.get(i)));
      srcList.add(i, s);
      PendingMove p = s.addPendingMoveWithNoBppCheck(block, targetDn);
      if (p == null) {
        break;
      }
      // The scheduled size is raised only after the pending move exists, so execute's rollback
      // undoes exactly the increments made.
      s.incScheduledSize(blk.getBlock().getNumBytes());
      pendingMove.add(i, p);
    }
  }

  /**
   * All-or-nothing. When every replica has a pending move, all are started, the block's targets
   * replace its null claim, and bytesBeingMoved grows by block size times replicas; for example a
   * 256 MiB block with 2 replicas adds 512 MiB. Otherwise each created move is removed from both
   * datanodes, its scheduled size is undone and numBlocks drops by one.
   */
  private long execute(long numBlocks, BlockWithLocations blk,
      List<StorageType> sourceStorageType,
      List<DDatanode.StorageGroup> storageGroupTargetDNs, List<Source> srcList,
      List<PendingMove> pendingMove) {
    if (pendingMove.size() == sourceStorageType.size()) {
      LOG.info("Scheduling " + blk.getBlock().getBlockName() + " movement from "
          + srcList + " to " + storageGroupTargetDNs);
      for (PendingMove pm : pendingMove) {
        dispatcher.executePendingMove(pm);
      }
      synchronized (blockScheduled) {
        blockScheduled.put(blk.getBlock().getBlockId(), storageGroupTargetDNs);
      }
      synchronized (this) {
        bytesBeingMoved += blk.getBlock().getNumBytes() * sourceStorageType.size();
      }
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Failed to schedule target DN's for block " + blk);
      }
      for (int j = 0; j < pendingMove.size(); j++) {
        storageGroupTargetDNs.get(j).getDDatanode()
            .removePendingBlock(pendingMove.get(j));
        srcList.get(j).decScheduledSize(blk.getBlock().getNumBytes());
        srcList.get(j).getDDatanode().removePendingBlock(pendingMove.get(j));
        numBlocks--;
      }
    }
    return numBlocks;
  }

  /**
   * Linear scan of the block's replica uuids.
   */
  private boolean belongsToExistingReplica(
      Dispatcher.DDatanode.StorageGroup next, String[] datanodeUuids) {
    for (int i = 0; i < datanodeUuids.length; i++) {
      if (next.getDatanodeInfo().getDatanodeUuid().equals(datanodeUuids[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sort targets in descending order of maxSize2Move so that the DN which can
   * take the most data is preferred.
   */
  private void sortTargetDNs(
      Collection<Dispatcher.DDatanode.StorageGroup> underUtilized) {
    // The cast holds because addOverUtilized and addUnderUtilized always build LinkedLists. The
    // comparator returns 0 for equal values.
    Collections.sort((LinkedList<Dispatcher.DDatanode.StorageGroup>) underUtilized,
        new Comparator<Dispatcher.DDatanode.StorageGroup>() {
          @Override
          public int compare(Dispatcher.DDatanode.StorageGroup s1,
              Dispatcher.DDatanode.StorageGroup s2) {
            // Arguments are reversed in Long.compare to get descending order.
            return Long.compare(s2.maxSize2Move, s1.maxSize2Move);
          }
        });
  }

  /**
   * Sort sources in descending order of maxSize2Move.
   */
  private void sortSourceDNs(Collection<Source> overUtilized) {
    Collections.sort((LinkedList<Source>) overUtilized,
        new Comparator<Source>() {
          @Override
          public int compare(Source s1, Source s2) {
            // Descending, so the source able to move the most data gets the first dispatch slot.
            return Long.compare(s2.maxSize2Move, s1.maxSize2Move);
          }
        });
  }

  /**
   * Both the datanode uuid and the storage type must match at the same index. The same datanode on
   * another storage type does not count.
   */
  private boolean matchCurrentDNAndStorage(Source dn,
      List<String> sourceDnList, List<StorageType> sourceStorageType) {
    for (int i = 0; i < sourceDnList.size(); i++) {
      if (sourceDnList.get(i).equals(dn.getDatanodeInfo().getDatanodeUuid())
          && sourceStorageType.get(i).equals(dn.storageType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs per movable storage type that has both source and target groups, and returns the total
   * bytes planned across all types. Copies of the lists are sorted and consumed, so iterator
   * removals leave the stored group lists unchanged.
   */
  private long checkSourceAndTargetGroups() {
    long totalByteToMoved = 0l;
    List<NodeGroupStatus> sourceGroupList;
    List<NodeGroupStatus> targetGroupList;
    for (StorageType t : StorageType.getMovableTypes()) {
      sourceGroupList = sourceNodeGroup.get(t);
      targetGroupList = targetNodeGroup.get(t);
      if (sourceGroupList == null || targetGroupList == null)
        continue;
      sourceGroupList = new ArrayList<>(sourceGroupList);
      targetGroupList = new ArrayList<>(targetGroupList);
      // Targets least utilized first, sources most utilized first, so the fullest source is
      // matched first with the emptiest target.
      sortBasedOnPercentage(targetGroupList, t, true);
      sortBasedOnPercentage(sourceGroupList, t, false);
      Iterator<NodeGroupStatus> iterator = sourceGroupList.iterator();
      totalByteToMoved = updateByteToMoved(totalByteToMoved, t, targetGroupList,
          iterator);
    }
    return totalByteToMoved;
  }

  /**
   * Greedy pairing. Each source takes from targets in order until its amount is covered or the
   * targets run out. For example, with 128 MiB blocks, a source needing 500 GiB and targets able
   * to take 300 GiB and 400 GiB gets movements of 300 and 200 GiB. The second target keeps 200 GiB
   * for the next source.
   */
  private long updateByteToMoved(long totalByteToMoved, StorageType t,
      List<NodeGroupStatus> targetGroupList,
      Iterator<NodeGroupStatus> iterator) {
    while (iterator.hasNext()) {
      NodeGroupStatus source = iterator.next();
      long toMove = source.getDataToBeMoved().get(t);
      // Sources with less than one block to move get no movement.
      if (toMove < defaultBlockSize) {
        iterator.remove();
        continue;
      }
      Iterator<NodeGroupStatus> targetIterator = targetGroupList.iterator();
      while (targetIterator.hasNext() && toMove > 0) {
        NodeGroupStatus target = targetIterator.next();
        long toConsume = target.getDataToBeConsumed().get(t);
        // A target with one block's worth of room or less is dropped from the copy for all later
        // sources.
        if (toConsume > defaultBlockSize) {
          totalByteToMoved = action(totalByteToMoved, t, source, toMove, target,
              toConsume);
          toMove -= Math.min(toMove, toConsume);
        } else {
          targetIterator.remove();
        }
      }
    }
    return totalByteToMoved;
  }

  /**
   * Records a movement of min(toMove, toConsume) bytes for the type and adds it to the running
   * total. It takes the same amount off the target's remaining capacity so later sources see less
   * room.
   */
  private long action(long totalByteToMoved, StorageType t,
      NodeGroupStatus source, long toMove, NodeGroupStatus target,
      long toConsume) {
    final long min = Math.min(toMove, toConsume);
    final DataMovement movment = new DataMovement(source, target, min, t);
    List<DataMovement> list = sourceAndTargetMap.get(t);
    if (list == null) {
      list = new ArrayList<>();
      sourceAndTargetMap.put(t, list);
    }
    list.add(movment);
    totalByteToMoved = totalByteToMoved + min;
    toMove = toMove - min;
    target.getDataToBeConsumed().subtract(t, min);
    return totalByteToMoved;
  }

  /**
   * Orders groups by their average utilization for type t, lower first when ascending is true and
   * higher first otherwise.
   */
  private void sortBasedOnPercentage(List<NodeGroupStatus> list,
      final StorageType t, final boolean ascending) {
    Collections.sort(list, new Comparator<NodeGroupStatus>() {
      @Override
      public int compare(NodeGroupStatus ng1, NodeGroupStatus ng2) {
        if (ng1.getAvgUtilizations().get(t) > ng2.getAvgUtilizations().get(t)) {
          return ascending ? 1 : -1;
        } else {
          return ascending ? -1 : 1;
        }
      }
    });
  }

  /**
   * Groups the reports by network location and sums capacity and used space per type, then
   * computes each group's average and the cluster average as total used times 100 over total
   * capacity. Each group is then classified. For example, with a cluster at 40% and threshold 10,
   * a group at 55% becomes a source of 15% of its capacity, a group at 35% can take 5% of its
   * capacity, and a group at 45% is neither.
   */
  @VisibleForTesting
  public void calculateGroupStatics(List<DatanodeStorageReport> storageReports) {
    for (DatanodeStorageReport r : storageReports) {
      NodeGroupStatus ng = nodeGroupMap
          .get(r.getDatanodeInfo().getNetworkLocation());
      if (ng == null) {
        ng = new NodeGroupStatus(r.getDatanodeInfo().getNetworkLocation());
        nodeGroupMap.put(r.getDatanodeInfo().getNetworkLocation(), ng);
      }
      ng.accumulateSpaces(r);
    }
    // Group averages need the sums from all reports, so they are computed only after the first
    // loop.
    for (Entry<String, NodeGroupStatus> ngEntry : nodeGroupMap.entrySet()) {
      ngEntry.getValue().initAvgUtilization();
    }

    /*
     * Calculate cluster level each space
     */
    for (StorageType t : StorageType.asList()) {
      double usedSpace = 0;
      double totalSpace = 0;
      for (Entry<String, NodeGroupStatus> ngEntry : nodeGroupMap.entrySet()) {
        usedSpace += ngEntry.getValue().getTotalUsedSpaces().get(t);
        totalSpace += ngEntry.getValue().getTotalCapacities().get(t);
      }
      // A type with no capacity anywhere adds no cluster average.
      if (totalSpace > 0.0) {
        // add rather than set, so the value relies on the reset done by resetData and on a new
        // instance per iteration.
        avgUtilizations.add(t, (usedSpace * 100 / totalSpace));
      }
    }
    /*
     * Calculate each NodeGroup's statics, data to be moved, consume
     */
    for (Entry<String, NodeGroupStatus> ngEntry : nodeGroupMap.entrySet()) {
      NodeGroupStatus ng = ngEntry.getValue();
      for (StorageType t : StorageType.asList()) {
        double clusterAvg = avgUtilizations.get(t);
        calculateStatics(ng, t, clusterAvg);
      }
    }
    // Datanode classification needs the source and target group lists built just above.
    findSourceAndTargetDataNode(storageReports);

    printStatics();
  }

  /**
   * Skips a type when the cluster average is zero or the group has no capacity of that type.
   */
  private void calculateStatics(NodeGroupStatus ng, StorageType t,
      double clusterAvg) {
    if (clusterAvg > 0.0 && ng.getTotalCapacities().get(t) > 0) {
      double groupAvg = ng.getAvgUtilizations().get(t);
      double diff = groupAvg - clusterAvg;
      double threshholdDiff = diff - threshold;
      calculate(ng, t, diff, threshholdDiff);
    }
  }

  /**
   * Above average by more than the threshold makes the group a source of the whole difference, not
   * just the part above the threshold; for example, 15 points over on 10 TB is 1.5 TB. Above
   * average but within the threshold does nothing. At or below average makes the group a target
   * when the gap exceeds one block.
   */
  private void calculate(NodeGroupStatus ng, StorageType t, double diff,
      double threshholdDiff) {
    if (diff > 0.0) {
      if (threshholdDiff > 0.0) {
        long bytesCanBeMoved = percentage2bytes(diff,
            ng.getTotalCapacities().get(t));
        ng.getDataToBeMoved().add(t, bytesCanBeMoved);
        totalConsume = totalConsume + bytesCanBeMoved;
        List<NodeGroupStatus> list = sourceNodeGroup.get(t);
        if (list == null) {
          list = new ArrayList<>();
          sourceNodeGroup.put(t, list);
        }
        list.add(ng);
      }
    } else {
      long bytesCanBeConsume = percentage2bytes(Math.abs(diff),
          ng.getTotalCapacities().get(t));
      if (bytesCanBeConsume > defaultBlockSize) {
        ng.getDataToBeConsumed().add(t, bytesCanBeConsume);
        List<NodeGroupStatus> list = targetNodeGroup.get(t);
        if (list == null) {
          list = new ArrayList<>();
          targetNodeGroup.put(t, list);
        }
        list.add(ng);
      }
    }
  }

  /*
   * After deciding the source and destination group for movement, need to
   * calculate the source and destination DN's data to be moved.
   */
  private void findSourceAndTargetDataNode(
      List<DatanodeStorageReport> storageReports) {
    // Each report gets a new dispatcher datanode before its storages are classified.
    for (DatanodeStorageReport r : storageReports) {
      final Dispatcher.DDatanode dn = dispatcher.newDatanode(r.getDatanodeInfo());
      findPerStorage(r, dn);
    }
  }

  /**
   * Classifies one datanode's storage types against the cluster average for that type, not against
   * the group average. In a source group, a datanode above average is registered as over-utilized
   * with its computed move limit. Others are registered only as sources capped by maxSizeToMove,
   * so they get no dispatch task but can still send replicas through scheduleBlock. In a target
   * group, only datanodes below average become targets.
   */
  private void findPerStorage(DatanodeStorageReport r,
      Dispatcher.DDatanode dn) {
    for (StorageType t : StorageType.getMovableTypes()) {
      final Double utilization = getUtilization(r, t);
      if (utilization == null) { // datanode does not have such storage type
        continue;
      }
      NodeGroupStatus ng = nodeGroupMap
          .get(r.getDatanodeInfo().getNetworkLocation());
      final double avgUtilization = avgUtilizations.get(t);
      final double utilizationDiff = utilization - avgUtilization;
      final long capacity = getCapacity(r, t);
      final long maxSize2Move = Balancer.computeMaxSize2Move(capacity,
          getRemaining(r, t), utilizationDiff, maxSizeToMove);

      // source
      List<NodeGroupStatus> sourceNgList = sourceNodeGroup.get(t);
      if (sourceNgList != null && sourceNgList.contains(ng)) {
        final Source s;
        if (utilizationDiff > 0.0) {
          s = dn.addSource(t, maxSize2Move, dispatcher);
          ng.addOverUtilized(t, s);
        } else {
          s = dn.addSource(t, maxSizeToMove, dispatcher);
        }
        addSource(t, r.getDatanodeInfo().getDatanodeUuid(), s);
      }
      // target
      List<NodeGroupStatus> targetNgList = targetNodeGroup.get(t);
      if (targetNgList != null && targetNgList.contains(ng)
          && utilizationDiff < 0.0) {
        final Dispatcher.DDatanode.StorageGroup sg = dn.addTarget(t, maxSize2Move);
        ng.addUnderUtilized(t, sg);
        addTarget(t, r.getDatanodeInfo().getDatanodeUuid(), sg);
      }
    }
  }

  /**
   * Creates the per-type map the first time. A repeated key replaces the earlier source.
   */
  private void addSource(StorageType t, String dnUid, Source s) {
    Map<String, Source> sourceList = sourceDNs.get(t);
    if (sourceList == null) {
      sourceList = new HashMap<>();
      sourceDNs.put(t, sourceList);
    }
    sourceList.put(getKey(dnUid, t), s);
  }

  private void addTarget(StorageType t, String dnUid,
      Dispatcher.DDatanode.StorageGroup sg) {
    Map<String, Dispatcher.DDatanode.StorageGroup> targetList = targetDNs.get(t);
    if (targetList == null) {
      targetList = new HashMap<>();
      targetDNs.put(t, targetList);
    }
    targetList.put(getKey(dnUid, t), sg);
  }

  /**
   * Key made of the datanode uuid, a colon and the storage type, so one datanode gets a separate
   * entry per type.
   */
  private String getKey(String datanodeUuid, StorageType t) {
    return datanodeUuid + ":" + t;
  }

  /**
   * Sums capacity over every storage of the type on this datanode. The result is 0 when there is
   * none.
   */
  private long getCapacity(DatanodeStorageReport report, StorageType t) {
    long capacity = 0L;
    for (StorageReport r : report.getStorageReports()) {
      if (r.getStorage().getStorageType() == t) {
        capacity += r.getCapacity();
      }
    }
    return capacity;
  }

  /**
   * Storages with less than one block free add nothing. For example, free spaces of 100 MiB and 1
   * GiB with 128 MiB blocks give 1 GiB.
   */
  private long getRemaining(DatanodeStorageReport report, StorageType t) {
    long remaining = 0L;
    for (StorageReport r : report.getStorageReports()) {
      if (r.getStorage().getStorageType() == t) {
        if (r.getRemaining() >= defaultBlockSize) {
          remaining += r.getRemaining();
        }
      }
    }
    return remaining;
  }

  /**
   * Used space as a percentage of capacity across the datanode's storages of this type. For
   * example, 30 used of 120 gives 25.0. null marks that the datanode has no storage of the type.
   */
  private static Double getUtilization(DatanodeStorageReport r, StorageType t) {
    long capacity = 0L;
    long dfsUsed = 0L;
    for (StorageReport s : r.getStorageReports()) {
      if (s.getStorage().getStorageType() == t) {
        capacity += s.getCapacity();
        dfsUsed += s.getDfsUsed();
      }
    }
    return capacity == 0L ? null : dfsUsed * 100.0 / capacity;
  }

  /**
   * Prints the cluster average per movable type and a table row for each group and type with
   * capacity. The last line is a column header for the per-iteration result lines that run prints.
   */
  private void printStatics() {
    System.out.print("\n\n\tCluster level usage ==> ");
    // log cluster level statics, only for movable storage
    for (StorageType t : StorageType.getMovableTypes()) {
      System.out.format(" %5s = %.2f%%,", t, avgUtilizations.get(t));
    }

    System.out.println(
        "\n\t====================================================================NodeGroup Statics===================================================");
    System.out.format("%20s%20s%20s%20s%20s%20s%20s", "NodeGroup",
        "StorageType", "TotalCapacity", "UsedCapacity", "Percentage",
        "SpaceToMove", "SpaceToConsume");
    // NodeGroup level statics
    for (Entry<String, NodeGroupStatus> ngEntry : nodeGroupMap.entrySet()) {
      NodeGroupStatus ng = ngEntry.getValue();
      for (StorageType t : StorageType.getMovableTypes()) {
        // if storage type is absent, don't print
        double d = ng.getTotalCapacities().get(t);
        if (d > 0.0) {
          System.out.format("\n%20s%20s%20d%20d%20.2f%%%20d%20d",
              ngEntry.getKey(), t, ng.getTotalCapacities().get(t),
              ng.getTotalUsedSpaces().get(t), ng.getAvgUtilizations().get(t),
              ng.getDataToBeMoved().get(t),
              totalConsume > 0 ? ng.getDataToBeConsumed().get(t) : 0);
        }
      }
    }
    System.out.println(
        "\n\t========================================================================================================================================\n\n");
    System.out.println(
        "Time Stamp               Iteration#  Bytes Already Moved  Bytes Left To Move  Bytes Being Moved");
  }

  /**
   * Turns a percentage of a capacity into bytes, truncating toward zero. For example, 15 percent
   * of 10,000,000,000 gives 1,500,000,000. Negative percentages are rejected, so calculate passes
   * the absolute difference.
   */
  static private long percentage2bytes(double percentage, long capacity) {
    Preconditions.checkArgument(percentage >= 0,
        "percentage = %s < 0", percentage);
    return (long) (percentage * capacity / 100.0);
  }

  /*
   * NodeGroupStatus keeps details of each node group. [Capacity, Used, Average
   * utilization]
   */
  class NodeGroupStatus {
    /**
     * The network location string that names this group. nodeGroupMap uses it as the key.
     */
    private String nodeGroupName;
    /*
     * Total capacity of node group for the node with storage type
     */
    private final EnumCounters<StorageType> totalCapacities = new EnumCounters<>(
        StorageType.class);
    /*
     * Total used of node group for the node with storage type
     */
    private final EnumCounters<StorageType> totalUsedSpaces = new EnumCounters<>(
        StorageType.class);
    /*
     * Avg utilization of node group for the node with storage type
     */
    private final EnumDoubles<StorageType> avgUtilizations = new EnumDoubles<>(
        StorageType.class);
    /*
     * Bytes of data to be moved for this group for the storage type
     */
    private final EnumCounters<StorageType> dataToBeMoved = new EnumCounters<>(
        StorageType.class);
    /*
     * Bytes of data can consume by this group for the storage type
     */
    private final EnumCounters<StorageType> dataToBeConsumed = new EnumCounters<>(
        StorageType.class);
    /**
     * LinkedLists created on first add. The getters return null for a type with no entries.
     */
    private final Map<StorageType, Collection<Dispatcher.Source>> overUtilized = new HashMap<>();
    private final Map<StorageType, Collection<Dispatcher.DDatanode.StorageGroup>> underUtilized = new HashMap<>();

    NodeGroupStatus(String nodeGroupName) {
      this.nodeGroupName = nodeGroupName;
    }

    public String getNodeGroupName() {
      return nodeGroupName;
    }

    /**
     * Adds every storage of one datanode report to the group totals. It must run for all reports
     * before initAvgUtilization.
     */
    void accumulateSpaces(DatanodeStorageReport r) {
      for (StorageReport s : r.getStorageReports()) {
        final StorageType t = s.getStorage().getStorageType();
        totalCapacities.add(t, s.getCapacity());
        totalUsedSpaces.add(t, s.getDfsUsed());
      }
    }

    /**
     * Sets the average only for types with capacity. Other types keep the initial value of the
     * EnumDoubles.
     */
    void initAvgUtilization() {
      for (StorageType t : StorageType.asList()) {
        final long capacity = totalCapacities.get(t);
        if (capacity > 0L) {
          double avg = totalUsedSpaces.get(t) * 100.0 / capacity;
          avgUtilizations.set(t, avg);
        }
      }
    }

    /**
     * Returns the live collection, so callers that sort it change the group's order.
     */
    public Collection<Source> getOverUtilized(StorageType t) {
      return overUtilized.get(t);
    }

    public Collection<DDatanode.StorageGroup> getUnderUtilized(
        StorageType t) {
      return underUtilized.get(t);
    }

    /**
     * First use for a type creates the LinkedList that the sort helpers cast to.
     */
    public void addOverUtilized(StorageType t, Source source) {
      Collection<Dispatcher.Source> collection = overUtilized.get(t);
      if (collection == null) {
        collection = new LinkedList<>();
        overUtilized.put(t, collection);
      }
      collection.add(source);
    }

    /**
     * Same lazy creation as addOverUtilized, for target storage groups.
     */
    public void addUnderUtilized(StorageType t,
        Dispatcher.DDatanode.StorageGroup target) {
      Collection<Dispatcher.DDatanode.StorageGroup> collection = underUtilized.get(t);
      if (collection == null) {
        collection = new LinkedList<>();
        underUtilized.put(t, collection);
      }
      collection.add(target);
    }

    public EnumCounters<StorageType> getTotalCapacities() {
      return totalCapacities;
    }

    public EnumCounters<StorageType> getTotalUsedSpaces() {
      return totalUsedSpaces;
    }

    public EnumCounters<StorageType> getDataToBeMoved() {
      return dataToBeMoved;
    }

    public EnumCounters<StorageType> getDataToBeConsumed() {
      return dataToBeConsumed;
    }

    public EnumDoubles<StorageType> getAvgUtilizations() {
      return avgUtilizations;
    }

    /**
     * The group name, so logged source and target lists read as locations.
     */
    @Override
    public String toString() {
      return nodeGroupName;
    }
  }

  /*
   * This class keeps details of the source and target node groups
   */
  class DataMovement {
    private NodeGroupStatus source;
    private NodeGroupStatus target;
    /**
     * Bytes planned for this pairing, the min computed in action.
     */
    private long dataToBeMove;
    private StorageType type;

    DataMovement(NodeGroupStatus source, NodeGroupStatus target,
        long dataToBeMoved2, StorageType type) {
      this.source = source;
      this.target = target;
      this.dataToBeMove = dataToBeMoved2;
      this.type = type;
    }

    public NodeGroupStatus getSource() {
      return source;
    }

    public NodeGroupStatus getTarget() {
      return target;
    }

    public long getDataToBeMove() {
      return dataToBeMove;
    }

    public StorageType getType() {
      return type;
    }
  }

  public Map<StorageType, Map<String, Dispatcher.DDatanode.StorageGroup>> getTargetDNs() {
    return targetDNs;
  }

  /**
   * Counts target storage groups over all storage types.
   */
  public int getTargetDNsSize() {
    int target = 0;
    for (Entry<StorageType, Map<String, Dispatcher.DDatanode.StorageGroup>> entry : targetDNs
        .entrySet()) {
      target += entry.getValue().size();
    }
    return target;
  }

  /**
   * Counts entries in the source node-group lists, so a group that is a source for two types
   * counts twice.
   */
  public int getSourceDNsSize() {
    int target = 0;
    for (Entry<StorageType, List<NodeGroupStatus>> entry : sourceNodeGroup
        .entrySet()) {
      target += entry.getValue().size();
    }
    return target;
  }

  /**
   * Counts registered Source entries over all storage types, including sources that are not
   * over-utilized.
   */
  public int getSourceDNs() {
    int target = 0;
    for (Entry<StorageType, Map<String, Dispatcher.Source>> entry : sourceDNs
        .entrySet()) {
      target += entry.getValue().size();
    }
    return target;
  }

  /**
   * Returns the live map rather than a copy.
   */
  @VisibleForTesting
  public Map<String, NodeGroupStatus> getNodeGroupMap() {
    return nodeGroupMap;
  }

  @VisibleForTesting
  public EnumDoubles<StorageType> getAvgUtilizations() {
    return avgUtilizations;
  }

  @VisibleForTesting
  public Map<StorageType, List<NodeGroupStatus>> getSourceNodeGroup() {
    return sourceNodeGroup;
  }

  @VisibleForTesting
  public Map<StorageType, List<NodeGroupStatus>> getTargetNodeGroup() {
    return targetNodeGroup;
  }
}

/*
 * Chooses replica targets and judges replica layouts so that a block's replicas gather two or more
 * to a network location, which the code treats as the node group. Selection runs the parent's
 * algorithm first. minimizeIsolatedNodes then swaps out storages that sit alone in their location
 * for storages next to other chosen replicas. verifyMinimumPlacement accepts the result only if
 * not every storage is alone, and a single-replica request is retried once as a request for two.
 * Per-group capacity and storage-type figures live in NonAffinityNodeGroupStats, fed by the
 * addNode, removeNode, addNodeStat and subtractNodeStat callbacks, read by the least-used fallback
 * and by verifyBlockPlacement, and published over JMX.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.AddBlockFlag;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.server.protocol.DatanodeStorage;
import org.apache.hadoop.metrics2.util.MBeans;
import org.apache.hadoop.net.NetworkTopologyWithNodeGroup;
import org.apache.hadoop.net.Node;
import org.eclipse.jetty.util.ajax.JSON;

/**
 * The constructor takes no arguments. clusterMap is cast to NetworkTopologyWithNodeGroup in
 * chooseLocalStorage and verifyBlockPlacement, so it must be a node-group topology whenever those
 * run.
 */
public class BlockPlacementPolicyWithNonAffinityNodeGroup extends
        BlockPlacementPolicyWithNodeGroup {

    /**
     * Path of the file being placed, set per thread by both chooseTarget overloads so that deeper
     * helpers, which never receive the path, can name it in debug logs; no placement decision
     * reads it.
     */
    private ThreadLocal<String> srcName = new ThreadLocal<String>();
    /**
     * Group statistics shared by every thread using this policy; the node callbacks near the end
     * keep it current, while the selection and verification paths only read it.
     */
    private NonAffinityNodeGroupStats nodeGroupStats = new NonAffinityNodeGroupStats();
    /**
     * Handle returned by registerMXBean and kept so close can unregister it; it stays null if
     * registerMBeans was never called, and close then does nothing.
     */
    private ObjectName nodeGroupMBean = null;

    protected BlockPlacementPolicyWithNonAffinityNodeGroup() {
    }

    @Override
    public void registerMBeans() {
        // Publishes nodeGroupStats so its getNodeGroups JSON can be read over JMX.
        registerMXBean();
    }

    @Override
    protected int addToExcludedNodes(DatanodeDescriptor chosenNode,
                                     Set<Node> excludedNodes) {
        // Counts only the chosen node itself: returns 1 when it was newly excluded and 0 when it
        // already was, and adds no neighbours of the node.
        return excludedNodes.add(chosenNode) ? 1 : 0;
    }

    @Override
    protected int[] getMaxNodesPerRack(int numOfChosen, int numOfReplicas) {
        // Returns the requested replica count unchanged and, as the second value, the number of
        // leaves in the whole topology; numOfChosen is not used.
        return new int[]{numOfReplicas, clusterMap.getNumOfLeaves()};
    }

    @Override
    DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas,
                                       Node writer, Set<Node> excludedNodes, long blocksize,
                                       List<DatanodeDescriptor> favoredNodes, BlockStoragePolicy storagePolicy,
                                       EnumSet<AddBlockFlag> flags) {
        // Recorded before delegating so every log line written during this selection, including
        // those in chooseTargets and chooseLocalStorage, carries the path.
        srcName.set(src);
        return super.chooseTarget(src, numOfReplicas, writer, excludedNodes,
                blocksize, favoredNodes, storagePolicy, flags);
    }

    @Override
    public DatanodeStorageInfo[] chooseTarget(String srcPath, int numOfReplicas,
                                              Node writer, List<DatanodeStorageInfo> chosenNodes,
                                              boolean returnChosenNodes, Set<Node> excludedNodes, long blocksize,
                                              final BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags) {
        srcName.set(srcPath);
        return super
                .chooseTarget(srcPath, numOfReplicas, writer, chosenNodes,
                        returnChosenNodes, excludedNodes, blocksize, storagePolicy,
                        flags);
    }

    @Override
    protected Node chooseTargets(int numOfReplicas,
                                 Node writer, Set<Node> excludedNodes, long blocksize,
                                 int maxNodesPerRack, List<DatanodeStorageInfo> results,
                                 boolean avoidStaleNodes, BlockStoragePolicy storagePolicy) {
        // The parent appends into this copy rather than into results, so the caller's list stays
        // unchanged until verifyMinimumPlacement approves the outcome; replication is the total
        // count the block should end with.
        List<DatanodeStorageInfo> newResults = new ArrayList<>(results);
        int numOldResults = results.size();
        int replication = numOldResults + numOfReplicas;
        Set<Node> oldExcludedNodes = new HashSet<>(excludedNodes); // avoid
        // changes
        // from
        // lower
        // methods
        Node localNode = super
                .chooseTargets(numOfReplicas, writer, excludedNodes, blocksize,
                        maxNodesPerRack, newResults, avoidStaleNodes,
                        storagePolicy);
        try {
            // After this, newResults holds only the storages picked in this call.
            newResults.removeAll(results);
            // Minimization may pick again, so its exclusion set is the exclusions from before the
            // parent ran plus every node just picked; whatever else the parent added to
            // excludedNodes is left out.
            HashSet<Node> excludedNodesForMinimize = new HashSet<>(
                    oldExcludedNodes);
            for (DatanodeStorageInfo storageInfo : newResults) {
                excludedNodesForMinimize.add(storageInfo.getDatanodeDescriptor());
            }
            // Replaces picks that sit alone in their location. A failure here is only logged, and
            // newResults, possibly partly changed, still goes on to the minimum check below.
            minimizeIsolatedNodes(localNode, excludedNodesForMinimize, blocksize,
                    maxNodesPerRack, results, avoidStaleNodes, numOfReplicas,
                    newResults, storagePolicy);
        } catch (NotEnoughReplicasException e) {
            LOG.debug("Failed to find the replacements during minimizeIsolation {}",e);
        }
        try {
            // Merges newResults into results only when not every storage would be alone in its
            // location.
            verifyMinimumPlacement(results, replication, newResults);
        } catch (NotEnoughReplicasException e) {
            LOG.debug(
                    "Failed to satisfy the minimum placement for {}, newChosen:{}, oldChosen:{}.",
                    srcName.get(), newResults, results);
            // Two fresh picks can pair with each other even when neither lands beside an existing
            // replica. The nested call passes 2 as numOfReplicas, so this retry happens at most
            // once, and it restarts from the exclusions saved before the first attempt.
            if (numOfReplicas == 1 && replication > 1) {
                LOG.debug(
                        "Retrying selection of replicas with extra replica for {},  newChosen:{}, oldChosen:{}.",
                        srcName.get(), newResults, results);
                // retry with extra replica
                return this.chooseTargets(numOfReplicas + 1, writer,
                        oldExcludedNodes, blocksize, maxNodesPerRack, results,
                        avoidStaleNodes, storagePolicy);
            }
            // On this path results never receives the new picks, so the caller sees fewer targets
            // than it requested.
            return localNode;
        }
        LOG.debug("Final choosen targets for {}, newChosen:{}", srcName.get(),
                newResults);
        return localNode;
    }

    @Override
    protected void chooseFavouredNodes(String src, int numOfReplicas,
                                       List<DatanodeDescriptor> favoredNodes,
                                       Set<Node> favoriteAndExcludedNodes,
                                       long blocksize, int maxNodesPerRack, List<DatanodeStorageInfo> results,
                                       boolean avoidStaleNodes, EnumMap<StorageType, Integer> storageTypes,
                                       Node writer, BlockStoragePolicy storagePolicy)
            throws NotEnoughReplicasException {
        // Total the block should hold once the favoured picks are added to the already chosen
        // results.
        int replication = numOfReplicas + results.size();
        List<DatanodeStorageInfo> newResults = new ArrayList<DatanodeStorageInfo>();
        LOG.debug(
                "Choosing target for {} using favoured nodes:{}. numReplicas:{}; clientNode: {}; oldChosen:{};excludedNodes:{};storageTypes:{}",
                src, favoredNodes, numOfReplicas, writer, results,
                favoriteAndExcludedNodes, storageTypes);
        // The parent fills the fresh newResults instead of results, so the favoured picks can be
        // checked and swapped before they are merged.
        super.chooseFavouredNodes(src, numOfReplicas, favoredNodes,
                favoriteAndExcludedNodes, blocksize, maxNodesPerRack, newResults,
                avoidStaleNodes, storageTypes, writer, storagePolicy);
        minimizeIsolatedNodes(writer, favoriteAndExcludedNodes, blocksize,
                maxNodesPerRack, results, avoidStaleNodes, numOfReplicas,
                newResults, storagePolicy);
        LOG.debug("Choosen targets for {}, newChosen:{}", src, newResults);
        // Unlike chooseTargets, a failed minimum check here reaches the caller as
        // NotEnoughReplicasException, and results then lacks the favoured picks.
        verifyMinimumPlacement(results, replication, newResults);
    }

    @Override
    protected Node chooseTargetInOrder(int numOfReplicas, Node writer,
                                       Set<Node> excludedNodes, long blocksize, int maxNodesPerRack,
                                       List<DatanodeStorageInfo> results, boolean avoidStaleNodes, boolean newBlock,
                                       EnumMap<StorageType, Integer> storageTypes)
            throws NotEnoughReplicasException {
        Node newLocal = writer;
        // When some replicas are already chosen, new ones are first sought next to those, so each
        // fresh pick can join an existing replica instead of standing alone.
        if (!results.isEmpty()) {
            // The copy is what gets iterated, while the real results list is the one handed on to
            // receive picks; its growth is how the picks are counted below.
            List<DatanodeStorageInfo> oldResults = new ArrayList<DatanodeStorageInfo>(
                    results);
            LOG.debug(
                    "Choosing targets for {}, from Group-local nodes of already chosen nodes:{}",
                    srcName.get(), results);
            newLocal = chooseLocalToSelectedNodes(numOfReplicas, excludedNodes,
                    blocksize, maxNodesPerRack, oldResults, avoidStaleNodes,
                    storageTypes, results);
            // Example: 3 requested, with results going from 2 to 4 entries, leaves 1 replica for
            // the loop below.
            numOfReplicas -= (results.size() - oldResults.size());
        }
        // Each pick starts from the node picked last, with random fallback allowed; a null pick
        // repeats the attempt from the same starting node.
        while (numOfReplicas > 0) {
            DatanodeStorageInfo nextStorage = chooseLocalStorage(newLocal,
                    excludedNodes, blocksize, maxNodesPerRack, results,
                    avoidStaleNodes, storageTypes, true);
            if (nextStorage == null) {
                continue;
            }
            --numOfReplicas;
            if (numOfReplicas == 0) {
                // The writer, not the last pick, is returned as the local node in every case.
                return writer;
            }
            newLocal = nextStorage.getDatanodeDescriptor();
        }
        return writer;
    }

    private void verifyMinimumPlacement(List<DatanodeStorageInfo> results,
                                        int replication, List<DatanodeStorageInfo> newResults)
            throws NotEnoughReplicasException {
        // newResults is extended with results here, so callers that log it afterwards see old and
        // new storages together, even when the check fails.
        newResults.addAll(results);
        List<DatanodeStorageInfo> isolatedStorages = getSingleStoragesToReplace(newResults, null);
        // A single-replica block is exempt. Otherwise, storages in /g1, /g2 and /g3 are all
        // isolated and cause a throw, while /g1, /g1, /g2 pass because only the /g2 storage is
        // isolated.
        if (replication > 1 && isolatedStorages.size() == newResults.size()) {
            throw new NotEnoughReplicasException("No new targets found in same NonAffinity NodeGroup");
        }
        // Only storages not already present are appended, so results keeps its original order and
        // gains each new pick once.
        for (DatanodeStorageInfo newResult : newResults) {
            if (!results.contains(newResult)) {
                results.add(newResult);
            }
        }
    }

    private void minimizeIsolatedNodes(Node writer, Set<Node> excludedNodes,
                                       long blocksize, int maxNodesPerRack,
                                       List<DatanodeStorageInfo> results,
                                       boolean avoidStaleNodes, int numOfReplicas,
                                       List<DatanodeStorageInfo> newResults,
                                       final BlockStoragePolicy storagePolicy) throws NotEnoughReplicasException {
        // Both collections are shared with findReplacementTargets across the two passes: the first
        // pass records the storage types its replacements needed, and a second pass treats those
        // types as unavailable.
        EnumSet<StorageType> unavailableStorages = EnumSet
                .noneOf(StorageType.class);
        EnumMap<StorageType, Integer> replacementStorageTypes = new EnumMap<>(
                StorageType.class);
        // Snapshot taken before the first pass, which may change excludedNodes, so a second pass
        // starts from the original exclusions.
        Set<Node> oldExcludedNodes = new HashSet<>(excludedNodes);
        try {
            findReplacementTargets(writer, excludedNodes, blocksize,
                    maxNodesPerRack, results, avoidStaleNodes, numOfReplicas,
                    newResults, storagePolicy, replacementStorageTypes,
                    unavailableStorages);
        } catch (NotEnoughReplicasException e) {
            LOG.debug(
                    "Failed to find enough replacements for {}. newChosen={}, oldChosen={}, unavailableStorages={}, storagePolicy={}",
                    srcName.get(), newResults, results, unavailableStorages,
                    storagePolicy);
            // A retry is worthwhile only if at least one needed storage type is newly marked
            // unavailable; if the types map is empty, or every type in it was already marked, the
            // original exception is rethrown.
            boolean retry = false;
            for (StorageType type : replacementStorageTypes.keySet()) {
                if (!unavailableStorages.contains(type)) {
                    unavailableStorages.add(type);
                    retry = true;
                }
            }
            if (!retry) {
                throw e;
            }
            LOG.debug(
                    "Retrying minimize isolated nodes with fallback storageTypes for {}",
                    srcName.get());
            // The exclusion set for the retry is the original set plus every node now in
            // newResults, so the second pass cannot pick a node that already holds a replica.
            for (DatanodeStorageInfo resultStorage : newResults) {
                addToExcludedNodes(resultStorage.getDatanodeDescriptor(),
                        oldExcludedNodes);
            }
            // The second pass forces avoidStaleNodes to false, which widens the candidate pool;
            // any failure here is not caught and reaches the caller.
            findReplacementTargets(writer, oldExcludedNodes, blocksize,
                    maxNodesPerRack, results, false, numOfReplicas, newResults,
                    storagePolicy, replacementStorageTypes, unavailableStorages);
        }
    }

    private void findReplacementTargets(Node writer, Set<Node> excludedNodes,
                                        long blocksize, int maxNodesPerRack,
                                        List<DatanodeStorageInfo> results, boolean avoidStaleNodes,
                                        int numOfReplicas, List<DatanodeStorageInfo> newResults,
                                        BlockStoragePolicy storagePolicy,
                                        EnumMap<StorageType, Integer> replacementStorageTypes,
                                        EnumSet<StorageType> unavailableStorages) throws NotEnoughReplicasException {
        // Storages picked in this call whose location is shared by no other storage, old or new;
        // these are the ones to swap out.
        List<DatanodeStorageInfo> storagesToReplace = getSingleStoragesToReplace(
                newResults, results);
        // Old picks that are alone when only the old picks are considered.
        List<DatanodeStorageInfo> isolatedOldChosen = getSingleStoragesToReplace(
                results, null);
        List<DatanodeStorageInfo> allStorages = new ArrayList<DatanodeStorageInfo>(
                results);
        allStorages.addAll(newResults);
        // Storages that are alone in their location once old and new picks are taken together.
        List<DatanodeStorageInfo> isolatedOverall = getSingleStoragesToReplace(
                allStorages, null);
        Comparator<DatanodeStorageInfo> comparator = getComparator();
        // Both lists are sorted by their string form so that the equals test in
        // isolatedOldandOverAll compares contents regardless of build order.
        Collections.sort(isolatedOldChosen, comparator);
        Collections.sort(isolatedOverall, comparator);
        // May add old isolated storages, and possibly some new ones, to storagesToReplace, or may
        // drop a single new pick altogether.
        isolatedOldandOverAll(excludedNodes, newResults, storagesToReplace,
                isolatedOldChosen, isolatedOverall);
        DatanodeDescriptor newLocal = null;
        int totalReplicasExpected = numOfReplicas + results.size();
        // Nothing is done for a block expected to hold one replica, since one replica is always
        // alone, or when nothing needs replacing.
        if (totalReplicasExpected <= 1 || storagesToReplace.size() == 0) {
            return;
        }
        LOG.debug(
                "Minimizing isolated nodes for {}. oldChosen:{}; newChosen:{}; isolated nodes:{}",
                srcName.get(), results, newResults, storagesToReplace);
        // Storage types are computed from the storages that stay, so replacements are asked only
        // for what the policy still lacks. Example: a policy wanting three DISK replicas, with two
        // DISK storages staying, leaves one DISK.
        List<DatanodeStorageInfo> nonIsolatedStorages = new ArrayList<DatanodeStorageInfo>(
                results);
        nonIsolatedStorages.addAll(newResults);
        nonIsolatedStorages.removeAll(storagesToReplace);
        List<StorageType> requiredStorageTypes = storagePolicy
                .chooseStorageTypes((short) totalReplicasExpected,
                        DatanodeStorageInfo.toStorageTypes(nonIsolatedStorages),
                        unavailableStorages, results.isEmpty());
        EnumMap<StorageType, Integer> storageTypes = getRequiredStorageTypes(requiredStorageTypes);
        // The required types are copied into the caller's map so minimizeIsolatedNodes can mark
        // them unavailable if this pass fails.
        replacementStorageTypes.clear();
        replacementStorageTypes.putAll(storageTypes);
        List<DatanodeStorageInfo> selected = new ArrayList<DatanodeStorageInfo>(
                newResults);
        selected.addAll(results);
        selected.removeAll(storagesToReplace);
        // First strategy: next to each storage that stays, try a local storage without random
        // fallback. Each success retires one isolated storage.
        for (DatanodeStorageInfo storage : selected) {
            newLocal = storage.getDatanodeDescriptor();
            DatanodeStorageInfo localStorage = chooseLocalStorage(newLocal,
                    excludedNodes, blocksize, maxNodesPerRack, newResults,
                    avoidStaleNodes, replacementStorageTypes, false);
            if (localStorage == null) {
                continue;
            }
            // Retires one isolated storage from both lists; the new storage itself is only logged
            // there.
            replaceIsolatedStorages(writer, newResults, storagesToReplace,
                    localStorage);
            if (storagesToReplace.size() == 0) {
                break;
            }
        }
        // Second strategy, used while two or more remain: pair isolated storages with each other.
        // A storage that finds a local partner is no longer isolated, so it leaves the queue
        // first, and then one other isolated storage is retired.
        if (storagesToReplace.size() > 1) {
            // A copy is walked because storagesToReplace shrinks inside the loop.
            List<DatanodeStorageInfo> tobeReplaced = new ArrayList<DatanodeStorageInfo>(
                    storagesToReplace);
            for (DatanodeStorageInfo storage : tobeReplaced) {
                newLocal = storage.getDatanodeDescriptor();
                DatanodeStorageInfo localStorage = chooseLocalStorage(newLocal,
                        excludedNodes, blocksize, maxNodesPerRack, newResults,
                        avoidStaleNodes, replacementStorageTypes, false);
                if (localStorage == null) {
                    continue;
                }
                storagesToReplace.remove(storage);
                replaceIsolatedStorages(writer, newResults, storagesToReplace,
                        localStorage);
                if (storagesToReplace.size() == 0) {
                    break;
                }
            }
        }
        NotEnoughReplicasException exception = null;
        // Third strategy for two or more leftovers. Its failure is held back so the trimming below
        // still runs before the exception is thrown.
        exception = storagesToReplaceExists(writer, excludedNodes, blocksize,
                maxNodesPerRack, results, avoidStaleNodes, newResults,
                replacementStorageTypes, storagesToReplace, newLocal);
        // Removes isolated extras when newResults now holds more storages than numOfReplicas.
        checkReplicas(writer, results, numOfReplicas, newResults);
        if (exception != null) {
            throw exception;
        }
        // See noReplacement for when this point still throws.
        noReplacement(unavailableStorages);
    }

    private NotEnoughReplicasException storagesToReplaceExists(Node writer,
                                                               Set<Node> excludedNodes, long blocksize, int maxNodesPerRack,
                                                               List<DatanodeStorageInfo> results, boolean avoidStaleNodes,
                                                               List<DatanodeStorageInfo> newResults,
                                                               EnumMap<StorageType, Integer> replacementStorageTypes,
                                                               List<DatanodeStorageInfo> storagesToReplace, DatanodeDescriptor newLocal) {
        NotEnoughReplicasException exception = null;
        // Runs only when two or more isolated storages are left.
        if (storagesToReplace.size() > 1) {
            // Picks go into this separate list, so newResults changes only through the swap in
            // checkReplicaInSameNodeGroup.
            List<DatanodeStorageInfo> replacements = new ArrayList<DatanodeStorageInfo>();
            List<String> nodeGroups = nodeGroupStats.getAllGroupNames();
            // Groups with fewer than two selectable nodes are excluded wholesale, because a lone
            // pick there could have no partner in the same group.
            excludeNodeGroupsWith1node(excludedNodes, nodeGroups);
            int replacesNeeded = storagesToReplace.size();
            try {
                // Picks are chained starting from newLocal, the last node the earlier strategies
                // worked from, which may be null. Fallback to least-used groups is allowed, and a
                // null pick retries from the same node.
                while (replacesNeeded > 0) {
                    DatanodeStorageInfo nextStorage = chooseLocalStorage(
                            newLocal, excludedNodes, blocksize, maxNodesPerRack,
                            replacements, avoidStaleNodes,
                            replacementStorageTypes, true);
                    if (nextStorage == null) {
                        continue;
                    }
                    --replacesNeeded;
                    if (replacesNeeded == 0) {
                        break;
                    }
                    newLocal = nextStorage.getDatanodeDescriptor();
                }
            } catch (NotEnoughReplicasException nere) {
                exception = nere;
            }
            // Whatever was picked, even before a failure, is offered for swapping.
            checkReplicaInSameNodeGroup(writer, results, newResults,
                    storagesToReplace, replacements);
        }
        return exception;
    }

    private void noReplacement(EnumSet<StorageType> unavailableStorages)
            throws NotEnoughReplicasException {
        // Throws whenever no storage type has been marked unavailable yet. A first pass from
        // minimizeIsolatedNodes that gets this far therefore ends in an exception that triggers
        // the fallback pass, while a second pass returns normally if any type was marked.
        if (unavailableStorages.size() == 0) {
            throw new NotEnoughReplicasException("Unable to find replacement");
        }
    }

    private Comparator<DatanodeStorageInfo> getComparator() {
        return new Comparator<DatanodeStorageInfo>() {
            @Override
            public int compare(DatanodeStorageInfo o1, DatanodeStorageInfo o2) {
                // Orders by string form only, giving a repeatable order for the list comparison in
                // findReplacementTargets.
                return o1.toString().compareTo(o2.toString());
            }
        };
    }

    private void excludeNodeGroupsWith1node(Set<Node> excludedNodes,
                                            List<String> nodeGroups) {
        for (String nodeGroup : nodeGroups) {
            // Counts the group's nodes that are not excluded; with 0 or 1 left, every leaf of the
            // group joins the caller's exclusion set, where it stays for later picks in the same
            // pass.
            int countNumOfAvailableNodes = clusterMap
                    .countNumOfAvailableNodes(nodeGroup, excludedNodes);
            if (countNumOfAvailableNodes < 2) {
                List<Node> leafNodes = clusterMap.getLeaves(nodeGroup);
                addExcludeNodes(excludedNodes, leafNodes);
            }
        }
    }

    private void addExcludeNodes(Set<Node> excludedNodes, List<Node> leafNodes) {
        for (Node leafNode : leafNodes) {
            excludedNodes.add(leafNode);
        }
    }

    private void checkReplicaInSameNodeGroup(Node writer,
                                             List<DatanodeStorageInfo> results,
                                             List<DatanodeStorageInfo> newResults,
                                             List<DatanodeStorageInfo> storagesToReplace,
                                             List<DatanodeStorageInfo> replacements) {
        // At least two replacements are required before any swap is made.
        if (replacements.size() > 1) {
            // Replacements alone in their location, judged against the other replacements and the
            // old results, are discarded, and the rest are swapped in only if at least one is
            // paired. Example: replacements in /g4, /g4 and /g5 keep the two /g4 ones.
            List<DatanodeStorageInfo> singleStorages = getSingleStoragesToReplace(
                    replacements, results);
            if (singleStorages.size() != replacements.size()) {
                replacements.removeAll(singleStorages);
                replicaInSameNodeGroup(writer, newResults, storagesToReplace,
                        replacements);
            }
        }
    }

    private void replicaInSameNodeGroup(Node writer,
                                        List<DatanodeStorageInfo> newResults,
                                        List<DatanodeStorageInfo> storagesToReplace,
                                        List<DatanodeStorageInfo> replacements) {
        for (DatanodeStorageInfo replacement : replacements) {
            // Each replacement retires the first queued storage, or the second when the first
            // belongs to the writer and more than one is queued, and takes its place in
            // newResults; unlike replaceIsolatedStorages, the replacement is added here
            // explicitly.
            int removeIndex = 0;
            if (storagesToReplace.size() > 1
                    && storagesToReplace.get(removeIndex)
                    .getDatanodeDescriptor().equals(writer)) {
                ++removeIndex;
            }
            DatanodeStorageInfo replaceTarget = storagesToReplace
                    .remove(removeIndex);
            newResults.remove(replaceTarget);
            newResults.add(replacement);
            LOG.debug("Replaced isolated target {} with {} for {}",
                    replaceTarget, replacement, srcName.get());
        }
    }

    private void isolatedOldandOverAll(Set<Node> excludedNodes,
                                       List<DatanodeStorageInfo> newResults,
                                       List<DatanodeStorageInfo> storagesToReplace,
                                       List<DatanodeStorageInfo> isolatedOldChosen,
                                       List<DatanodeStorageInfo> isolatedOverall) {
        // Equal, non-empty lists mean the new picks paired none of the isolated old storages and
        // no new pick is itself isolated overall; in that case the old isolated storages are
        // queued for replacement too.
        if (isolatedOldChosen.equals(isolatedOverall)
                && !isolatedOldChosen.isEmpty()) {
            storagesToReplace.addAll(isolatedOldChosen);
            // A single new pick is dropped entirely, and its node is taken out of the exclusions
            // so it can be picked again.
            if (newResults.size() == 1) {
                excludedNodes.remove(newResults.get(0).getDatanodeDescriptor());
                newResults.clear();
            } else {
                // With several new picks, those alone among the new picks are queued as well; none
                // of them is isolated overall, so each shares its location only with old storages.
                List<DatanodeStorageInfo> isolatedNewChosen = getSingleStoragesToReplace(
                        newResults, null);
                storagesToReplace.addAll(isolatedNewChosen);
            }
        }
    }

    private void checkReplicas(Node writer, List<DatanodeStorageInfo> results,
                               int numOfReplicas, List<DatanodeStorageInfo> newResults) {
        // Trims only when more storages were gathered than requested. Isolated ones, judged
        // against old results too, are removed until the excess is gone, and the writer's storage
        // is spared unless the excess covers every isolated storage. Example: 2 requested, 3
        // present, isolated [writer, x]: the writer is skipped and x is removed.
        if (numOfReplicas < newResults.size()) {
            List<DatanodeStorageInfo> singleStorages = getSingleStoragesToReplace(
                    newResults, results);
            int count = newResults.size() - numOfReplicas;
            boolean allReplaced = count >= singleStorages.size();
            for (DatanodeStorageInfo storage : singleStorages) {
                if (storage.getDatanodeDescriptor().equals(writer)
                        && !allReplaced) {
                    continue;
                }
                newResults.remove(storage);
                LOG.debug("Removing extra isolated target chosen {} for {}",
                        storage, srcName.get());
                if (--count == 0) {
                    return;
                }
            }
        }
    }

    private void replaceIsolatedStorages(Node writer,
                                         List<DatanodeStorageInfo> newResults,
                                         List<DatanodeStorageInfo> storagesToReplace,
                                         DatanodeStorageInfo localStorage) {
        if (storagesToReplace.size() > 0) {
            // Retires the last queued storage, or the one before it when the last belongs to the
            // writer and more than one is queued; nothing happens on an empty queue.
            int removeIndex = storagesToReplace.size() - 1;
            if (removeIndex > 0
                    && storagesToReplace.get(removeIndex)
                    .getDatanodeDescriptor().equals(writer)) {
                --removeIndex;
            }
            DatanodeStorageInfo replaced = storagesToReplace
                    .remove(removeIndex);
            newResults.remove(replaced);
            LOG.debug("Replaced isolated target {} with {} for {}", replaced,
                    localStorage, srcName.get());
        }
    }

    private Node chooseLocalToSelectedNodes(int numOfReplicas,
                                            Set<Node> excludedNodes, long blocksize, int maxNodesPerRack,
                                            List<DatanodeStorageInfo> results, boolean avoidStaleNodes,
                                            EnumMap<StorageType, Integer> storageTypes,
                                            List<DatanodeStorageInfo> newResults) throws NotEnoughReplicasException {
        Node newLocal = null;
        // For each already chosen storage in turn, picks are chained outward from it, each
        // starting from the node picked before, with no random fallback. A null pick moves on to
        // the next chosen storage.
        for (DatanodeStorageInfo storage : results) {
            newLocal = storage.getDatanodeDescriptor();
            while (numOfReplicas > 0) {
                DatanodeStorageInfo nextStorage = chooseLocalStorage(newLocal,
                        excludedNodes, blocksize, maxNodesPerRack, newResults,
                        avoidStaleNodes, storageTypes, false);
                if (nextStorage == null) {
                    break;
                }
                --numOfReplicas;
                if (numOfReplicas == 0) {
                    break;
                }
                newLocal = nextStorage.getDatanodeDescriptor();
            }
            if (numOfReplicas == 0) {
                return newLocal;
            }
        }
        // Returns the node the last pick started from, or null for an empty list. The remaining
        // count is not returned, so the caller derives it from the list's growth.
        return newLocal;
    }

    void verifyMinNodeGroupsPlacement(DatanodeStorageInfo[] targets)
            throws IOException {
        // Fails on an empty array and whenever every target is alone in its network location; a
        // single target always counts as alone, so a one-element array fails too.
        if (targets.length == 0) {
            throw new IOException(
                    "No new targets found in same NonAffinity NodeGroup");
        }
        List<DatanodeStorageInfo> targetsList = Arrays.asList(targets);
        List<DatanodeStorageInfo> singleStorages = getSingleStoragesToReplace(
                targetsList, null);
        if (singleStorages.size() == targets.length) {
            throw new IOException(
                    "All nodes are on isolated NonAffinity NodeGroups. "
                            + Arrays.toString(targets));
        }
    }

    /**
     * Returns, in their original order, the entries of newResults whose location no other entry
     * shares, also checking oldResults when it is non-null. Example: new [a in /g1, b in /g1, c in
     * /g2] with old [d in /g2] gives an empty list, while null old gives [c].
     */
    private List<DatanodeStorageInfo> getSingleStoragesToReplace(
            List<DatanodeStorageInfo> newResults,
            List<DatanodeStorageInfo> oldResults) {
        List<DatanodeStorageInfo> singleStorages = new ArrayList<DatanodeStorageInfo>(
                newResults);
        for (Iterator<DatanodeStorageInfo> it = singleStorages.iterator(); it
                .hasNext(); ) {
            DatanodeStorageInfo singleStorage = it.next();
            String group = singleStorage.getDatanodeDescriptor()
                    .getNetworkLocation();
            boolean remove = false;
            for (DatanodeStorageInfo result : newResults) {
                if (result == singleStorage) {
                    continue;// It's not required to check with itself.
                }
                if (group.equals(result.getDatanodeDescriptor()
                        .getNetworkLocation())) {
                    remove = true;
                    break;
                }
            }
            if (!remove && oldResults != null) {
                for (DatanodeStorageInfo result : oldResults) {
                    if (result == singleStorage) {
                        continue;// It's not required to check with itself.
                    }
                    if (group.equals(result.getDatanodeDescriptor()
                            .getNetworkLocation())) {
                        remove = true;
                        break;
                    }
                }
            }
            if (remove) {
                it.remove();
            }
        }
        return singleStorages;
    }

    @Override
    protected DatanodeStorageInfo chooseLocalStorage(Node localMachine,
                                                     Set<Node> excludedNodes, long blocksize, int maxNodesPerRack,
                                                     List<DatanodeStorageInfo> results, boolean avoidStaleNodes,
                                                     EnumMap<StorageType, Integer> storageTypes, boolean fallBackToRandom)
            throws NotEnoughReplicasException {
        // The parent is always asked with random fallback disabled, whatever fallBackToRandom
        // says, so any fallback comes only from the two steps below.
        DatanodeStorageInfo localStorage = super.chooseLocalStorage(
                localMachine, excludedNodes, blocksize, maxNodesPerRack,
                results, avoidStaleNodes, storageTypes, false);
        if (localStorage != null) {
            LOG.debug("Chosen (group)local target for {}, localNode:{}, chosenTarget:{}",
                    srcName.get(), localMachine, localStorage);
            return localStorage;
        }
        // Next tries a random node inside the local machine's node group.
        DatanodeStorageInfo choosenStorage = chooseLocalNodeGroup(
                (NetworkTopologyWithNodeGroup) clusterMap, localMachine,
                excludedNodes, blocksize, maxNodesPerRack, results,
                avoidStaleNodes, storageTypes);
        if (choosenStorage != null) {
            return choosenStorage;
        }
        // Callers passing false get null and handle the miss themselves; with true the least-used
        // groups are tried, and a NotEnoughReplicasException is thrown if all of them fail.
        if (!fallBackToRandom) {
            return null;
        }
        return chooseFromLeastUsedNodeGroup(excludedNodes, blocksize,
                maxNodesPerRack, results, avoidStaleNodes, storageTypes);
    }

    private DatanodeStorageInfo chooseFromLeastUsedNodeGroup(
            Set<Node> excludedNodes, long blocksize, int maxNodesPerRack,
            List<DatanodeStorageInfo> results, boolean avoidStaleNodes,
            EnumMap<StorageType, Integer> storageTypes)
            throws NotEnoughReplicasException {
        Collection<GroupStat> groupStats = nodeGroupStats
                .getLeastUsedGroupStats();
        // Groups arrive sorted by remaining-capacity percentage, highest first; a group that
        // yields nothing is skipped silently, and the first successful pick wins.
        for (GroupStat groupStat : groupStats) {
            try {
                DatanodeStorageInfo storage = chooseRandom(1,
                        groupStat.getGroupName(), excludedNodes, blocksize,
                        maxNodesPerRack, results, avoidStaleNodes, storageTypes);
                LOG.debug("Chosen target {} from least-used nodegroup '{}' for {}",
                        storage, groupStat, srcName.get());
                return storage;
            } catch (NotEnoughReplicasException e) {
            }
        }
        throw new NotEnoughReplicasException(
                "Not able to find any node in Least used Nodegroups");
    }

    @Override
    protected DatanodeStorageInfo chooseLocalNodeGroup(
            NetworkTopologyWithNodeGroup clusterMap, Node localMachine,
            Set<Node> excludedNodes, long blocksize, int maxNodesPerRack,
            List<DatanodeStorageInfo> results, boolean avoidStaleNodes,
            EnumMap<StorageType, Integer> storageTypes)
            throws NotEnoughReplicasException {
        // Without a local machine there is no group to stay in, so the least-used groups are tried
        // instead, which may throw.
        if (localMachine == null) {
            return chooseFromLeastUsedNodeGroup(excludedNodes, blocksize,
                    maxNodesPerRack, results, avoidStaleNodes, storageTypes);
        }
        try {
            // A miss inside the node group returns null instead of throwing, which lets
            // chooseLocalStorage move on to its next step.
            return chooseRandom(
                    clusterMap.getNodeGroup(localMachine.getNetworkLocation()),
                    excludedNodes, blocksize, maxNodesPerRack, results,
                    avoidStaleNodes, storageTypes);
        } catch (NotEnoughReplicasException e1) {
            return null;
        }
    }

    @Override
    public DatanodeStorageInfo chooseReplicaToDelete(short replicationFactor,
                                                     Collection<DatanodeStorageInfo> moreThanone,
                                                     Collection<DatanodeStorageInfo> exactlyOne,
                                                     List<StorageType> excessTypes,
                                                     Map<String, List<DatanodeStorageInfo>> rackMap) {
        // moreThanone is split by location into storages whose location holds exactly two of them
        // and storages whose location holds any other count.
        List<DatanodeStorageInfo> exactlyTwo = new ArrayList<DatanodeStorageInfo>();
        List<DatanodeStorageInfo> moreThanTwo = new ArrayList<DatanodeStorageInfo>();
        splitIntoTwoOrMoreReplicaGroup(moreThanone, exactlyTwo, moreThanTwo);
        // A replica alone in its location is removed first, since losing it cannot break up a
        // pair.
        DatanodeStorageInfo toDelete = chooseReplicaToDelete(excessTypes,
                exactlyOne);
        if (toDelete != null) {
            return toDelete;
        }
        // A pair member is taken only when the replication factor is 1, when some location holds
        // more than two, or when at least two pairs exist; in the last two cases a location still
        // keeps two replicas afterwards. Otherwise, or when nothing is found, moreThanTwo supplies
        // the choice.
        if (replicationFactor == 1 || !moreThanTwo.isEmpty()
                || exactlyTwo.size() >= 4) {
            toDelete = chooseReplicaToDelete(excessTypes, exactlyTwo);
            if (toDelete != null) {
                return toDelete;
            }
        }
        return chooseReplicaToDelete(excessTypes, moreThanTwo);
    }

    private void splitIntoTwoOrMoreReplicaGroup(
            Collection<DatanodeStorageInfo> storages,
            Collection<DatanodeStorageInfo> exactlyTwo,
            Collection<DatanodeStorageInfo> moreThanTwo) {
        // Grouping uses the network location, the same key this class uses as the group everywhere
        // else.
        Map<String, List<DatanodeStorageInfo>> nodeGroupMap = new HashMap<String, List<DatanodeStorageInfo>>();
        for (DatanodeStorageInfo s : storages) {
            String group = s.getDatanodeDescriptor().getNetworkLocation();
            List<DatanodeStorageInfo> storageList = nodeGroupMap.get(group);
            if (storageList == null) {
                storageList = new ArrayList<DatanodeStorageInfo>();
                nodeGroupMap.put(group, storageList);
            }
            storageList.add(s);
        }
        for (List<DatanodeStorageInfo> storageList : nodeGroupMap.values()) {
            if (storageList.size() == 2) {
                exactlyTwo.addAll(storageList);
            } else {
                moreThanTwo.addAll(storageList);
            }
        }
    }

    @Override
    protected String getRack(DatanodeInfo cur) {
        // Keys by the full network location, matching how this class identifies a node's group.
        return cur.getNetworkLocation();
    }

    @Override
    public boolean isMinimumPlacementCheckRequired() {
        // Makes callers run the minimum-placement check, whose criterion here is at least two
        // replicas sharing a location.
        return true;
    }

    @Override
    public boolean isMovable(Collection<DatanodeInfo> locs,
                             DatanodeInfo source, DatanodeInfo target) {
        return !super.isMovable(locs, source, target);
    }

    @Override
    public BlockPlacementStatus verifyBlockPlacement(DatanodeInfo[] locs,
                                                     int replication, long blockSize, final BlockStoragePolicy storagePolicy) {
        // One replica for a replication of 1 needs no partner and always passes.
        if (replication == 1 && locs.length == 1) {
            return new BlockPlacementStatusNonAffinityNodeGroup(1, 1);
        }
        // An empty location list fails the minimum requirement.
        if (locs.length == 0) {
            return new BlockPlacementStatusNonAffinityNodeGroup(false);
        }
        final Map<String, Integer> groups = new HashMap<String, Integer>();
        for (DatanodeInfo loc : locs) {
            String group = loc.getNetworkLocation();
            Integer count = groups.get(group);
            if (count == null) {
                count = 0;
            }
            groups.put(group, ++count);
        }
        // groups maps each network location to the number of locs found there.
        int currentGroups = groups.size();
        int requiredGroups = 1;
        // When all replicas are in one location, two or more of them pass; a single one fails
        // here.
        if (currentGroups == 1) {
            boolean min2ReplicasInSameGroup = locs.length > 1;
            if (!min2ReplicasInSameGroup) {
                return new BlockPlacementStatusNonAffinityNodeGroup(false);
            }
        }
        if (currentGroups > 1) {
            // Storage types required for the full replication; checkGroup uses them to limit how
            // many nodes each group can usefully contribute.
            List<StorageType> storageTypes = storagePolicy
                    .chooseStorageTypes((short) replication);
            EnumMap<StorageType, Integer> requiredStorageMap = getRequiredStorageTypes(storageTypes);
            List<String> allgroups = new ArrayList<String>(groups.keySet());
            // Sorts locations by replica count, largest first; the first entry must hold at least
            // two replicas or the minimum fails.
            Collections.sort(allgroups, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return groups.get(o1) > groups.get(o2) ? -1 : 1;
                }
            });
            boolean min2ReplicasInSameGroup = groups.get(allgroups.get(0)) >= 2;
            if (!min2ReplicasInSameGroup) {
                return new BlockPlacementStatusNonAffinityNodeGroup(false);
            }
            NetworkTopologyWithNodeGroup clusterMap = (NetworkTopologyWithNodeGroup) this.clusterMap;
            Collection<Node> excluded = Collections.emptyList();
            // Estimates how many groups a correct layout would need, walking from the most
            // populated location.
            requiredGroups = checkGroup(replication, blockSize, requiredGroups,
                    requiredStorageMap, allgroups, clusterMap, excluded);
            // Discounts groups whose replicas are all surplus, so excess replicas do not count as
            // extra spread.
            currentGroups = checkExcessReplicas(locs, replication, groups,
                    currentGroups, allgroups);
        }
        // Example: replication 3 with two replicas in /g1 and one in /g2, where /g1 can host all
        // three; requiredGroups stays 1 and currentGroups is 2, so the status reports one
        // additional group.
        return new BlockPlacementStatusNonAffinityNodeGroup(requiredGroups,
                currentGroups);
    }

    private int checkGroup(int replication, long blockSize,
                           int requiredGroups,
                           EnumMap<StorageType, Integer> requiredStorageMap,
                           List<String> allgroups,
                           NetworkTopologyWithNodeGroup clusterMap,
                           Collection<Node> excluded) {
        // count is how many replicas still need a home. A group with fewer available nodes than
        // that forces one more group; otherwise its usable node count is summed per required
        // storage type and then subtracted from count.
        int count = replication;
        int nodes;
        for (String group : allgroups) {
            nodes = clusterMap.countNumOfAvailableNodes(group, excluded);
            if (nodes < count) {
                ++requiredGroups;
            } else {
                int nodesAvailableInThisGroup = 0;
                GroupStat groupStat = nodeGroupStats.getStat(group);
                Map<StorageType, StorageTypeStats> statsMap = groupStat
                        .getStatsMap();
                for (Map.Entry<StorageType, Integer> entry : requiredStorageMap
                        .entrySet()) {
                    StorageType requiredType = entry.getKey();
                    Integer requiredTypeCount = entry.getValue();
                    StorageTypeStats typeStats = statsMap.get(requiredType);
                    // A storage type the group has no statistics for contributes nothing and adds
                    // no group.
                    if (typeStats == null) {
                        continue;// Storage not available.
                    }
                    int nodesWithStorageType = typeStats.getNodesInService();
                    // Too few in-service nodes of this type, both for the type's need and for the
                    // remaining count, adds a group; otherwise the nodes with room for the block
                    // decide through incRequiredNodeGroups.
                    if (nodesWithStorageType < requiredTypeCount
                            && nodesWithStorageType < count) {
                        ++requiredGroups;
                    } else {
                        nodesWithStorageType = groupStat
                                .getNumNodesAvailableWithSpace(blockSize,
                                        requiredType);
                        requiredGroups = incRequiredNodeGroups(requiredGroups,
                                count, nodesWithStorageType);
                    }
                    // Caps this type's contribution at what the type requires. Example:
                    // requiredTypeCount 3 with 5 nodes having space contributes 3.
                    nodesWithStorageType = nodesWithStorageType > requiredTypeCount ? requiredTypeCount
                            : nodesWithStorageType;
                    nodesAvailableInThisGroup += nodesWithStorageType;
                }
                nodes = nodesAvailableInThisGroup;
            }
            // Stops once the groups walked so far could hold every replica.
            count -= nodes;
            if (count <= 0) {
                break;
            }
        }
        return requiredGroups;
    }

    private int incRequiredNodeGroups(int requiredGroups, int count,
                                      int nodesAvailableWithSpace) {
        // Another group is needed when fewer nodes have room than there are replicas still to
        // place.
        if (nodesAvailableWithSpace < count) {
            ++requiredGroups;
        }
        return requiredGroups;
    }

    private int checkExcessReplicas(DatanodeInfo[] locs, int replication,
                                    final Map<String, Integer> groups, int currentGroups,
                                    List<String> allgroups) {
        // Number of replicas beyond the replication; zero or negative means nothing is discounted.
        int excessReplicas = locs.length - replication;
        // Reversing the largest-first order visits the least populated locations first, so whole
        // small groups are discounted. Example: 4 replicas for replication 3 in /g1 (3) and /g2
        // (1) gives excess 1, /g2 fits, and currentGroups drops from 2 to 1.
        Collections.reverse(allgroups);
        for (String group : allgroups) {
            Integer repls = groups.get(group);
            if (excessReplicas > 0 && repls <= excessReplicas) {
                --currentGroups;
                excessReplicas -= repls;
                if (excessReplicas == 0) {
                    break;
                }
            }
        }
        return currentGroups;
    }

    /**
     * Passes when the two-per-location minimum holds and no more groups are used than required.
     */
    public static class BlockPlacementStatusNonAffinityNodeGroup implements
            BlockPlacementStatus {
        private int requiredGroups = 1;
        private int currentGroups = 1;
        /**
         * The boolean constructor leaves both counts at 1, so its status turns on the flag alone;
         * the int constructor leaves the flag true.
         */
        private boolean minGroupRequirementMet = true;

        public BlockPlacementStatusNonAffinityNodeGroup(int requiredGroups,
                                                        int currentGroups) {
            this.requiredGroups = requiredGroups;
            this.currentGroups = currentGroups;
        }

        public BlockPlacementStatusNonAffinityNodeGroup(
                boolean minGroupRequirementMet) {
            this.minGroupRequirementMet = minGroupRequirementMet;
        }

        @Override
        public boolean isPlacementPolicySatisfied() {
            return minGroupRequirementMet && currentGroups <= requiredGroups;
        }

        @Override
        public boolean isMinimumPlacementSatisfied() {
            return this.minGroupRequirementMet;
        }

        @Override
        public String getErrorDescription() {
            if (isPlacementPolicySatisfied()) {
                return null;
            }
            if (!minGroupRequirementMet) {
                return "Block has not replicated min 2 replicas on same NonAffinity NodeGroup";
            }
            // Example: requiredGroups 1 and currentGroups 3 reads as 2 additional groups.
            return "Block has been replicated on additional "
                    + (currentGroups - requiredGroups)
                    + " NonAffinity Nodegroup(s).";
        }
    }

    @Override
    public void addNode(DatanodeDescriptor d) {
        // Creates the group entry if needed and a fresh per-node storage map, replacing any
        // earlier one for the node, then adds the node's storages to the group totals.
        GroupStat groupStat = nodeGroupStats.addNodeGroup(d.getNetworkLocation());
        groupStat.addNode(d);
        groupStat.add(d);
    }

    @Override
    public void removeNode(DatanodeDescriptor d) {
        GroupStat groupStat = nodeGroupStats.getStat(d.getNetworkLocation());
        if (groupStat == null) {
            return;
        }
        // Statistics are subtracted before the node entry is removed, and the group is dropped
        // once its in-service count reaches zero; a node whose group is not tracked is ignored.
        groupStat.subtract(d);
        groupStat.removeNode(d);
        if (groupStat.getNodesInService() == 0) {
            nodeGroupStats.removeNodeGroup(groupStat.getGroupName());
        }
    }

    @Override
    public void addNodeStat(DatanodeDescriptor d) {
        GroupStat groupStat = nodeGroupStats.getStat(d.getNetworkLocation());
        // A stats update for a node whose group is missing recreates the group and registers the
        // node, so the update is not lost.
        if (groupStat == null) {
            groupStat = nodeGroupStats.addNodeGroup(d.getNetworkLocation());
            groupStat.addNode(d);
        }
        groupStat.add(d);
    }

    @Override
    public void subtractNodeStat(DatanodeDescriptor d) {
        GroupStat groupStat = nodeGroupStats.getStat(d.getNetworkLocation());
        // Only tracked groups are updated; nothing is created on subtraction.
        if (groupStat != null) {
            groupStat.subtract(d);
        }
    }

    private void registerMXBean() {
        // The returned name is kept so unRegisterMXBean can remove the bean.
        nodeGroupMBean = MBeans.register("NameNode",
                "NonAffinityNodeGroupsInfo", nodeGroupStats);
    }

    private void unRegisterMXBean() {
        if (nodeGroupMBean != null) {
            MBeans.unregister(nodeGroupMBean);
        }
    }

    @Override
    public void close() {
        unRegisterMXBean();
    }

    public static class NonAffinityNodeGroupStats implements
            NonAffinityNodeGroupMXBean {
        /**
         * Group name to statistics. Every access locks on this map, and the list getters return
         * copies so callers can iterate without holding the lock.
         */
        private Map<String, GroupStat> statsMap = new HashMap<String, GroupStat>();

        @VisibleForTesting
        public GroupStat getStat(String group) {
            synchronized (statsMap) {
                return statsMap.get(group);
            }
        }

        @VisibleForTesting
        public GroupStat addNodeGroup(String group) {
            synchronized (statsMap) {
                GroupStat groupStat = statsMap.get(group);
                if (groupStat == null) {
                    groupStat = new GroupStat(group);
                    statsMap.put(group, groupStat);
                }
                return groupStat;
            }
        }

        void removeNodeGroup(String group) {
            synchronized (statsMap) {
                statsMap.remove(group);
            }
        }

        Collection<GroupStat> getLeastUsedGroupStats() {
            List<GroupStat> stats = getAllStats();
            // The sort runs on the copy outside the lock and uses GroupStat.compareTo, which puts
            // the highest remaining percentage first.
            Collections.sort(stats);
            return stats;
        }

        List<String> getAllGroupNames() {
            synchronized (statsMap) {
                return new ArrayList<String>(statsMap.keySet());
            }
        }

        private List<GroupStat> getAllStats() {
            synchronized (statsMap) {
                return new ArrayList<GroupStat>(statsMap.values());
            }
        }

        @Override
        public String getNodeGroups() {
            Map<String, Map<String, Object>> info = new HashMap<String, Map<String, Object>>();
            List<GroupStat> allStats = getAllStats();
            for (GroupStat stat : allStats) {
                Map<String, Object> innerInfo = new HashMap<String, Object>();
                innerInfo.put("NodesInService", stat.getNodesInService());
                innerInfo.put("CapacityTotal", stat.getCapacityTotal());
                innerInfo.put("CapacityUsed", stat.getCapacityUsed());
                innerInfo.put("CapacityRemaining", stat.getCapacityRemaining());
                innerInfo.put("CapacityRemainingPercent", stat.getRemainingPercent());
                info.put(stat.getGroupName(), innerInfo);
            }
            // One JSON object keyed by group name, each holding the group's node count and
            // capacity figures.
            return JSON.toString(info);
        }
    }

    public static class GroupStat extends DatanodeStats implements
            Comparable<GroupStat> {
        private String groupName;
        /**
         * Per-node storage-type statistics for this group, guarded by this object's lock through
         * the synchronized methods.
         */
        private Map<DatanodeDescriptor, StorageTypeStatsMap> nodeStorageTypeStats = new HashMap<DatanodeDescriptor, StorageTypeStatsMap>();

        GroupStat(String name) {
            this.groupName = name;
        }

        public String getGroupName() {
            return groupName;
        }

        synchronized void addNode(DatanodeDescriptor node) {
            StorageTypeStatsMap typeStats = new StorageTypeStatsMap();
            nodeStorageTypeStats.put(node, typeStats);
        }

        @Override
        @VisibleForTesting
        public synchronized void add(DatanodeDescriptor node) {
            // The parent updates the group totals. The per-node map is created on demand for a
            // node added without addNode, and only storages not in the FAILED state are counted.
            super.add(node);
            StorageTypeStatsMap statsMap = nodeStorageTypeStats.get(node);
            if (statsMap == null) {
                statsMap = new StorageTypeStatsMap();
                nodeStorageTypeStats.put(node, statsMap);
            }
            for (DatanodeStorageInfo storageInfo : node.getStorageInfos()) {
                if (storageInfo.getState() != DatanodeStorage.State.FAILED) {
                    statsMap.addStorage(storageInfo, node);
                }
            }
        }

        @Override
        @VisibleForTesting
        public synchronized void subtract(DatanodeDescriptor node) {
            super.subtract(node);
            StorageTypeStatsMap statsMap = nodeStorageTypeStats.get(node);
            if (statsMap != null) {
                // The node's map is emptied but kept, so a later add for the same node refills it.
                statsMap.clear();
            }
        }

        synchronized void removeNode(DatanodeDescriptor node) {
            nodeStorageTypeStats.remove(node);
        }

        synchronized List<Map<StorageType, StorageTypeStats>> getNodeStorageTypeStatsMap() {
            List<Map<StorageType, StorageTypeStats>> nodeStorageTypeStasMap = new ArrayList<Map<StorageType, StorageTypeStats>>();
            for (StorageTypeStatsMap map : nodeStorageTypeStats.values()) {
                nodeStorageTypeStasMap.add(map.get());
            }
            return nodeStorageTypeStasMap;
        }

        /**
         * Counts the group's nodes whose remaining capacity for the type is at least twice
         * blockSize. Example: a 128 MB block needs 256 MB free of that type.
         */
        int getNumNodesAvailableWithSpace(long blockSize, StorageType type) {
            List<Map<StorageType, StorageTypeStats>> nodeStorageTypeStatsMap = getNodeStorageTypeStatsMap();
            int count = 0;
            for (Map<StorageType, StorageTypeStats> map : nodeStorageTypeStatsMap) {
                StorageTypeStats typeStats = map.get(type);
                if (typeStats != null
                        && typeStats.getCapacityRemaining() >= (2 * blockSize)) {
                    count += 1;
                }
            }
            return count;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is by group name alone, matching the key used in NonAffinityNodeGroupStats.
            if (obj == null || !(obj instanceof GroupStat)) {
                return false;
            }
            GroupStat o = (GroupStat) obj;
            return (this.groupName.equals(o.groupName));
        }

        @Override
        public int hashCode() {
            return this.groupName.hashCode();
        }

        @Override
        public String toString() {
            return "Group: " + groupName + ", remainingPercent: "
                    + this.getRemainingPercent();
        }

        private double getRemainingPercent() {
            long remaining = getCapacityRemaining();
            long capacity = getCapacityTotal();
            // Remaining capacity as a percentage of total capacity, computed in floating point.
            return ((double) remaining / capacity * 100);
        }

        @Override
        public int compareTo(GroupStat o) {
            // The arguments are swapped so that sorting puts the larger remaining percentage
            // first; this is the order chooseFromLeastUsedNodeGroup relies on.
            return Double.compare(o.getRemainingPercent(),
                    this.getRemainingPercent());
        }
    }

    /**
     * Returns the live statistics object that the callbacks update.
     */
    public NonAffinityNodeGroupStats getNodeGroupStats() {
        return nodeGroupStats;
    }

    /**
     * JMX view of the group statistics, implemented by NonAffinityNodeGroupStats.
     */
    public static interface NonAffinityNodeGroupMXBean {
        String getNodeGroups();
    }
}

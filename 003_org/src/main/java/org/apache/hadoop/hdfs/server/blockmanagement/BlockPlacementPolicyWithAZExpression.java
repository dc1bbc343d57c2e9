/*
 * Places HDFS block replicas across availability zones according to an AZ expression. The
 * expression comes from the file's "system.az.expression" extended attribute, or else from a
 * default built from configuration or the known AZ list. Each request becomes an AZExpression
 * whose per-AZ policies carry replica counts. Placement walks those policies, points the shared
 * AZTopology at one AZ with setAZ, and hands the actual node choice to an inner replication or EC
 * placement policy. Because both inner policies are initialized on that same topology object, each
 * setAZ call must come right before the delegated call it is meant for; verification and
 * excess-replica deletion reuse the same per-AZ counting.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.AddBlockFlag;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.net.AZTopology;
import org.apache.hadoop.hdfs.net.DFSNetworkTopologyWithAZ;
import org.apache.hadoop.hdfs.net.DFSNetworkTopologyWithAZ.InnerNodeWithAZ;
import org.apache.hadoop.hdfs.net.NetworkTopologyWithAZ;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ErasureCodingPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.DataCenterPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.DistributedAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.ExpressionType;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.LocalAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.OneAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.OneRandomAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpressionManager;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpressionManager.PolicyType;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.util.ReflectionUtils;

public class BlockPlacementPolicyWithAZExpression extends BlockPlacementPolicy {

	/**
	 * Topology shared with both inner policies; its current AZ is changed by setAZ before each
	 * delegated placement or deletion call.
	 */
	private AZTopology clusterMap;
	/**
	 * Inner policy for replicated blocks, and for every call that carries no EC policy.
	 */
	private BlockPlacementPolicy azInternalReplicationPolicy;
	/**
	 * Inner policy used when getBlockType reports EC.
	 */
	private BlockPlacementPolicy azInternalECPolicy;
	/**
	 * Value of "dfs.namenode.default.expression"; when unset it is built on first use from the AZ
	 * list and then kept.
	 */
	private String defaultAZExpression;
	/**
	 * Source of randomness for getRandomAZ.
	 */
	private Random rand = new Random();

	@Override
	protected void initialize(Configuration conf, FSClusterStats stats, NetworkTopology topo,
			Host2NodesMap host2datanodeMap) {
		// A null host map is the balancer and mover path, per the message below; topo may be null
		// here, in which case clusterMap is left null.
		if (host2datanodeMap == null) {
			if (null !=topo && !(topo instanceof NetworkTopologyWithAZ)) {
				throw new IllegalArgumentException("Configured cluster topology should be "
						+ NetworkTopologyWithAZ.class.getName() + " for balancer and mover");
			}
			clusterMap = (AZTopology) topo;
			initializeAZInternalPolicy(conf, stats, host2datanodeMap, (NetworkTopology) clusterMap);
		} else {
			// The NameNode path needs the DFS topology variant; any other class is rejected before
			// any field is set.
			if (!(topo instanceof DFSNetworkTopologyWithAZ)) {
				throw new IllegalArgumentException(
						"Configured cluster topology should be " + DFSNetworkTopologyWithAZ.class.getName());
			}
			this.clusterMap = (AZTopology) topo;

			// The EC placement class, if configured at all, must be this class, so EC files also
			// go through the AZ expression.
			Class<?> bppEC = conf.getClass("dfs.block.placement.ec.classname", null);
			if (bppEC != null && !BlockPlacementPolicyWithAZExpression.class.getName().equals(bppEC.getName())) {
				throw new IllegalArgumentException(
						"Disaster recovery policy is enabled, please configure dfs.block.placement.ec.classname with "
								+ BlockPlacementPolicyWithAZExpression.class.getName());
			}
			// Registers the two xattr names in conf before the inner policies are created and
			// initialized from that same conf.
			setxAttributeforAZEcpression(conf);
			initializeAZInternalPolicy(conf, stats, host2datanodeMap, (NetworkTopology) clusterMap);
		}
		// Read on both paths; may be null, in which case createDefaultAZExpression fills it later.
		defaultAZExpression = conf.get("dfs.namenode.default.expression");
	}

	@Override
	public DatanodeStorageInfo[] chooseTarget(String srcPath, int numOfReplicas, Node writer,
			List<DatanodeStorageInfo> chosen, boolean returnChosenNodes, Set<Node> excludedNodes, long blocksize,
			BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags) {
		/* No block type or EC policy is given, so fall back to the replication policy */
		return azInternalReplicationPolicy.chooseTarget(srcPath, numOfReplicas, writer, chosen, returnChosenNodes,
				excludedNodes, blocksize, storagePolicy, flags);
	}

	@Override
	DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas, Node writer, Set<Node> excludedNodes,
			long blocksize, List<DatanodeDescriptor> favoredNodes, BlockStoragePolicy storagePolicy,
			EnumSet<AddBlockFlag> flags) {
		/* No block type or EC policy is given, so fall back to the replication policy */
		return azInternalReplicationPolicy.chooseTarget(src, numOfReplicas, writer, excludedNodes, blocksize,
				favoredNodes, storagePolicy, flags);
	}

	/**
	 * Places a new block: resolves the expression for the file, then either puts all replicas in
	 * one AZ or fills AZ by AZ through addChosen. Any expression, count or EC-layout failure is
	 * logged and yields an empty array rather than an exception.
	 */
	@Override
	DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas, Node writer, Set<Node> excludedNodes,
			long blocksize, List<DatanodeDescriptor> favoredNodes, BlockStoragePolicy storagePolicy,
			EnumSet<AddBlockFlag> flags, Map<String, XAttr> xAttrs, ErasureCodingPolicy ecPolicy) {

		try {
			AZExpression.ExpressionType blockType = getBlockType(ecPolicy);
			BlockPlacementPolicy bppPolicy = blockType == ExpressionType.EC ? this.azInternalECPolicy
					: this.azInternalReplicationPolicy;

			List<String> azList = clusterMap.getAZList();
			AZExpression expression = getReplicaforAZs(src, xAttrs, blockType, numOfReplicas, ecPolicy, azList);

			// Only the first policy decides whether the whole block goes into a single AZ; the
			// other policies play no part in that case.
			DataCenterPolicy azPolicy = expression.getPolicy().get(0);
			List<DatanodeStorageInfo> chosen = new ArrayList<DatanodeStorageInfo>();
			if (azPolicy instanceof OneAZPolicy) {
				// getAZWithMaxSpace returns an empty string when no AZ is healthy, which makes the
				// AZ path just "/".
				clusterMap.setAZ("/" + getAZWithMaxSpace());
				DatanodeStorageInfo chooseTarget[] = bppPolicy.chooseTarget(src, azPolicy.getReplicaCount(), writer,
						excludedNodes, blocksize, favoredNodes, storagePolicy, flags, xAttrs);
				chosen.addAll(Arrays.asList(chooseTarget));
			} else if (azPolicy instanceof OneRandomAZPolicy) {
				clusterMap.setAZ("/" + getRandomAZ());
				DatanodeStorageInfo chooseTarget[] = bppPolicy.chooseTarget(src, azPolicy.getReplicaCount(), writer,
						excludedNodes, blocksize, favoredNodes, storagePolicy, flags, xAttrs);
				chosen.addAll(Arrays.asList(chooseTarget));
			} else {
				addChosen(src, writer, excludedNodes, blocksize, favoredNodes, storagePolicy, flags, xAttrs, bppPolicy,
						expression, chosen);
			}

			// addChosen drops AZs that yield no target, so a shortfall surfaces only here; the
			// exception is caught below and becomes an empty result.
			if (chosen.size() < expression.getMinReplica()) {
				throw new NotEnoughReplicasException("Failed to find minimum replica for file " + src);
			}
			// The gathered targets are passed, together with the writer, to
			// AZExpressionManager.shortPipeline, and its result is returned.
			return AZExpressionManager.getInstance().shortPipeline(chosen, writer);
		} catch (NotEnoughReplicasException | ExecutionException | IOException e) {
			LOG.warn("Failed to choose target", e);
		}
		return new DatanodeStorageInfo[] {};
	}

	/**
	 * Walks the expression's policies in list order and appends each AZ's targets to chosen. An AZ
	 * that yields nothing is retried on its fallback AZs in order, and the first fallback that
	 * yields any target wins. If every attempt is empty the policy adds nothing and no exception
	 * is raised here.
	 */
	private void addChosen(String src, Node writer, Set<Node> excludedNodes, long blocksize,
			List<DatanodeDescriptor> favoredNodes, BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags,
			Map<String, XAttr> xAttrs, BlockPlacementPolicy bppPolicy, AZExpression expression,
			List<DatanodeStorageInfo> chosen) {
		for (int i = 0; i < expression.getPolicy().size(); i++) {
			DataCenterPolicy azPolicy = expression.getPolicy().get(i);
			DatanodeStorageInfo[] chooseTarget;
			// A local-AZ policy targets the writer's own AZ, which needs a writer.
			if (azPolicy instanceof LocalAZPolicy && writer != null) {
				clusterMap.setAZ("/" + DFSNetworkTopologyWithAZ.getAZPath(writer));
				chooseTarget = bppPolicy.chooseTarget(src, azPolicy.getReplicaCount(), writer, excludedNodes, blocksize,
						favoredNodes, storagePolicy, flags, xAttrs);
			} else {
				clusterMap.setAZ("/" + ((DistributedAZPolicy) azPolicy).getAZName());
				chooseTarget = bppPolicy.chooseTarget(src, azPolicy.getReplicaCount(), writer, excludedNodes, blocksize,
						favoredNodes, storagePolicy, flags, xAttrs);
			}
			// The fallback list may hold the ONE_AZ and ONE_RANDOM_AZ tokens, which resolve at
			// retry time to the healthy AZ with most space or to a random healthy AZ.
			if (chooseTarget.length == 0) {
				for (String az : azPolicy.getFallbackAZ()) {
					String azName;
					if (az.equals(PolicyType.ONE_AZ.toString())) {
						azName = "/" + getAZWithMaxSpace();
					} else if (az.equals(PolicyType.ONE_RANDOM_AZ.toString())) {
						azName = "/" + getRandomAZ();
					} else {
						azName = "/" + az;
					}
					clusterMap.setAZ(azName);
					chooseTarget = bppPolicy.chooseTarget(src, azPolicy.getReplicaCount(), writer, excludedNodes,
							blocksize, favoredNodes, storagePolicy, flags, xAttrs);
					if (chooseTarget.length != 0)
						break;
				}

			}
			if (chooseTarget.length != 0) {
				chosen.addAll(Arrays.asList(chooseTarget));
			}
		}
	}

	/**
	 * Chooses additional targets for a block given the storages already chosen. It computes how
	 * many replicas each AZ still lacks under the expression, then asks the inner policy for at
	 * most that many per AZ until numOfReplicas is met.
	 */
	@Override
	public DatanodeStorageInfo[] chooseTarget(String srcPath, int numOfReplicas, Node writer,
			List<DatanodeStorageInfo> chosen, boolean returnChosenNodes, Set<Node> excludedNodes, long blocksize,
			BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags, Map<String, XAttr> xAttrs,
			boolean disableFallback, ErasureCodingPolicy ecPolicy) {
		AZExpression.ExpressionType blockType = getBlockType(ecPolicy);
		List<DatanodeStorageInfo> chooseTarget = new ArrayList<>(numOfReplicas);
		try {
			BlockPlacementPolicy bppPolicy = blockType == ExpressionType.EC ? this.azInternalECPolicy
					: this.azInternalReplicationPolicy;
			String localAZ = AZExpressionManager.getInstance().getLocalAZ(xAttrs);

			List<String> azList = clusterMap.getAZList();
			// The expression is sized on the block's full width. For replication that is the new
			// plus the already chosen replicas, e.g. 1 asked with 2 chosen gives 3; for EC it is
			// the data plus parity units.
			int rep = blockType == ExpressionType.REP ? (numOfReplicas + chosen.size())
					: ecPolicy.getNumDataUnits() + ecPolicy.getNumParityUnits();
			AZExpression expression = getReplicaforAZs(srcPath, xAttrs, blockType, rep, ecPolicy, azList);

			Map<String, Integer> replicaAvailable = getAvailableReplicaForAZ(chosen);
			// Maps each AZ to the replicas it still lacks; with a requiredRep of 0,
			// clearReplicaDiff never empties this map.
			Map<String, Integer> requiredReplica = minRequiredReplica(replicaAvailable, expression, localAZ, 0);

			// The map is a HashMap, so AZs are visited in no set order; once numOfReplicas is used
			// up, the remaining AZs get nothing.
			for (Map.Entry<String, Integer> azEntry : requiredReplica.entrySet()) {
				String azName = '/' + azEntry.getKey();
				clusterMap.setAZ(azName);

				int azReqRep = azEntry.getValue();
				// When the AZ still needs more replicas than the caller asked for, only the number
				// asked for is requested here. For example, 3 required with 2 asked gives 2; 2
				// required with 3 asked gives 2.
				int numRep = azReqRep > numOfReplicas ? numOfReplicas : azReqRep;

				// Only the already chosen storages in this AZ are passed, so the inner policy sees
				// just this AZ's existing replicas.
				List<DatanodeStorageInfo> azChosen = chosenList(chosen, azName, new ArrayList<DatanodeStorageInfo>());

				DatanodeStorageInfo[] targets = bppPolicy.chooseTarget(srcPath, numRep, writer, azChosen,
						returnChosenNodes, excludedNodes, blocksize, storagePolicy, flags, xAttrs, disableFallback,
						ecPolicy);

				numOfReplicas -= targets.length;
				chooseTarget.addAll(Arrays.asList(targets));

				if (numOfReplicas <= 0) {
					break;
				}
			}
		} catch (NotEnoughReplicasException | ExecutionException | IOException e) {
			LOG.warn("Failed to choose target", e);
			return new DatanodeStorageInfo[] {};
		}
		// Chosen storages are appended after the new ones, skipping any the inner policy already
		// returned.
		if (returnChosenNodes) {
			for (DatanodeStorageInfo storage : chosen) {
				if (!chooseTarget.contains(storage)) {
					chooseTarget.add(storage);
				}
			}
		}
		return chooseTarget.toArray(new DatanodeStorageInfo[] {});
	}

	/**
	 * Copies into azChosen, and returns it, each storage from chosen whose datanode lies in
	 * azName.
	 */
	private List<DatanodeStorageInfo> chosenList(List<DatanodeStorageInfo> chosen, String azName,
			List<DatanodeStorageInfo> azChosen) {
		for (DatanodeStorageInfo node : chosen) {
			// Matching is by the whole AZ path component of the network location.
			if (DFSNetworkTopologyWithAZ.isInAZ(node.getDatanodeDescriptor().getNetworkLocation(), azName)) {
				azChosen.add(node);
			}
		}
		return azChosen;
	}

	/**
	 * Judges a block's locations against the expression. The status is satisfied when no AZ lacks
	 * replicas, and an expression error becomes a status carrying only the message.
	 */
	@Override
	public BlockPlacementStatus verifyBlockPlacement(DatanodeInfo[] locs, int numOfReplicas, long blockSize,
			BlockStoragePolicy storagePolicy, Map<String, XAttr> xAttrs, boolean strictVerify,
			ErasureCodingPolicy ecPolicy) {
		AZExpression.ExpressionType blockType = getBlockType(ecPolicy);
		List<String> azList = clusterMap.getAZList();

		try {
			AZExpression expression = getReplicaforAZs(null, xAttrs, blockType, numOfReplicas, ecPolicy, azList);

			Map<String, Integer> replicaAvailable = getAvailableReplicaForAZ(locs);
			// Passing numOfReplicas lets clearReplicaDiff empty the map when the capped per-AZ
			// counts add up to exactly that number.
			Map<String, Integer> requiredReplica = minRequiredReplica(replicaAvailable, expression,
					AZExpressionManager.getInstance().getLocalAZ(xAttrs), numOfReplicas);

			return new BlockPlacementStatusWithAZ(requiredReplica, requiredReplica.isEmpty(), locs.length,
					expression.getMinReplica());
		} catch (NotEnoughReplicasException | ExecutionException | IOException e) {
			return new BlockPlacementStatusWithAZ(e.getMessage());
		}
	}

	@Override
	public List<DatanodeStorageInfo> chooseReplicasToDelete(Collection<DatanodeStorageInfo> availableReplicas,
			Collection<DatanodeStorageInfo> delCandidates, int expectedNumOfReplicas, List<StorageType> excessTypes,
			DatanodeDescriptor addedNode, DatanodeDescriptor delNodeHint) {

		/* No block type or EC policy is given, so fall back to the replication policy */
		return azInternalReplicationPolicy.chooseReplicasToDelete(availableReplicas, delCandidates,
				expectedNumOfReplicas, excessTypes, addedNode, delNodeHint);
	}

	/**
	 * Picks replicas to delete AZ by AZ. It works out how many replicas each AZ holds beyond what
	 * the expression assigns it, and lets the inner policy trim only within AZs that have such a
	 * surplus.
	 */
	@Override
	public List<DatanodeStorageInfo> chooseReplicasToDelete(Collection<DatanodeStorageInfo> availableReplicas,
			Collection<DatanodeStorageInfo> delCandidates, int expectedNumOfReplicas, List<StorageType> excessTypes,
			DatanodeDescriptor addedNode, DatanodeDescriptor delNodeHint, Map<String, XAttr> xAttrs,
			ErasureCodingPolicy ecPolicy) {
		AZExpression.ExpressionType blockType = getBlockType(ecPolicy);

		try {
			List<String> azList = clusterMap.getAZList();
			AZExpression expression = getReplicaforAZs(null, xAttrs, blockType, expectedNumOfReplicas, ecPolicy,
					azList);

			BlockPlacementPolicy bppPolicy = blockType == ExpressionType.EC ? this.azInternalECPolicy
					: this.azInternalReplicationPolicy;
			Map<String, Integer> replicaAvailable = getAvailableReplicaForAZ(availableReplicas);
			// Called only for its side effect: it lowers each AZ's count in replicaAvailable by
			// the share the expression gives that AZ, leaving the surplus. For AZ1[2] with 3
			// replicas in AZ1 the entry becomes 1, while AZs the expression does not name keep
			// their full count.
			minRequiredReplica(replicaAvailable, expression, AZExpressionManager.getInstance().getLocalAZ(xAttrs), 0);

			List<DatanodeStorageInfo> chooseTarget = new ArrayList<>();
			for (Map.Entry<String, Integer> azEntry : replicaAvailable.entrySet()) {
				if (azEntry.getValue() < 1) {
					continue;
				}
				String azName = '/' + azEntry.getKey();

				List<DatanodeStorageInfo> availableReplicasInAZ = new ArrayList<>();
				for (DatanodeStorageInfo storage : availableReplicas) {
					if (DFSNetworkTopologyWithAZ.isInAZ(storage.getDatanodeDescriptor().getNetworkLocation(), azName)) {
						availableReplicasInAZ.add(storage);
					}
				}
				List<DatanodeStorageInfo> delCandidatesForAZ = new ArrayList<>();
				for (DatanodeStorageInfo storage : delCandidates) {
					if (DFSNetworkTopologyWithAZ.isInAZ(storage.getDatanodeDescriptor().getNetworkLocation(), azName)) {
						delCandidatesForAZ.add(storage);
					}
				}
				// An AZ is skipped when it has no delete candidates, unless the deletion hint node
				// lies in that AZ.
				if (delCandidatesForAZ.size() <= 0 && (delNodeHint == null
						|| !DFSNetworkTopologyWithAZ.getAZPath(delNodeHint).equals(azEntry.getKey()))) {
					continue;
				}
				// For replication the inner policy gets the number to keep in this AZ, e.g. 3
				// replicas with a surplus of 1 gives 2. EC blocks always pass 1.
				int repl = (blockType == ExpressionType.REP ? (availableReplicasInAZ.size() - azEntry.getValue()) : 1);
				clusterMap.setAZ(azName);

				List<DatanodeStorageInfo> chooseReplicasToDelete = bppPolicy.chooseReplicasToDelete(availableReplicasInAZ,
						delCandidatesForAZ, repl, excessTypes, addedNode, delNodeHint);
				// A null result from the inner policy counts as nothing to delete.
				if (chooseReplicasToDelete != null) {
					chooseTarget.addAll(chooseReplicasToDelete);
				}
			}

			return chooseTarget;
		} catch (NotEnoughReplicasException | ExecutionException | IOException e) {
			LOG.warn("Failed to choose target", e);
			return new ArrayList<>(0);
		}
	}

	/**
	 * Allows a move only inside one AZ, where the replication policy decides; any cross-AZ move is
	 * refused. StringUtils.equals also treats two null AZ paths as equal.
	 */
	@Override
	public boolean isMovable(Collection<DatanodeInfo> candidates, DatanodeInfo source, DatanodeInfo target) {
		String sourceAz = DFSNetworkTopologyWithAZ.getAZPath(source.getNetworkLocation());
		String targetAz = DFSNetworkTopologyWithAZ.getAZPath(target.getNetworkLocation());
		if (StringUtils.equals(targetAz, sourceAz)) {
			return azInternalReplicationPolicy.isMovable(candidates, source, target);
		}
		return false;
	}

	/**
	 * Closes both inner policies before this one.
	 */
	@Override
	public void close() {
		this.azInternalECPolicy.close();
		this.azInternalReplicationPolicy.close();
		super.close();
	}


	@Override
	public BlockPlacementStatus verifyBlockPlacement(DatanodeInfo[] locs, int numOfReplicas, long blockSize,
			BlockStoragePolicy storagePolicy) {
		return azInternalReplicationPolicy.verifyBlockPlacement(locs, numOfReplicas, blockSize, storagePolicy);
	}

	/**
	 * Returns the name of the healthy topology child with the most available space; ties keep the
	 * first one seen, and the result is empty if none is healthy. For spaces 10 (healthy), 30
	 * (unhealthy) and 20 (healthy), the 20 one wins. The cast assumes each child is an
	 * InnerNodeWithAZ.
	 */
	private String getAZWithMaxSpace() {
		List<Node> children = clusterMap.getChildren();
		double maxSpace = -1;
		Node az = null;

		for (Node n : children) {
			InnerNodeWithAZ node = (InnerNodeWithAZ) n;
			if (maxSpace < node.getAvailableSpace() && node.isHealthy()) {
				maxSpace = node.getAvailableSpace();
				az = n;
			}
		}

		return az == null ? "" : az.getName();
	}

	/**
	 * Picks a random healthy child. The list is copied so that unhealthy picks can be removed
	 * without touching the topology's own list, which gives each child at most one try. Returns an
	 * empty string when none is healthy.
	 */
	private String getRandomAZ() {
		List<Node> children = new ArrayList<>();
		children.addAll(clusterMap.getChildren());
		Node az = null;

		while (children.size() > 0) {

			az = children.get(rand.nextInt(children.size()));
			InnerNodeWithAZ node = (InnerNodeWithAZ) az;
			if (node.isHealthy()) {
				return az.getName();
			}
			children.remove(az);
		}

		return "";
	}

	/**
	 * Computes, per AZ, the replicas still missing under the expression, and as a side effect
	 * consumes replicaAvailable down to each AZ's surplus. A single-AZ first policy is charged
	 * against the AZ that already holds most replicas; otherwise getRep walks every policy.
	 */
	private Map<String, Integer> minRequiredReplica(Map<String, Integer> replicaAvailable, AZExpression expression,
			String localAZ, int requiredRep) {
		int totalAvailable = 0;
		Map<String, Integer> replicaDiff = new HashMap<>();
		DataCenterPolicy azPolicy = expression.getPolicy().get(0);

		if (azPolicy instanceof OneAZPolicy || azPolicy instanceof OneRandomAZPolicy) {
			return getMiniRequiredRepForOneAZ(azPolicy, replicaDiff, replicaAvailable);
		}

		return getRep(replicaAvailable, expression, localAZ, requiredRep, totalAvailable, replicaDiff);
	}

	/**
	 * For each policy it resolves the AZ (the local AZ for a local policy), records any shortfall
	 * in replicaDiff, and adds the capped present count to totalAvailable. Example: AZ1[2],AZ2[1]
	 * with one replica in each leaves AZ1 short by 1 and gives a total of 2; with requiredRep 3
	 * the result is {AZ1=1}.
	 */
	private Map<String, Integer> getRep(Map<String, Integer> replicaAvailable, AZExpression expression, String localAZ,
			int requiredRep, int totalAvailable, Map<String, Integer> replicaDiff) {
		for (int i = 0; i < expression.getPolicy().size(); i++) {
			DataCenterPolicy azPolicy = expression.getPolicy().get(i);
			String azName = updateName(localAZ, azPolicy);
			Integer existingReplica = replicaAvailable.get(azName);

			// An AZ with no replicas looks to its fallbacks: the first fallback AZ holding any
			// replica takes the shortfall instead, and if none does, the whole count is owed by
			// the AZ itself.
			if (existingReplica == null) {
				if (azPolicy.getFallbackAZ().isEmpty()) {
					replicaDiff.put(azName, azPolicy.getReplicaCount());
				}

				boolean foundFallback = false;
				for (String fallbackAZ : azPolicy.getFallbackAZ()) {
					if (fallbackAZ.equals(PolicyType.ONE_AZ.toString())
							|| fallbackAZ.equals(PolicyType.ONE_RANDOM_AZ.toString())) {
						// A single-AZ fallback token ends the walk at once; the result is the
						// single-AZ computation added to what replicaDiff already holds, and later
						// policies are not counted.
						return getMiniRequiredRepForOneAZ(azPolicy, replicaDiff, replicaAvailable);
					} else {
						if (updatediff(replicaAvailable, fallbackAZ, replicaDiff, azPolicy)) {
							foundFallback = true;
							break;
						}
					}
				}
				checkFoundationFallBack(replicaDiff, azPolicy, azName, foundFallback);
			}
			// Does work only when the AZ already has replicas, so it adds nothing for an AZ
			// handled through its fallbacks.
			totalAvailable = updateTotalAvail(replicaAvailable, totalAvailable, replicaDiff, azPolicy, azName,
					existingReplica);
		}
		clearReplicaDiff(requiredRep, totalAvailable, replicaDiff);
		return replicaDiff;
	}

	private int updateTotalAvail(Map<String, Integer> replicaAvailable, int totalAvailable,
			Map<String, Integer> replicaDiff, DataCenterPolicy azPolicy, String azName, Integer existingReplica) {
		if (existingReplica != null) {
			updatediff(replicaAvailable, azName, replicaDiff, azPolicy);
			totalAvailable = updateTotalAvaliable(totalAvailable, azPolicy, existingReplica);
		}
		return totalAvailable;
	}

	/**
	 * Only a positive requiredRep can clear the map; placement and deletion pass 0, so they keep
	 * every shortfall.
	 */
	private void clearReplicaDiff(int requiredRep, int totalAvailable, Map<String, Integer> replicaDiff) {
		if (requiredRep > 0 && totalAvailable == requiredRep) {
			replicaDiff.clear();
		}
	}

	/**
	 * A local policy maps to the local AZ from the xattrs, which may be null; any other policy is
	 * cast to DistributedAZPolicy for its AZ name.
	 */
	private String updateName(String localAZ, DataCenterPolicy azPolicy) {
		String azName;
		if (azPolicy instanceof LocalAZPolicy) {
			azName = checkLocalAZ(localAZ);
		} else {
			azName = ((DistributedAZPolicy) azPolicy).getAZName();
		}
		return azName;
	}


	/**
	 * Adds the present replicas capped at the policy's count: 3 present with a count of 2 adds 2,
	 * and 1 present adds 1.
	 */
	private int updateTotalAvaliable(int totalAvailable, DataCenterPolicy azPolicy, Integer existingReplica) {
		if (existingReplica < azPolicy.getReplicaCount()) {
			totalAvailable += existingReplica;
		} else {
			totalAvailable += azPolicy.getReplicaCount();
		}
		return totalAvailable;
	}

	private void checkFoundationFallBack(Map<String, Integer> replicaDiff, DataCenterPolicy azPolicy, String azName,
			boolean foundFallback) {
		if (!foundFallback) {
			replicaDiff.put(azName, azPolicy.getReplicaCount());
		}
	}

	private String checkLocalAZ(String localAZ) {
		String azName = null;
		if (localAZ != null) {
			azName = localAZ;
		}
		return azName;
	}

	/**
	 * Charges one policy's count against an AZ's replicas and returns false if the AZ holds none.
	 * Otherwise it records any shortfall, summing when several policies hit the same AZ, and
	 * lowers the AZ's count to what is left. With 1 present and a count of 3, the diff grows by 2
	 * and the count becomes 0; with 5 present, the count becomes 2.
	 */
	private boolean updatediff(Map<String, Integer> replicaAvailable, String azName, Map<String, Integer> replicaDiff,
			DataCenterPolicy azPolicy) {
		Integer existingReplica = replicaAvailable.get(azName);
		if (existingReplica == null) {
			return false;
		}

		if (existingReplica < azPolicy.getReplicaCount()) {
			Integer diff = replicaDiff.get(azName);
			if (diff != null) {
				replicaDiff.put(azName, diff + (azPolicy.getReplicaCount() - existingReplica));
			} else {
				replicaDiff.put(azName, azPolicy.getReplicaCount() - existingReplica);
			}
			replicaAvailable.put(azName, 0);
		} else {
			replicaAvailable.put(azName, existingReplica - azPolicy.getReplicaCount());
		}
		return true;
	}

	/**
	 * Takes the AZ with most existing replicas (the first seen on ties) and charges the policy's
	 * count to it. With no existing replicas nothing is added, so the returned map holds only what
	 * it held before.
	 */
	private Map<String, Integer> getMiniRequiredRepForOneAZ(DataCenterPolicy azPolicy,
			Map<String, Integer> replicaDiff, Map<String, Integer> replicaAvailable) {
		Map.Entry<String, Integer> azWithReplica = null;
		for (Map.Entry<String, Integer> entry : replicaAvailable.entrySet()) {
			if (azWithReplica == null || azWithReplica.getValue() < entry.getValue()) {
				azWithReplica = entry;
			}
		}
		if (azWithReplica != null) {
			int existingReplica = azWithReplica.getValue();
			if (azPolicy.getReplicaCount() > existingReplica) {
				replicaDiff.put(azWithReplica.getKey(), azPolicy.getReplicaCount() - existingReplica);
				replicaAvailable.put(azWithReplica.getKey(), 0);
			} else {
				replicaAvailable.put(azWithReplica.getKey(), existingReplica - azPolicy.getReplicaCount());
			}
		}
		return replicaDiff;
	}

	/**
	 * Counts storages per AZ path; an AZ without storages has no entry rather than a zero.
	 */
	private Map<String, Integer> getAvailableReplicaForAZ(Collection<DatanodeStorageInfo> chosen) {
		Map<String, Integer> azs = new HashMap<>();
		for (DatanodeStorageInfo dn : chosen) {
			String az = DFSNetworkTopologyWithAZ.getAZPath(dn.getDatanodeDescriptor());
			azs.put(az, azs.containsKey(az) ? azs.get(az) + 1 : 1);
		}
		return azs;
	}

	/**
	 * Same per-AZ count for plain nodes, used by verifyBlockPlacement.
	 */
	private Map<String, Integer> getAvailableReplicaForAZ(Node[] chosen) {
		Map<String, Integer> azs = new HashMap<>();
		for (Node dn : chosen) {
			String az = DFSNetworkTopologyWithAZ.getAZPath(dn);
			azs.put(az, azs.containsKey(az) ? azs.get(az) + 1 : 1);
		}
		return azs;
	}

	/**
	 * Builds the sized expression for one block. It picks the entry of the block's type from the
	 * file's expression, or from the default when the file has none, then sets per-AZ counts. EC
	 * spreads data plus parity units with at most the parity count per AZ. Replication subtracts
	 * the written counts from the requested replicas and hands any remainder to non-strict AZs.
	 */
	private AZExpression getReplicaforAZs(String src, Map<String, XAttr> xAttrs,
			AZExpression.ExpressionType blockType, int numOfReplicas, ErasureCodingPolicy ecPolicy, List<String> azList)
					throws NotEnoughReplicasException, ExecutionException, IOException {
		AZExpression expObj = null;
		String expression = null;
		expression = getAZExpression(xAttrs);
		List<AZExpression> azExpressionObject = new ArrayList<AZExpression>();
		if (expression == null) {
			azExpressionObject.add(handleDefaultExpression(blockType));
		} else {
			azExpressionObject = AZExpressionManager.getInstance().getAZExpressionObject(expression);
		}

		for (AZExpression exp : azExpressionObject) {
			// The first entry whose type matches is taken, and its current counts are reset before
			// sizing.
			if (exp.getType().equals(blockType)) {
				expObj = exp;
				expObj.resetCurrentReplica();
				break;
			}
		}
		expObj = resetReplica(blockType, expObj, azExpressionObject);

		// A file expression with no entry for this block type falls back to the default
		// expression.
		if (expObj == null) {
			expObj = handleDefaultExpression(blockType);
		}

		int i = 0;

		if (expObj.getPolicy().get(0) instanceof OneAZPolicy
				|| expObj.getPolicy().get(0) instanceof OneRandomAZPolicy) {

			DataCenterPolicy policy = expObj.getPolicy().get(0);
			checkBlockType(blockType, numOfReplicas, ecPolicy, policy);

		} else {
			switch (blockType) {
			case EC:
				// Example: RS 6+3 over 3 AZs gives 3 per AZ with nothing left over; over one AZ,
				// the single policy gets 3 here and the other 6 through ifReplicaExists.
				int maxBlock = validateECPolicy(src, ecPolicy, expObj.getPolicy().size());
				numOfReplicas = ecPolicy.getNumDataUnits() + ecPolicy.getNumParityUnits();
				i = 0;
				while (i < expObj.getPolicy().size() && numOfReplicas > 0) {
					expObj.getPolicy().get(i).incrementReplicaCount(maxBlock);
					numOfReplicas -= maxBlock;
					i++;
				}
				ifReplicaExists(numOfReplicas, expObj);
				break;
			case REP:
				// isStrict stays true only if every policy visited before the requested count runs
				// out is strict.
				boolean isStrict = true;
				i = 0;
				while (i < expObj.getPolicy().size() && numOfReplicas > 0) {
					DataCenterPolicy dataCenterPolicy = expObj.getPolicy().get(i);
					numOfReplicas -= dataCenterPolicy.getReplicaCount();
					isStrict = updateStrict(isStrict, dataCenterPolicy);
					i++;
				}
				// A positive remainder means the expression assigns fewer replicas than requested;
				// e.g. 5 requested against AZ1[2],AZ2[1] leaves 2.
				updatePolicy(numOfReplicas, expObj, isStrict);
				break;
			default:
				throw new IllegalArgumentException("Invalid replication policy");
			}
		}
		return expObj;
	}

	/**
	 * Sizes a single-AZ policy. EC adds the full data plus parity width. A non-strict replication
	 * policy is topped up to numOfReplicas, e.g. a count of 1 with 3 requested adds 2, and a
	 * strict one is left as written.
	 */
	private void checkBlockType(ExpressionType blockType, int numOfReplicas, ErasureCodingPolicy ecPolicy,
			DataCenterPolicy policy) {
		switch (blockType) {
		case EC:
			policy.incrementReplicaCount(ecPolicy.getNumDataUnits() + ecPolicy.getNumParityUnits());
			break;
		case REP:
			if (!policy.isStrict())
				policy.incrementReplicaCount((policy.getReplicaCount() > numOfReplicas) ? 0
						: numOfReplicas - policy.getReplicaCount());
			break;
		default:
			throw new IllegalArgumentException("Invalid replication policy");
		}
	}

	private AZExpression resetReplica(AZExpression.ExpressionType blockType, AZExpression expObj,
			List<AZExpression> azExpressionObject) {
		for (AZExpression exp : azExpressionObject) {
			if (exp.getType().equals(blockType)) {
				expObj = exp;
				expObj.resetCurrentReplica();
				break;
			}
		}
		return expObj;
	}

	/**
	 * xAttrs must not be null. Returns the first non-null value of "system.az.expression" decoded
	 * as UTF-8, or null if there is none.
	 */
	private String getAZExpression(Map<String, XAttr> xAttrs) {
		String expression = null;
		for (Map.Entry<String, XAttr> entry : xAttrs.entrySet()) {
			if (!entry.getKey().equals("system.az.expression")) {
				continue;
			}
			byte[] value = entry.getValue().getValue();
			if (value != null) {
				expression = new String(value, Charset.forName("UTF-8"));
				break;
			}
		}
		return expression;
	}

	/**
	 * Shuffles the policy list in place, which also changes the AZ order later used by addChosen,
	 * then hands out the leftover units one at a time, round-robin.
	 */
	private void ifReplicaExists(int numOfReplicas, AZExpression expObj) {
		if (numOfReplicas > 0) {
			Collections.shuffle(expObj.getPolicy());
			int i = 0;
			while (numOfReplicas > 0) {
				expObj.getPolicy().get(i).incrementReplicaCount(1);
				numOfReplicas--;
				i++;
				i = checkSize(expObj, i);
			}
		}
	}

	/**
	 * Leftover replicas go only to non-strict AZs. With several policies, the non-strict AZ with
	 * most available space among those found in the topology is chosen, with later ones winning
	 * ties; with a single policy, that policy takes all of them.
	 */
	private void updatePolicy(int numOfReplicas, AZExpression expObj, boolean isStrict) {
		if (!isStrict && numOfReplicas > 0 && expObj.getPolicy().size() != 1) {

			double maxSpace = -1;
			Node finalAZ = null;
			for (int i = 0; i < expObj.getPolicy().size(); i++) {
				DataCenterPolicy dataCenterPolicy = expObj.getPolicy().get(i);
				String azName = ((DistributedAZPolicy) dataCenterPolicy).getAZName();
				InnerNodeWithAZ node = (InnerNodeWithAZ) clusterMap.getNodeByName("/" + azName);

				if (node != null) {
					if (!dataCenterPolicy.isStrict()) {
						if (maxSpace == -1) {
							maxSpace = node.getAvailableSpace();
							finalAZ = node;
						} else if (node.getAvailableSpace() >= maxSpace) {
							maxSpace = node.getAvailableSpace();
							finalAZ = node;
						}
					}
				}
			}
			distributeReplicasToAZs(numOfReplicas, expObj, finalAZ);
		} else if (!isStrict && numOfReplicas > 0 && expObj.getPolicy().size() == 1) {
			DataCenterPolicy blockPolicy = expObj.getPolicy().get(0);
			blockPolicy.incrementReplicaCount(numOfReplicas);
		}
	}

	/**
	 * The chosen AZ takes numOfReplicas / nonStrictCount + 1, or everything if it is the only
	 * non-strict AZ; the rest go one at a time, round-robin, to the other non-strict AZs. With 5
	 * leftover and 2 non-strict AZs, it gets 3 and the other AZ gets 2.
	 */
	private void distributeReplicasToAZs(int numOfReplicas, AZExpression expObj, Node finalAZ) {

		int numberOfNonStrictAzs = numofNonStrictAZ(expObj);
		int maxAZReplica = (numberOfNonStrictAzs == 1) ? numOfReplicas : numOfReplicas / numberOfNonStrictAzs + 1;
		numOfReplicas -= maxAZReplica;
		for (DataCenterPolicy policy : expObj.getPolicy()) {
			DistributedAZPolicy distributedAZPolicy = (DistributedAZPolicy) policy;
			if (finalAZ != null && !policy.isStrict() && distributedAZPolicy.getAZName().equals(finalAZ.getName())) {
				policy.incrementReplicaCount(maxAZReplica);
			}
		}
		int j = 0;
		// This loop is skipped when finalAZ is null, and otherwise ends once the other non-strict
		// AZs besides finalAZ have taken the rest.
		while (finalAZ != null && numOfReplicas > 0) {

			DataCenterPolicy blockPolicy = expObj.getPolicy().get(j);
			DistributedAZPolicy distributedAZPolicy = (DistributedAZPolicy) blockPolicy;
			if (finalAZ != null && !blockPolicy.isStrict()
					&& !distributedAZPolicy.getAZName().equals(finalAZ.getName())) {
				blockPolicy.incrementReplicaCount(1);
				numOfReplicas--;
			}
			j++;
			j = checkSize(expObj, j);
		}
	}


	private boolean updateStrict(boolean isStrict, DataCenterPolicy dataCenterPolicy) {
		if (isStrict)
			isStrict = dataCenterPolicy.isStrict();
		return isStrict;
	}

	private int numofNonStrictAZ(AZExpression expObj) {

		int nonStricts = 0;
		for (DataCenterPolicy policy : expObj.getPolicy()) {
			if (!policy.isStrict()) {
				nonStricts++;
			}
		}
		return nonStricts;
	}


	/**
	 * Wraps an index back to 0 at the end of the policy list.
	 */
	private int checkSize(AZExpression expObj, int i) {
		if (i == expObj.getPolicy().size()) {
			i = 0;
		}
		return i;
	}

	/**
	 * Builds the default expression if needed, parses it, and returns the entry whose type
	 * matches, taking the second entry whenever the first does not match.
	 */
	private AZExpression handleDefaultExpression(ExpressionType blockType)
			throws ExecutionException, NotEnoughReplicasException, IOException {
		createDefaultAZExpression();
		AZExpression expObj;
		List<AZExpression> defaultAZExpressionObj = AZExpressionManager.getInstance()
				.getAZExpressionObject(defaultAZExpression);
		if (defaultAZExpressionObj.get(0).getType().equals(blockType)) {
			expObj = defaultAZExpressionObj.get(0);
		} else {
			expObj = defaultAZExpressionObj.get(1);
		}
		return expObj;
	}

	/**
	 * With more than one AZ, each AZ may hold at most the parity count of units, so together the
	 * AZs must reach data plus parity. RS 6+3 works with 3 AZs (3 x 3 = 9), while 2 AZs fail (6 <
	 * 9). A single AZ skips the check, and a parity of 0 still returns 1 per AZ.
	 */
	private int validateECPolicy(String src, ErasureCodingPolicy ecPolicy, int azSize)
			throws NotEnoughReplicasException {
		int parity = ecPolicy.getNumParityUnits();
		int data = ecPolicy.getNumDataUnits();
		// Max blocks that can be lost from one AZ.
		int maxBlockPerAZ = parity;

		if (azSize != 1 && maxBlockPerAZ * azSize < data + parity) {
			throw new NotEnoughReplicasException("Failed to place enough replica for EC file " + src
					+ ". Max block in one AZ is " + maxBlockPerAZ
					+ " which is more than parity block and it will not able to handle data failure.");
		}
		if (maxBlockPerAZ == 0)
			maxBlockPerAZ = 1;
		return maxBlockPerAZ;
	}

	/**
	 * Creates both inner policies from "dfs.az.block.replicator.classname" and
	 * "dfs.az.block.placement.ec.classname", defaulting to the standard HDFS classes. Both are
	 * initialized with the same conf, stats and host map, and with the shared topology that the
	 * setAZ calls change.
	 */
	private void initializeAZInternalPolicy(Configuration conf, FSClusterStats stats, Host2NodesMap host2datanodeMap,
			NetworkTopology clusterMapTopology) {
		Class<? extends BlockPlacementPolicy> replicatorClass = conf.getClass("dfs.az.block.replicator.classname",
				DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_DEFAULT, BlockPlacementPolicy.class);

		azInternalReplicationPolicy = ReflectionUtils.newInstance(replicatorClass, conf);
		azInternalReplicationPolicy.initialize(conf, stats, clusterMapTopology, host2datanodeMap);

		Class<? extends BlockPlacementPolicy> blockPlacementECClass = conf.getClass("dfs.az.block.placement.ec.classname",
				DFSConfigKeys.DFS_BLOCK_PLACEMENT_EC_CLASSNAME_DEFAULT, BlockPlacementPolicy.class);
		azInternalECPolicy = ReflectionUtils.newInstance(blockPlacementECClass, conf);
		azInternalECPolicy.initialize(conf, stats, clusterMapTopology, host2datanodeMap);
	}

	/**
	 * Appends the two names to "dfs.block.placement.xattr.list", keeping any value already there,
	 * each followed by ":" and a boolean flag.
	 */
	private void setxAttributeforAZEcpression(Configuration conf) {
		String value = conf.get("dfs.block.placement.xattr.list");
		if (value != null) {
			value = value + "," + "system.az.expression" + ":" + true + "," + "trusted.local.az.node" + ":" + false;
		} else {
			value = "system.az.expression" + ":" + true + "," + "trusted.local.az.node" + ":" + false;
		}
		conf.set("dfs.block.placement.xattr.list", value);
	}

	/**
	 * Only a null EC policy, or one named "replication", counts as replication.
	 */
	private AZExpression.ExpressionType getBlockType(ErasureCodingPolicy ecPolicy) {
		return (ecPolicy == null || ecPolicy.getName().equals("replication"))
				? ExpressionType.REP : ExpressionType.EC;
	}

	/**
	 * Node and stat changes are forwarded to both inner policies alike.
	 */
	@Override
	public void subtractNodeStat(DatanodeDescriptor node) {
		azInternalReplicationPolicy.subtractNodeStat(node);
		azInternalECPolicy.subtractNodeStat(node);
	}

	@Override
	public void addNode(DatanodeDescriptor node) {
		azInternalReplicationPolicy.addNode(node);
		azInternalECPolicy.addNode(node);
	}

	@Override
	public void addNodeStat(DatanodeDescriptor node) {
		azInternalReplicationPolicy.addNodeStat(node);
		azInternalECPolicy.addNodeStat(node);
	}

	@Override
	public void removeNode(DatanodeDescriptor node) {
		azInternalReplicationPolicy.removeNode(node);
		azInternalECPolicy.removeNode(node);
	}

	/**
	 * Built only when no default is configured, from the manager's AZ list at first use; the
	 * result is stored in the field and is not rebuilt if the AZs change later. Replication gets
	 * one entry per AZ, and EC gets a list of all AZs.
	 */
	private void createDefaultAZExpression() {
		List<String> azList = AZExpressionManager.getInstance().getAZlist();
		if (defaultAZExpression == null) {
			StringBuffer defaultRepExpression = new StringBuffer("REP[1]:");
			StringBuffer defaultECExpression = new StringBuffer("EC:");
			for (String az : azList) {
				defaultRepExpression.append(az + "[1][*],");
				defaultECExpression.append(az + ",");
			}
			defaultAZExpression = defaultRepExpression + ";" + defaultECExpression;
		}
	}

}

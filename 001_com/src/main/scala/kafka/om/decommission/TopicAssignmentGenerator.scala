/*
 * Builds a new replica assignment for one topic's partitions when the broker set changes, keeping
 * existing replicas on surviving brokers where it can. generateAssignment checks the input and
 * records each partition's replication factor. getRackAwareAssignment then creates one Node per
 * broker, with nodes on the same rack sharing one Rack object, and gives every node the same cap.
 * It refills the nodes from the current assignment, lists the replicas still missing, places them,
 * and finally orders each partition's replica list. Node and Rack hold mutable partition sets that
 * every step changes in place, so the steps must run in that order on one node map.
 */
package kafka.om.decommission

import kafka.common.KafkaException
import kafka.utils.Logging

import scala.collection.Map
import scala.collection.mutable

class TopicAssignmentGenerator extends Logging {

  def generateAssignment(topic:String,
                         currentAssignment:mutable.Map[Int, Seq[Int]],
                         availableBrokers:Seq[Int],
                         rackAssignment:mutable.Map[Integer, String]):mutable.Map[Int, Seq[Int]] = {
    // An empty assignment or broker list is rejected here, so later code can rely on at least one
    // node and one partition.
    if(currentAssignment.size == 0 || availableBrokers.size == 0) {
      throw new KafkaException("Current assignment is empty or available brokers is empty.")
    }

    // Keep the replication factor of the first partition seen; the others are expected to match it.
    var lastReplicationFactor = -1
    // All possible partitions as query table for replication factor
    val partitionToReplicaFactor = mutable.Map.empty[Int, Int]
    currentAssignment.foreach {
      case(partition, assignment) =>
        val currentPartitionReplicator = assignment.size
        if(currentPartitionReplicator <= 0)
          throw new KafkaException("Topic %s partition %d does not have a positive replication factor!"
                                     .format(topic, partition))

        // No two replicas of a partition may share a node, so a factor above the broker count
        // could never be placed.
        if(currentPartitionReplicator > availableBrokers.size)
          throw new KafkaException("Topic " + topic + " has a higher replication factor (" + currentPartitionReplicator + ")" +
                                     " than available brokers, available brokers: " + availableBrokers.mkString(","))

        // A mismatch only logs a warning; each partition still keeps its own factor in
        // partitionToReplicaFactor, so it gets that many replicas.
        if(lastReplicationFactor == -1 || lastReplicationFactor == currentPartitionReplicator)
          lastReplicationFactor = currentPartitionReplicator
        else
          warn("Topic %s has partition %d with unexpected replication factor %d".format(topic, partition, currentPartitionReplicator))

        partitionToReplicaFactor += (partition -> currentPartitionReplicator)
    }

    val context = new Context()
    // Replicas assignment are computed in the following steps:
    //  1. Fill the nodes from the current assignment, up to their capacity.
    //  2. Assign the replicas that are left over to the remaining nodes.
    //  3. Compute ordered preference lists, balancing the replica positions (leaders) across nodes.
    getRackAwareAssignment(topic, currentAssignment, rackAssignment,
                           availableBrokers, partitionToReplicaFactor, context)
  }

  def getRackAwareAssignment(topic:String,
                             currentAssignment:mutable.Map[Int, Seq[Int]],
                             rackAssignment:mutable.Map[Integer, String],
                             availableBrokers:Seq[Int],
                             partitionToReplicaFactor:mutable.Map[Int, Int],
                             context:Context):mutable.Map[Int, Seq[Int]] = {
    // Max replication for one brokers (rounded up).
    val replicaSum = partitionToReplicaFactor.foldLeft(0)((res, entry) => res + entry._2)
    // The cap is the total replica count divided evenly over the brokers, rounded up; for example,
    // 6 partitions with 3 replicas each over 4 brokers give ceil(18/4.0) = 5.
    val maxReplication = Math.ceil((replicaSum / (availableBrokers.size * 1.0))).toInt
    info("Max replication for one broker is " + maxReplication)

    val nodeMap = createNodeMap(rackAssignment, availableBrokers, maxReplication)
    fillNodesFromAssignment(currentAssignment, nodeMap)
    val orphanedPartitions = getOrphanedReplicas(nodeMap, partitionToReplicaFactor)
    assignOrphans(topic, nodeMap, orphanedPartitions)
    computePreferenceLists(topic, nodeMap, context)
  }

  /**
   * A partition appears in the result only if at least one node holds it; the list's length is the
   * number of nodes holding it.
   */
  def computePreferenceLists(topic:String,
                             nodeMap:Map[Int, Node],
                             context:Context):mutable.Map[Int, Seq[Int]] = {
    // Replication lists for each partition. Should assign leader.
    val unorderedPreferences = mutable.Map.empty[Int, mutable.Set[Int]]
    nodeMap.values.foreach {
      node =>
        node.assignedPartitions.foreach {
          assignPartition =>
            unorderedPreferences.getOrElseUpdate(assignPartition, mutable.Set.empty[Int])
            unorderedPreferences(assignPartition) += node.id
        }
    }

    // The counters map node id to replica position to count and live in the Context, so they build
    // up across all partitions of this call.
    val nodeAssignmentCounters = context.counter
    val balanceLeadersTracker = PreferenceListOrderTracker(topic, nodeAssignmentCounters)

    val preferences = mutable.Map.empty[Int, Seq[Int]]
    unorderedPreferences.foreach {
      case(partitionId, preferenceList) =>
        var orderedPreferenceList:Seq[Int] = mutable.Seq.empty
        val replicationFactor = preferenceList.size
        val nodeSet = preferenceList
        // Each position takes the node in the remaining set that has held that position least
        // often so far; position 0 is the leader.
        for(replica <- 0 until replicationFactor) {
          val nodeToSelect = balanceLeadersTracker.getLeastSeenNodeForReplicaId(replica, nodeSet)
          orderedPreferenceList :+= nodeToSelect
          // Removing the chosen node from the set keeps a node from appearing twice in a list;
          // this empties the set stored in unorderedPreferences.
          nodeSet.remove(nodeToSelect)
        }

        preferences += (partitionId -> orderedPreferenceList)
        // Counters are updated only once the full list is built, so they steer later partitions.
        // For example, if node 1 led partition 0, then for a partition held by {1, 2} node 1 has a
        // position-0 count of 1 and node 2 has 0, so node 2 leads.
        balanceLeadersTracker.updateCountersFromList(orderedPreferenceList)
    }
    preferences
  }

  def assignOrphans(topic:String,
                    nodeMap:Map[Int, Node],
                    orphanedPartitions:Seq[Int],
                    ignoreMaxReplica:Boolean = false) {
    info("Start to assign orphaned partithons for topic %s: %s".format(topic,
                                                                       orphanedPartitions.mkString(",")))
    // Every orphan scans nodes in the same rotated order and goes to the first node that accepts
    // it, so earlier nodes in that order fill up first.
    val nodeProcessingOrder = getNodeProcessingOrder(topic, nodeMap.keys)
    info("Node processing order: " + nodeProcessingOrder.mkString("->"))

    var stillOrphanedPartitions:List[Int] = Nil
    for(partition <- orphanedPartitions) {
      val nodeIt = nodeProcessingOrder.iterator
      var assigned = false
      while(nodeIt.hasNext && !assigned) {
        val index = nodeIt.next()
        val node = nodeMap(index)
        if(node.canAccept(partition, ignoreMaxReplica)) {
          node.accept(partition, ignoreMaxReplica)
          assigned = true
        }
      }

      if(!assigned) {
        // Prepending reverses the order in which leftovers are retried.
        stillOrphanedPartitions = partition :: stillOrphanedPartitions
        warn("Topic " + topic + " partition " + partition + " could not be fully assigned!")
      }
    }

    if(stillOrphanedPartitions.size != 0 && ignoreMaxReplica) {
      throw new KafkaException("Topic %s partition %s could not be assigned to brokers."
                                 .format(topic, stillOrphanedPartitions.mkString(",")))
    }
    if(stillOrphanedPartitions.size != 0) {
      info("Topic %s partition %s will assign to brokers using ignore max replication mode."
             .format(topic, stillOrphanedPartitions.mkString(",")))
      // The retry lifts the per-node cap but still refuses a node or rack that already holds the
      // partition.
      assignOrphans(topic, nodeMap, stillOrphanedPartitions, true)
    }
  }

  def getNodeProcessingOrder(topic:String,
                             keys:Iterable[Int]):Array[Int] = {
    val nodeProcessingOrder = new Array[Int](keys.size)
    // The keys keep their iteration order but start at a slot chosen by the topic hash and wrap
    // around. For example, keys 1,2,3 with hash % 3 = 1 give [3,1,2]. Empty keys would divide by
    // zero.
    var index = Math.abs(topic.hashCode) % nodeProcessingOrder.length
    for(node <- keys) {
      nodeProcessingOrder(index) = node
      index += 1
      if(index == nodeProcessingOrder.length)
        index = 0
    }
    nodeProcessingOrder
  }

  def getOrphanedReplicas(nodeMap:Map[Int, Node],
                          partitionToReplicaFactor:mutable.Map[Int, Int]):Seq[Int] = {
    val partitionCounter = mutable.Map.empty[Int, Int]
    for((nodeId, node) <- nodeMap) {
      node.assignedPartitions.foreach {
        assignedPartition =>
          // Counts how many nodes already hold each partition after the refill.
          if(partitionCounter.contains(assignedPartition))
            partitionCounter += (assignedPartition -> (partitionCounter(assignedPartition) + 1))
          else
            partitionCounter += (assignedPartition -> 1)
      }
    }

    val partitionToRemainingReplica = mutable.Map.empty[Int, Int]
    partitionToReplicaFactor.foreach {
      case(partition, replicaFactor) => partitionToRemainingReplica += (partition -> (replicaFactor - partitionCounter.getOrElse(partition, 0)))
    }

    // Sort the map according to the remaining replica.
    val sortedPartitionToRemaingingRelica = partitionToRemainingReplica.toList.sortWith(_._2 < _._2)
    var orphanedReplicas:List[Int] = Nil
    sortedPartitionToRemaingingRelica foreach {
      case(partition, remainingReplicas) =>
        if(remainingReplicas > 0) {
          orphanedReplicas = List.fill[Int](remainingReplicas)(partition) ::: orphanedReplicas
        }
    }
    orphanedReplicas
  }

  def fillNodesFromAssignment(currentAssignment:Map[Int, Seq[Int]],
                              nodeMap:Map[Int, Node]) {
    currentAssignment.foreach{
      case(partition, assignment) =>
        assignment.foreach {
          nodeId =>
            // Brokers no longer in the node map are skipped, so their replicas become orphans.
            val node = nodeMap.getOrElse(nodeId, null)
            if(node != null) {
              // Replicas that exceed a node's cap, or that would put a second copy on the same
              // rack, are dropped here and placed again later as orphans. The iteration order of
              // currentAssignment decides which partitions keep their place.
              if(node.canAccept(partition))
                node.accept(partition)
            }
        }
    }
  }

  def createNodeMap(rackAssignment:mutable.Map[Integer, String],
                    availableBrokers:Seq[Int],
                    maxReplication:Int):mutable.Map[Int, Node] = {
    val rackMap = mutable.Map.empty[String, Rack]
    val nodeMap = mutable.Map.empty[Int, Node]
    for(broker <- availableBrokers) {
      if(nodeMap.contains(broker))
        throw new KafkaException("Dulplicated broker id:" + broker + " in available broker list.")

      // A broker with no rack gets a rack of its own named by its id. getOrElseUpdate also writes
      // that id into the caller's rackAssignment.
      val rackId = rackAssignment.getOrElseUpdate(broker, broker.toString)
      // Brokers with the same rack id share one Rack, so its partition set spans all of their
      // nodes.
      val rack = rackMap.getOrElseUpdate(rackId, Rack(rackId))
      val node = Node(broker, maxReplication, rack)
      nodeMap += (broker -> node)
    }
    nodeMap
  }

  object Node {
    def apply(id:Int,
              capacity:Int,
              rack:Rack) = new Node(id, capacity, rack, mutable.Set.empty[Int])
  }
  class Node(var id:Int,
             capacity:Int,
             rack:Rack,
             var assignedPartitions:mutable.Set[Int]) {
    def canAccept(partition:Int, ignoreMaxReplica:Boolean = false):Boolean = {
      // The rack check blocks a second replica on any node of the same rack, even when the cap is
      // ignored.
      !assignedPartitions.contains(partition) && (ignoreMaxReplica || assignedPartitions.size < capacity) && rack.canAccept(partition)
    }

    def accept(partition:Int, ignoreMaxReplica:Boolean = false):Boolean = {
      if(canAccept(partition, ignoreMaxReplica)) {
        assignedPartitions.add(partition)
        // The rack was already checked by canAccept, so this adds the partition to the rack's set
        // and returns true.
        rack.accept(partition)
      } else
        false
    }
  }

  object Rack {
    def apply(id:String) = new Rack(id, mutable.Set.empty[Int])
  }
  /**
   * Holds the partitions placed on any node of this rack.
   */
  class Rack(id:String,
                     assignedPartitions:mutable.Set[Int]) {

    def canAccept(partition:Int):Boolean = {
      !assignedPartitions.contains(partition)
    }

    def accept(partition:Int):Boolean = {
      if(canAccept(partition)) {
        assignedPartitions.add(partition)
      } else
        false
    }
  }

  class Context {
    /**
     * Maps node id to a map from replica position to the number of partitions that put this node
     * at that position.
     */
    var counter:mutable.Map[Int, mutable.Map[Int, Int]] = mutable.Map.empty
  }

  object PreferenceListOrderTracker {
    def apply(topic:String,
              nodeAssignmentCounters:mutable.Map[Int, mutable.Map[Int, Int]]) = new PreferenceListOrderTracker(topic, nodeAssignmentCounters)
  }
  class PreferenceListOrderTracker(topic:String,
                                   nodeAssignmentCounters:mutable.Map[Int, mutable.Map[Int, Int]]) {

    /**
     * A node's index in the list is the replica position that gets counted.
     */
    def updateCountersFromList(preferences:Seq[Int]) {
      var replica:Int = 0
      preferences.foreach {
        nodeId =>
          increateCountSafe(nodeId, replica)
          replica += 1
      }
    }

    def getLeastSeenNodeForReplicaId(replica:Int,
                                     nodeSet:mutable.Set[Int]):Int = {
      // -1 marks that nothing has been seen yet; an empty node set leaves it unchanged and ends in
      // the exception.
      var minCount:Int = -1
      var minNode:Int = -1
      // When counts tie, the node met first in the topic's rotated order wins, because the
      // comparison is strict.
      val nodeProcessingOrder = getNodeProcessingOrder(topic, nodeSet)
      for (nodeId <- nodeProcessingOrder) {
        val count = getCountSafe(nodeId, replica)
        if (minCount == -1 || count < minCount) {
          minCount = count
          minNode = nodeId
        }
      }

      if(minCount >= 0 && minNode >= 0)
        minNode
      else
        throw new KafkaException("Unexpected exception when assign partitions.")
    }

    def getCountSafe(nodeId:Int, replicaId:Int):Int = {
      ensureCount(nodeId, replicaId)
    }

    def increateCountSafe(nodeId:Int, replicaId:Int) {
      val currentCount = ensureCount(nodeId, replicaId)
      nodeAssignmentCounters(nodeId) += (replicaId -> (currentCount + 1))
    }

    /**
     * Missing entries are created as zero, so even reading a count writes into the shared
     * counters.
     */
    def ensureCount(nodeId:Int, replicaId:Int):Int = {
      val replicaCount = nodeAssignmentCounters.getOrElseUpdate(nodeId, mutable.Map.empty[Int, Int])
      replicaCount.getOrElseUpdate(replicaId, 0)
    }
  }
}

/*
 * The decommission tool's own ZooKeeper paths and reads, which BrokerDecommission calls as if they
 * were members of ZkUtils. Importing DecommissionZkUtils._ lets ZkUtils.DecommissionPath and the
 * other paths resolve to Paths, and zkUtils.getBrokersIdIpMap() and the other reads to
 * DecommissionZkUtilsOps. verifyAssignmentStatus gives the status of a whole reassignment.
 */
package kafka.om.decommission

import kafka.admin.{ReassignPartitionsCommand, ReassignmentCompleted, ReassignmentFailed, ReassignmentInProgress, ReassignmentStatus}
import kafka.common.TopicAndPartition
import kafka.utils.{Json, ZkUtils}

import scala.collection.{Map, Seq, immutable}
import scala.language.implicitConversions

object DecommissionZkUtils {

  object Paths {
    // doQuery finds these two under AdminPath by the names in_decommission and decommission_success.
    val DecommissionPath = ZkUtils.AdminPath + "/in_decommission"
    val DecommissionSuccessPath = ZkUtils.AdminPath + "/decommission_success"
    // Backups written before the reassignment starts; while either exists no new run starts.
    val partitionsReassignedInfoBackupPath = ZkUtils.AdminPath + "/partitions_reassigned_info_backup"
    val partitionsOrigAssignmentInfoBackupPath = ZkUtils.AdminPath + "/partitions_orig_assignment_info_backup"
  }

  implicit def zkUtilsPaths(zkUtils: ZkUtils.type): Paths.type = Paths

  implicit class DecommissionZkUtilsOps(zkUtils: ZkUtils) {

    /**
     * The partitions of the current run, read from the backup written before the reassignment; empty
     * when there is none.
     */
    def getTotalPartitionsReassigned(): Map[TopicAndPartition, Seq[Int]] =
      zkUtils.readDataMaybeNull(Paths.partitionsReassignedInfoBackupPath)._1
        .map(ZkUtils.parsePartitionReassignmentData).getOrElse(Map.empty)

    /**
     * Host or IP of every endpoint in the brokers' registrations, to the broker id.
     */
    def getBrokersIdIpMap(): immutable.HashMap[String, String] =
      immutable.HashMap(zkUtils.getAllBrokersInCluster().flatMap(broker =>
        broker.endPoints.map(endPoint => endPoint.host -> broker.id.toString)): _*)

    /**
     * Ids of the brokers whose registration carries the "decommissioned" flag.
     */
    def getAllDecommissionedBrokersInCluster(): Seq[Int] =
      zkUtils.getSortedBrokerList().filter(id =>
        zkUtils.readDataMaybeNull(ZkUtils.BrokerIdsPath + "/" + id)._1.flatMap(Json.parseFull)
          .exists(_.asInstanceOf[Map[String, Any]].get("decommissioned").contains(true)))
  }

  /**
   * Failed if any partition of the reassignment failed, in progress while any is still moving,
   * otherwise completed.
   */
  def verifyAssignmentStatus(zkUtils: ZkUtils, reassignmentJsonString: String): ReassignmentStatus = {
    val partitionsToBeReassigned = ZkUtils.parsePartitionReassignmentData(reassignmentJsonString)
    val partitionsBeingReassigned = zkUtils.getPartitionsBeingReassigned().mapValues(_.newReplicas)
    val statuses = partitionsToBeReassigned.keySet.map(topicAndPartition => ReassignPartitionsCommand
      .checkIfPartitionReassignmentSucceeded(zkUtils, topicAndPartition, partitionsToBeReassigned, partitionsBeingReassigned))
    if (statuses.contains(ReassignmentFailed)) ReassignmentFailed
    else if (statuses.contains(ReassignmentInProgress)) ReassignmentInProgress
    else ReassignmentCompleted
  }
}

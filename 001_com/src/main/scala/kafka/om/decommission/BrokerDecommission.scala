/*
 * Coordinates taking a set of Kafka brokers out of service, identified by IP or host name, across
 * several hosts that each run this command, using ZooKeeper nodes as shared flags. The first host
 * in the comma-separated list creates the decommission flag node holding the list. It tags the
 * brokers as decommissioned, moves every partition replica off them with the partition
 * reassignment tool, and writes a success node when done. Every other host waits for the flag node
 * to change. Each host then removes its own entry from the list, and the last one deletes the
 * node. A "clean" run rolls back a failed attempt, and "query" prints progress as a percentage.
 */
package kafka.om.decommission

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

import org.I0Itec.zkclient.{IZkDataListener, IZkChildListener}
import org.I0Itec.zkclient.exception.{ZkNoNodeException, ZkNodeExistsException}
import org.apache.kafka.common.security.JaasUtils

import scala.collection._
import kafka.utils.{ZkUtils, Json, Logging}
import kafka.common._
import scala.collection.JavaConversions._
import java.net.InetAddress
import com.google.common.net.InetAddresses
import kafka.admin.{ReassignPartitionsCommand, ReassignmentInProgress, ReassignmentFailed}
import kafka.om.decommission.DecommissionZkUtils._

object BrokerDecommission extends Logging{
  /**
   * Exit statuses passed to System.exit; on POSIX systems a negative status is seen by the caller
   * modulo 256, so -1 appears as 255.
   */
  val ERROR_ARGUMENT_INVALID = -1
  val ERROR_BROKERID_INVALID = -2
  val ERROR_NO_AVAILABLE_BROKERS = -3
  val ERROR_GENERATATION_FAILED = -4
  val ASSIGNMENT_FAILED = -5
  val ASSIGNMENT_AlREADY_IN_PROGRESS = -6
  val DECOMMISSION_FAILED = -7
  var brokerFailedDuringDecommission = false
  /**
   * These references are written by BrokerChangeListener on the ZkClient event thread and read by
   * the polling loop in verifyAssignment, so they are atomic references to immutable sequences.
   */
  var originalAvailableBrokers:AtomicReference[Seq[Int]] = new AtomicReference(Seq.empty)
  var deadOriginalBrokers:AtomicReference[Seq[Int]] = new AtomicReference(Seq.empty)
  var toDecommissionBrokers:AtomicReference[Seq[Int]] = new AtomicReference(Seq.empty)
  var deadToDecommissionBrokers:AtomicReference[Seq[Int]] = new AtomicReference(Seq.empty)
  /**
   * Set from the fourth argument in main; updateDecommissionPath filters on this value rather than
   * on its own host parameter.
   */
  var thisHost:String = ""
  /**
   * Expects exactly four arguments in order: ZooKeeper connect string, command, comma-separated
   * broker IP or host list, and the IP of the host running the command. The list must be identical
   * on every host, because its first entry picks the host that does the work.
   */
  def main(args: Array[String]): Unit = {
    if (args.length != 4) {
      logErrorAndExit("Must specify zkConnect ,command type and  brokers ip list", ERROR_ARGUMENT_INVALID)
    }
    val zkConnect = args(0)
    val command = args(1)
    val brokerListArgs = args(2)
    val host = args(3)
    info("%s recieve request %s %s".format(host ,command, brokerListArgs))
    if (zkConnect.isEmpty || brokerListArgs.isEmpty ) {
      logErrorAndExit("zkConnect or brokerList is empty", ERROR_ARGUMENT_INVALID)
    }
    thisHost = host
    command match {
      case "decommission" =>
        doDecommission(zkConnect, brokerListArgs, host);
      case "recommission" =>
        doRecommission(zkConnect, brokerListArgs);
      case "clean" =>
        doClean(zkConnect, brokerListArgs, host);
      case "query" =>
        doQuery(zkConnect, brokerListArgs)
      case _=> logErrorAndExit(
        "Invalid command type %s .Valid command must be one of decommission, recommission, clean ,query".format(command),
        ERROR_ARGUMENT_INVALID)
    }
  }

  /**
   * Clears the decommissioned tag from every broker registered in the cluster, not just the
   * brokers in the given list.
   */
  def doRecommission(zkConnect: String, brokerListArgs: String): Unit = {
    this.logIdent = " doRecommission | "
    val zkUtils = ZkUtils(zkConnect, 30000, 30000, JaasUtils.isZkSecurityEnabled())
    try {
      markBrokerAsDecommissionedOrOnline(zkUtils.getAllBrokersInCluster().map(_.id), zkUtils, true)
    } finally {
      zkUtils.close()
    }
  }

  /**
   * Blocks, polling once a second, until every host has removed itself from the flag node and the
   * last one has deleted it. Only then are the backups and the success node deleted, so no waiter
   * can miss the success check. Returns whatever the final deletePath returns.
   */
  def cleanupFinalPaths(zkUtils: ZkUtils):Boolean ={
    while(zkUtils.pathExists(ZkUtils.DecommissionPath)) {
      info("Waiting for watchers being notified.")
      Thread.sleep(1000)
    }
    info("clean up decommission flags in Zookeeper.")
    zkUtils.deletePath(ZkUtils.partitionsOrigAssignmentInfoBackupPath)
    zkUtils.deletePath(ZkUtils.partitionsReassignedInfoBackupPath)
    zkUtils.deletePath(ZkUtils.DecommissionSuccessPath)
  }

  /**
   * Every host removes itself from the flag node, but only the first host rolls back. If no
   * success node exists, that host tags the brokers online again and deletes the pending
   * reassignment node. The IP list is still validated, so an unknown entry exits with
   * ERROR_BROKERID_INVALID before any rollback.
   */
  def doClean(zkConnect: String, brokerListArgs: String, host:String): Unit = {
    this.logIdent = " doClean | "
    val zkUtils = ZkUtils(zkConnect, 30000, 30000, JaasUtils.isZkSecurityEnabled())
    try {
      updateDecommissionPath(zkUtils, host)

      if(!isFirst(brokerListArgs, host)) return
      if (zkUtils.pathExists(ZkUtils.DecommissionSuccessPath)) {
        // decommission succeeded, nothing to roll back
      } else {
        info("clean up after decommission abort.")
        val toDecommissionBrokerList = findToDecommissionBrokerListByIP(zkUtils, false, brokerListArgs,true)
        markBrokerAsDecommissionedOrOnline(toDecommissionBrokerList, zkUtils, true)
        zkUtils.deletePath(ZkUtils.ReassignPartitionsPath)
      }
      cleanupFinalPaths(zkUtils)
    } finally {
      zkUtils.close()
    }
  }

  def isFirst(brokerListArgs: String, host:String): Boolean = {
    val toDecommissionBrokerIpList = brokerListArgs.split(",")
    return (toDecommissionBrokerIpList(0).equals(host))
  }

  /**
   * Prints one number on stdout and exits 0: a percentage while a reassignment node exists, 100
   * after success, -1 when neither flag is present. While only the flag node exists it rechecks
   * every 10 seconds, at most 6 times. If the flag is still there after that, progress stays -2,
   * which exits -1.
   */
  def doQuery(zkConnect: String, brokerListArgs: String): Unit = {
    this.logIdent = " doQuery | "
    val zkUtils = ZkUtils(zkConnect, 30000, 30000, JaasUtils.isZkSecurityEnabled())
    var progress:Double = -2
    var retryTimes = 6
    var needRetry = false;
    try {
      do{
        needRetry = false
        val nodes = zkUtils.getChildren(ZkUtils.AdminPath);
        info("ZK nodes under admin path %s: %s".format(ZkUtils.AdminPath, nodes.mkString(",")))
        if (nodes.contains("reassign_partitions")) {
          progress = 100*(1 - computeInProgressRate(zkUtils, ZkUtils.ReassignPartitionsPath))
        } else {
          if (nodes.contains("in_decommission")) {
            needRetry = true;
            retryTimes = retryTimes -1
            Thread.sleep(10000)
          } else {
            progress = 100
            if (!nodes.contains("decommission_success")) {
              progress = -1
            }
          }
        }
      } while (needRetry && retryTimes > 0 )
    } finally {
      zkUtils.close()
    }
    info("current progress: %s".format(progress))
    if(progress != -2) {
      println(progress)
      System.exit(0)
    } else {
      error("fail to compute progress")
      System.exit(-1)
    }
  }

  /**
   * Returns the fraction of partitions still moving, e.g. 3 of 12 gives 0.25, reported as 75 by
   * doQuery. With a zero total the Double division yields NaN or infinity instead of throwing. The
   * path argument is not read.
   */
  def computeInProgressRate(zkUtils: ZkUtils , path: String):Double = {
    var inProgressAssignment = zkUtils.getPartitionsBeingReassigned()
    var totalAssignment = zkUtils.getTotalPartitionsReassigned()
    info("Total Assignment partitions: %s".format(totalAssignment.size))
    info("In Assignment Progress partitions: %s".format(inProgressAssignment.size))
    inProgressAssignment.size/(totalAssignment.size*1.0)
  }

  /**
   * Creating the flag node doubles as a lock: if it already exists with the same list, this run
   * joins the earlier one as a waiter; otherwise it exits. Only the first host reaches the finally
   * block, where removing itself from the flag changes the node's data and so releases every
   * waiting host. Other hosts poll each second until the node appears, then wait.
   */
  def doDecommission(zkConnect: String, brokerListArgs: String, host:String): Unit = {
    this.logIdent = " doDecommission | "
    var zkUtils = ZkUtils(zkConnect, 30000, 30000, JaasUtils.isZkSecurityEnabled())
    if(isFirst(brokerListArgs,host)) {
      var creator = false;
      try {
        info("Start to decommission broker %s".format(brokerListArgs))
        zkUtils.createPersistentPath(ZkUtils.DecommissionPath, brokerListArgs);
        creator = true
        // Backup nodes left from an earlier run mean its cleanup has not happened yet, so a new
        // run must not start.
        if (zkUtils.pathExists(ZkUtils.partitionsReassignedInfoBackupPath)
          || zkUtils.pathExists(ZkUtils.partitionsOrigAssignmentInfoBackupPath)) {
          logErrorAndExit("decommission already in progress ", ASSIGNMENT_AlREADY_IN_PROGRESS, zkUtils, creator, host)
        }
        val toDecommissionBrokerList = findToDecommissionBrokerListByIP(zkUtils, creator, brokerListArgs)
        toDecommissionBrokers.set(toDecommissionBrokerList)
        info("To decommission BrokerList: %s ".format(toDecommissionBrokerList.mkString(",")))
        markBrokerAsDecommissionedOrOnline(toDecommissionBrokerList, zkUtils)
        decommission(zkUtils, creator, toDecommissionBrokerList, host)
      } catch {
        case e: ZkNodeExistsException =>
          var storedData:String = null
          try {
            storedData  = zkUtils.readData(ZkUtils.DecommissionPath)._1
          } catch {
            case e:ZkNoNodeException => {}
          }
          if(storedData != null) {
            if (storedData.equals(brokerListArgs)) {
              waitComplete(zkUtils, host)
              return
            }
          }
          logErrorAndExit(
            "Can not submit new decommission request while old one in progress. in progress %s, to submit: %s"
              .format(storedData, brokerListArgs),
            ASSIGNMENT_AlREADY_IN_PROGRESS,
            zkUtils, creator);
      } finally {
        updateDecommissionPath(zkUtils, host)
        zkUtils.close()
      }
    } else{
      while(!zkUtils.pathExists(ZkUtils.DecommissionPath)) {
        info("waiting for the first host to work.")
        Thread.sleep(1000)
      }
      waitComplete(zkUtils, host)
      zkUtils.close()
    }
  }

  /**
   * Optimistic loop: reads the data with its version and writes back the list without thisHost,
   * e.g. "a,b,c" with thisHost "b" becomes "a,c". When the list becomes empty it deletes the node
   * instead. A version clash makes the conditional write return false and the loop retries; a
   * missing node ends it.
   */
  def updateDecommissionPath(zkUtils: ZkUtils = null, host:String =  null): Unit = {
    var updated = false
    while(!updated) {
      val (data, stat) = zkUtils.readDataMaybeNull(ZkUtils.DecommissionPath)
      data match {
        case Some(data) => {
          val toDecommissionBrokerIpList = data.split(",")
            .filterNot(ip => ip.equals(thisHost))
          if (toDecommissionBrokerIpList.isEmpty) {
            info("deleting decommission flag node.")
            updated = zkUtils.conditionalDeletePath(ZkUtils.DecommissionPath, stat.getVersion)
          } else {
            val updatedData = toDecommissionBrokerIpList.mkString(",")
            info("updating decommission flag node for host %s to %s".format(thisHost, updatedData))
            updated = zkUtils.conditionalUpdatePersistentPathIfExists(ZkUtils.DecommissionPath,
              updatedData, stat.getVersion)._1
          }
        }
        case None =>
          updated = true
      }
    }
  }

  /**
   * The latch is released by the first data change or deletion of the flag node, and then this
   * host removes itself from the list. Afterwards a missing success node means the first host did
   * not finish, and the process exits with DECOMMISSION_FAILED.
   */
  def waitComplete(zkUtils: ZkUtils = null, host:String): Unit = {
    val countDown = new CountDownLatch(1)
    zkUtils.zkClient.subscribeDataChanges(ZkUtils.DecommissionPath, new DecommissionStateListener(countDown))
    val (flagData, flagStat) = zkUtils.readDataMaybeNull(ZkUtils.DecommissionPath)
    if (flagData.isEmpty || flagStat.getVersion > 0) {
      countDown.countDown()
    }
    countDown.await()
    updateDecommissionPath(zkUtils, host)
    if(!zkUtils.pathExists(ZkUtils.DecommissionSuccessPath)) {
      logErrorAndExit("fail to find any success flag at path %s".format(ZkUtils.DecommissionSuccessPath),
      DECOMMISSION_FAILED, zkUtils);
    }
  }

  /**
   * Counts down a latch of one; any later notifications have no further effect.
   */
  class DecommissionStateListener (countDown: CountDownLatch) extends IZkDataListener with Logging {

    @throws(classOf[Exception])
    def handleDataChange(dataPath: String, data: Object) {
      info("path data changed %s".format(dataPath))
      countDown.countDown()
    }

    @throws(classOf[Exception])
    def handleDataDeleted(dataPath: String) {
      info("path deleted: %s".format(dataPath))
      countDown.countDown()
    }
  }

  /**
   * Removes this host from the flag node only when both creator and host are given. The exit sits
   * in finally, so the process ends even if cleanup throws. Status 0 is also used for a successful
   * early end.
   */
  def logErrorAndExit(msg: String, code: Int, zkUtils: ZkUtils = null, creator:Boolean = false, host:String = null) = {
    error(msg)
    try{
      if(zkUtils != null) {
        if (creator && host != null) {
          updateDecommissionPath(zkUtils, host);
        }
        zkUtils.close()
      }
    } finally {
      System.exit(code)
    }
  }

  /**
   * Generates a fresh layout per topic over the available brokers, then keeps only partitions that
   * currently have a replica on a decommissioned broker. For example, current replicas [1,2,3]
   * with broker 3 decommissioned leave {1,2}; since 2 < 3, the partition is kept. A generator
   * failure for any topic ends the process.
   */
  def partitionAssignmentPlan(zkUtils: ZkUtils, creator: Boolean, availableBrokers: Seq[Int], decommissionedBrokerIds: Seq[Int]) = {
    val topics = zkUtils.getAllTopics()
    val partitionAssignment = zkUtils.getPartitionAssignmentForTopics(topics)
    val currentAssignment = zkUtils.getReplicaAssignmentForTopics(topics)

    val partitionsToBeReassigned = mutable.Map[TopicAndPartition, Seq[Int]]()
    val topicAssigner = new TopicAssignmentGenerator()
    for (topic <- topics) {
      try{
        val assignedReplicas = topicAssigner.generateAssignment(topic, mutable.Map(partitionAssignment(topic).toSeq: _*),
          availableBrokers, mutable.Map.empty)
        val reAssignedReplicas = assignedReplicas.filter(p => {
          val currentPartitionAssignment = currentAssignment(new TopicAndPartition(topic, p._1))
          val result = currentPartitionAssignment.toSet -- decommissionedBrokerIds.toSet
          (result.size < currentPartitionAssignment.size)
        })
        partitionsToBeReassigned ++= reAssignedReplicas.map(p => (TopicAndPartition(topic, p._1), p._2))
      }catch {
        case e: KafkaException => logErrorAndExit(e.getMessage, ERROR_GENERATATION_FAILED, zkUtils, creator, thisHost)
      }
    }
    partitionsToBeReassigned
  }

  /**
   * Check if the given host name or IP is a valid IP
   * @param hostOrIP
   * @return true if it's an IP
   */
  def isValidIP(hostOrIP: String): Boolean = {
    InetAddresses.isInetAddress(hostOrIP)
  }

  /**
   * Convert hostname to IP address if a hostname is given.
   * @param hostOrIP
   * @return IP address in String format
   */
  def convertToIP(hostOrIP: String):String = {
    if(isValidIP(hostOrIP)) {
      hostOrIP
    } else {
      info("converting host %s to ip %s".format(hostOrIP , InetAddress.getByName(hostOrIP).getHostAddress))
      InetAddress.getByName(hostOrIP).getHostAddress
    }
  }
  /**
   * Rewrites the keys of a host-to-value map into IP form and keeps the values. Two hosts
   * resolving to the same IP leave only the later entry. A null or empty map is returned
   * unchanged.
   */
  def convertFromHostName(brokerIdHostMap: immutable.HashMap[String, String]):scala.collection.Map[String, String] = {
    if(brokerIdHostMap != null && !brokerIdHostMap.isEmpty) {
      var brokerIdIpMap = new mutable.HashMap[String, String]
      brokerIdHostMap.foreach(p => brokerIdIpMap.put(convertToIP(p._1), p._2))
      brokerIdIpMap.toMap
    } else {
      brokerIdHostMap
    }
  }

  def findToDecommissionBrokerListByIP(zkUtils: ZkUtils, creator: Boolean,
                                       brokerListArgs: String, validate: Boolean = true): Seq[Int] = {
    var toDecommissionBrokerList: Seq[Int] = Seq.empty[Int];
    val toDecommissionBrokerIpList = brokerListArgs.split(",")
    val brokerIdIpMap = zkUtils.getBrokersIdIpMap()
    var brokerIdIpMapFinal = convertFromHostName(brokerIdIpMap)
    val invalidToDecommissionBrokerIpList = toDecommissionBrokerIpList.filterNot(p => {brokerIdIpMapFinal.contains(p)})
    if (invalidToDecommissionBrokerIpList.size > 0 && validate) {
      logErrorAndExit("Invalid1 input brokers  :%s".format(invalidToDecommissionBrokerIpList.mkString(",")),
        ERROR_BROKERID_INVALID, zkUtils, creator, thisHost)
    }
    toDecommissionBrokerList = toDecommissionBrokerIpList
      .map(p => brokerIdIpMapFinal.get(p))
      .map(
        { case Some(id) => id.toInt
        case None => 0 })
    toDecommissionBrokerList
  }

  def markSuccess(zkUtils: ZkUtils) {
    zkUtils.createPersistentPath(ZkUtils.DecommissionSuccessPath);
  }

  /**
   * Runs after the brokers have been tagged, so they count as decommissioned and are excluded from
   * the available targets. Both the planned moves and the full original assignment are written as
   * backups before the reassignment starts. The loop then polls every 10 seconds until
   * verification reports completion. Any throwable, including a reassignment already running,
   * exits with ASSIGNMENT_FAILED.
   */
  def decommission(zkUtils: ZkUtils, creator: Boolean, toDecommissionBrokerList: Seq[Int], host:String) {
    val allBrokersInfo = zkUtils.getAllBrokersInCluster()
    val allBrokers = allBrokersInfo.map(_.id)
    val invalidBrokers = toDecommissionBrokerList.filterNot(p => allBrokers.contains(p))
    if (invalidBrokers.length != 0) {
      logErrorAndExit("Broker %s is not valid broker".format(invalidBrokers.mkString(",")), ERROR_BROKERID_INVALID, zkUtils, creator, host)
    }

    val decommissionedBrokerIds = zkUtils.getAllDecommissionedBrokersInCluster()
    info("In decommissioned state brokers: %s ".format(decommissionedBrokerIds.mkString(",")))
    val availableBrokers = allBrokers.filterNot(p => decommissionedBrokerIds.contains(p))
    if (availableBrokers.size == 0) {
      logErrorAndExit("No available Brokers to reassign partitions", ERROR_NO_AVAILABLE_BROKERS, zkUtils, creator, host)
    }
    // Recorded before the broker watch is set, so the listener compares current brokers against
    // this set.
    originalAvailableBrokers.set(availableBrokers)

    val partitionsToBeReassigned = partitionAssignmentPlan(zkUtils, creator, availableBrokers, decommissionedBrokerIds)
    info("new assignment: %s".format(partitionsToBeReassigned.mkString))
    if (partitionsToBeReassigned.isEmpty) {
      markSuccess(zkUtils)
      logErrorAndExit("No partition need to reassign", 0, zkUtils, creator, host)
    }
    val topics = zkUtils.getAllTopics()
    val currentAssignment = zkUtils.getReplicaAssignmentForTopics(topics)
    val partitionsToBeReassignedJson = ZkUtils.formatAsReassignmentJson(partitionsToBeReassigned)
    val partitionOrigAssignmentJson = ZkUtils.formatAsReassignmentJson(currentAssignment)

    info("Back up assignment info.")
    zkUtils.updatePersistentPath(ZkUtils.partitionsReassignedInfoBackupPath, partitionsToBeReassignedJson)
    zkUtils.updatePersistentPath(ZkUtils.partitionsOrigAssignmentInfoBackupPath, partitionOrigAssignmentJson)
    var submitted = false
    var committed = false

    val checkInternal = 10000
    val brokerChangeListener = new BrokerChangeListener()
    try {
      zkUtils.zkClient.subscribeChildChanges(ZkUtils.BrokerIdsPath, brokerChangeListener)

      if (! zkUtils.getPartitionsBeingReassigned.isEmpty) {
        throw new AdminCommandFailedException("There is reassignment partition working.");
      }
      executeAssignment(zkUtils, partitionsToBeReassignedJson)
      submitted = true
      while (verifyAssignment(zkUtils, partitionsToBeReassignedJson)) {
        Thread.sleep(checkInternal)
      }
      info("assignment finished.creating success path: %s".format(ZkUtils.DecommissionSuccessPath))
      markSuccess(zkUtils);
    } catch {
      case e: Throwable =>
        error("Error completing offline node", e)
        logErrorAndExit("ASSIGNMENT_FAILED", ASSIGNMENT_FAILED, zkUtils, creator, host)
    }
  }
  /**
   * mark brokers in Decommissioned State, or back online when onLine is set
   */
  def markBrokerAsDecommissionedOrOnline(brokerList: Seq[Int], zkUtils: ZkUtils, onLine: Boolean = false) {
    for (broker <- brokerList) {
      try {
        val brokerData = zkUtils.readData(ZkUtils.BrokerIdsPath + "/" + broker)
        Json.parseFull(brokerData._1) match {
          case Some(m) =>
            val tmpData = m.asInstanceOf[Map[String, Any]]
            var jsonDataMap =
            if (onLine) tmpData - "decommissioned" else tmpData ++ Map("decommissioned" -> true)
            val ddata = Json.encode(jsonDataMap)
            zkUtils.updateEphemeralPath(ZkUtils.BrokerIdsPath + "/" + broker, ddata)
          case None =>
        }
      } catch {
        case e: ZkNoNodeException =>
      }
    }
  }

  def executeAssignment(zkUtils: ZkUtils, reassignmentJsonString:String) {
    ReassignPartitionsCommand.executeAssignment(zkUtils, reassignmentJsonString)
  }

  /**
   * Returns true while the reassignment is still running, which keeps the polling loop going. Loss
   * of any original target broker fails at once. A lost broker being decommissioned fails only
   * while the reassignment is still in progress.
   */
  def verifyAssignment(zkUtils: ZkUtils, reassignmentJsonString:String):Boolean = {
    var inProgress = false
    if (deadOriginalBrokers.get().size > 0 ) {
      throw new AdminCommandFailedException("TargetBroker(s) failure during decommission : %s"
        .format(deadOriginalBrokers.get().sorted.mkString(",")))
    }
    var result = verifyAssignmentStatus(zkUtils, reassignmentJsonString);
    if (result == ReassignmentFailed) {
      throw new AdminCommandFailedException("Node offline failed due to partition reassignment failure");
    } else if (result == ReassignmentInProgress) {
      if(deadToDecommissionBrokers.get().size > 0) {
        throw new AdminCommandFailedException("ToDecommission Broker(s) failure during decommission : %s"
          .format(deadToDecommissionBrokers.get().sorted.mkString(",")))
      }
      info("Partition reassignment in progress. ")
      inProgress = true;
    }
    inProgress;
  }

  /**
   * Fires on every change to the broker id children and records which expected brokers are absent.
   * The recorded lists are only set here, never cleared, so a broker that drops out and
   * re-registers still fails the next check.
   */
  class BrokerChangeListener() extends IZkChildListener with Logging {

    def handleChildChange(parentPath : String, currentBrokerList : java.util.List[String]) {
      warn("Broker change listener fired for path %s with children %s"
        .format(parentPath, asScalaBuffer(currentBrokerList).sorted.mkString(",")))
      val curBrokers = currentBrokerList.map(_.toInt)
      val badBrokers = originalAvailableBrokers.get().filterNot(curBrokers.contains(_))
      if(badBrokers.size > 0) {
        error("Orginial broker(s) dead during node decommission :%s".format(badBrokers.mkString(",")))
        deadOriginalBrokers.set(badBrokers)
      }

      val badToDecommissionBrokers = toDecommissionBrokers.get().filterNot(curBrokers.contains(_))
      if(badToDecommissionBrokers.size > 0) {
        warn("To decommissioned broker(s) dead during node decommission :%s".format(badToDecommissionBrokers.mkString(",")))
        deadToDecommissionBrokers.set(badToDecommissionBrokers)
      }
    }
  }
}

/**
 * Numeric status per stage: 1 completed, 0 in progress, -1 failed.
 */
sealed trait DecommissionStageStatus {
  def status: Int
}

case object DecommissionStageCompleted extends DecommissionStageStatus { val status = 1 }
case object DecommissionStageInProgress extends DecommissionStageStatus { val status = 0 }
case object DecommissionStageFailed extends DecommissionStageStatus { val status = -1 }

/*
 * Reads one topic's partition layout from ZooKeeper and builds one row per partition with the
 * leader's id and host and the replica ids and hosts as comma-joined strings. Broker ids become
 * hosts through a map of live brokers, and ids missing from it show as "none". Errors during the
 * partition scan are logged, not thrown, so callers may get an empty or partial list.
 */
package kafka.om

import java.util

import kafka.utils.{Logging, ZkUtils}
import org.apache.kafka.common.protocol.SecurityProtocol
import org.apache.kafka.common.network.ListenerName

object MonitorPartitionInfo extends Logging {
  case class PartitionInfo(partitionId: Int, leader: String, leaderAddress: String, replicas: String, replicasAddress: String)

  val zkSessionTimeoutMs = 30000
  val zkConnectionTimeoutMs = 30000
  def getPartitionInfo(zooKeeperConnect:String, topic:String): util.ArrayList[PartitionInfo] =
  {
    val zkConnect = zooKeeperConnect
    // 创建返回结果存储对象
    val retPartitionInfoList = new util.ArrayList[PartitionInfo]()

    val zkUtils = ZkUtils(zkConnect,
      zkSessionTimeoutMs,
      zkConnectionTimeoutMs,
      false)
    // Maps each live broker id to its PLAINTEXT listener node; this lookup is built before the try
    // block, so its failure is thrown, after the client is closed.
    val liveBrokerMap = try {
      zkUtils.getAllBrokersInCluster.map(bk=>(bk.id, bk.getNode(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT)))).toMap
    } catch {
      case e: Throwable =>
        zkUtils.close()
        throw e
    }
    try {

      zkUtils.getPartitionAssignmentForTopics(List(topic)).get(topic) match {
        case Some(topicPartitionAssignment) =>
          // Sorting by partition id makes rows come out in ascending order, e.g. partitions 2,0,1
          // yield rows 0,1,2.
          val sortedPartitions = topicPartitionAssignment.toList.sortWith((m1, m2) => m1._1 < m2._1)
          for ((partitionId, assignedReplicas) <- sortedPartitions) {

              val leader = zkUtils.getLeaderForPartition(topic, partitionId)

              var leaderId:String = ""
              var leaderHostName:String = ""

              // A leader that is known but not live keeps its id and gets host "none".
              if (leader.isDefined)
              {
                leaderId = leader.get.toString
                leaderHostName = if (liveBrokerMap.contains(leader.get))
                {
                  liveBrokerMap(leader.get).host
                }else {
                  "none"
                }
              }else{
                leaderId = "none"
                leaderHostName = "none"
              }

              // Hosts keep the replica order, so replicas 1,3 with only broker 1 live give "1,3"
              // and "host1,none".
              val replicasHost =assignedReplicas.map(replica => {
                if (liveBrokerMap.contains(replica)) liveBrokerMap(replica).host
                else "none"
              })

              val partitionInfo = new PartitionInfo(partitionId,
                leaderId,
                leaderHostName,
                assignedReplicas.mkString(","),
                replicasHost.mkString(","))
              retPartitionInfoList.add(partitionInfo)
          }
        case None => error("Topic " + topic + " doesn't exist!")
      }
    } catch {
      // Rows added before a failure stay in the returned list.
      case e: Throwable =>
        error("Error while executing topic command : " + e.getMessage)
    }finally {
      if (zkUtils != null)
        zkUtils.close()
    }

    return retPartitionInfoList
  }
}

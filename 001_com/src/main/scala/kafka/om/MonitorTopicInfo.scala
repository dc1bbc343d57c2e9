/*
 * Connects to ZooKeeper, reads every non-internal Kafka topic in name order, and builds a list of
 * TopicInfo records with each topic's partition count, replication factor and config overrides.
 * Any failure is logged, and the list built so far is returned.
 */
package kafka.om

import scala.collection.JavaConversions._
import kafka.admin.AdminUtils
import kafka.server.ConfigType
import kafka.utils._
import kafka.common.Topic

/**
  *@ClassName MonitorTopicInfo
  * MonitorTopic信息
  */

object MonitorTopicInfo extends Logging {
  val zkSessionTimeoutMs: Int = 30000
  val zkConnectionTimeoutMs: Int = 30000

  /**
    * 获取topic信息
    * @param zooKeeperConnect
    */
  def getTopicInfo(zooKeeperConnect: String): java.util.ArrayList[TopicInfo]={
    val zkConnect = zooKeeperConnect
    //返回参数
    val retTopicInfoList = new java.util.ArrayList[TopicInfo]

    // The client opened here is closed in the finally block on every path; the final false
    // argument disables ZooKeeper security.
    val zkUtils = ZkUtils(zkConnect,
      zkSessionTimeoutMs,
      zkConnectionTimeoutMs,
      false)
    try {
      val allTopics = zkUtils.getAllTopics().sorted
      if (allTopics.size < 1)
        info("There is no Topics in kafka.")

      allTopics.foreach {topic =>
        if (Topic.isInternal(topic)) {
          // internal topics are skipped
        } else {
          zkUtils.getPartitionAssignmentForTopics(List(topic)).get(topic) match {
            case Some(topicPartitionAssignment) =>
              val configs = AdminUtils.fetchEntityConfig(zkUtils, ConfigType.Topic, topic)
              val numPartitions = topicPartitionAssignment.size
              // Only the first partition's replica list is read, so a topic with 3 partitions of 2
              // replicas each yields partitionCount 3 and replicationFactor 2.
              val replicationFactor = topicPartitionAssignment.head._2.size
              // Config overrides are flattened into one string, such as
              // "retention.ms=1000,cleanup.policy=delete".
              val retTopicInfo = new TopicInfo(topic, numPartitions, replicationFactor, configs.map(kv => kv._1 + "=" + kv._2).mkString(","))
              retTopicInfoList.add(retTopicInfo)
            case None =>
              error("Topic " + topic + " doesn't exist!")
          }
        }
      }
    } catch {
      // Errors are only logged, so the caller cannot tell a failed scan from a short topic list.
      case e: Throwable =>
        error("Error while executing topic command : " + e.getMessage)

    } finally {
      if (zkUtils != null) {
        zkUtils.close()
      }
    }
    retTopicInfoList
  }

  case class TopicInfo(topicName: String, partitionCount: Int, replicationFactor: Int, topicConfig:String)
}

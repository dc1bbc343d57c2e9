/*
 * Publishes two gauges, MaxReplication and MinReplication, whose values are recomputed from
 * ZooKeeper on every read rather than cached. Each read walks all non-internal topics and treats
 * one partition's replica count as that topic's replication factor. Both gauges call the same
 * scan, so sampling the pair costs two full passes over the topics.
 */
package kafka.om

import com.yammer.metrics.core.Gauge
import kafka.log.LogManager
import kafka.metrics.KafkaMetricsGroup
import kafka.utils.{Logging, ZkUtils}
import kafka.common.Topic

class MetricReplicationInfo(val zkUtils: ZkUtils, val logManager: LogManager) extends  Logging with KafkaMetricsGroup{

  // Returns (max, min) replication factor over all non-internal topics; 0 means no topic was seen
  def getMaxReplicationCount() : (Int,Int) = {
    var maxReplication = 0
    // Zero doubles as "not yet set" here, so the first topic's factor always replaces it; e.g.
    // factors 3 then 2 give min 0→3→2.
    var minReplication = 0
    try {
      val allTopics = zkUtils.getAllTopics().sorted
      if (allTopics.size < 1) {
        info("There is no Topics in kafka.")
      }
      allTopics.foreach { topic =>
        if (!Topic.isInternal(topic)) {
          zkUtils.getPartitionAssignmentForTopics(List(topic)).get(topic) match {
            case Some(topicPartitionAssignment) =>
              // Only the head partition of the assignment map is measured, so partitions with a
              // different replica count go unseen.
              val replicationFactor = topicPartitionAssignment.head._2.size

              if(replicationFactor > maxReplication) {
                maxReplication = replicationFactor
              }

              if(replicationFactor < minReplication || minReplication == 0) {
                minReplication = replicationFactor
              }

            case None => error("Topic " + topic + " doesn't exist!")
          }
        }
      }
    } catch {
      // On any failure the values gathered so far are returned, so a failed scan can report
      // partial figures.
      case e: Throwable =>
        error("Error while executing topic command : " + e.getMessage)
    }
    return (maxReplication, minReplication)
  }

  newGauge("MaxReplication",
    new Gauge[Int] {
      def value() = getMaxReplicationCount()._1
    }
  )

  newGauge("MinReplication",
    new Gauge[Int] {
      def value() = getMaxReplicationCount()._2
    }
  )
}

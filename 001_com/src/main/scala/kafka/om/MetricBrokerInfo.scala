package kafka.om

import java.util.List
import com.yammer.metrics.core.Gauge
import org.I0Itec.zkclient.ZkClient
import kafka.log.LogManager
import kafka.metrics.KafkaMetricsGroup
import kafka.utils.{ZkUtils, Logging}

/**
  * To keep track of kafka broker count and its detail's
  *
  */
class MetricBrokerInfo(val zkClient: ZkClient, val logManager: LogManager)
  extends Logging with KafkaMetricsGroup {

  /**
    * To get how many numbers of broker connected to zookeeper
    */
  def getBrokerCount(): Int = {
    try {
      val brokerIds: List[String] = zkClient.getChildren(ZkUtils.BrokerIdsPath)
      debug("Metric broker count is : " + brokerIds.size() + ",[" + brokerIds + "]")
      brokerIds.size()
    } catch {
      case t: Throwable =>
        error("Error in get broker count from ZooKeeper : " + t)
        0
    }
  }

  // New Metrics Gauge for broker count
  newGauge(
    "BrokerCount",
    new Gauge[Int] {
      def value() = getBrokerCount()
    }
  )

}

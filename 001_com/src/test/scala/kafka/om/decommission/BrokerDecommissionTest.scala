/*
 * BrokerDecommission against three brokers, on 127.0.0.1, 127.0.0.2 and 127.0.0.3, since the tool names
 * brokers by address.
 */
package kafka.om.decommission

import kafka.common.TopicAndPartition
import kafka.om.KafkaTestCluster
import kafka.om.decommission.DecommissionZkUtils._
import kafka.utils.ZkUtils
import org.junit.Assert._
import org.junit.Test

class BrokerDecommissionTest {

  @Test def decommissionQueryRecommissionClean(): Unit = {
    val cluster = new KafkaTestCluster(Seq("127.0.0.1", "127.0.0.2", "127.0.0.3"))
    try {
      val zkUtils = cluster.zkUtils
      def tool(command: String, zkConnect: String = cluster.zkConnect) = cluster.run(
        "kafka.om.decommission.BrokerDecommission", Map.empty, zkConnect, command, "127.0.0.3", "127.0.0.3")
      // The query result is the last line printed, a percentage such as 100.0.
      def query(zkConnect: String = cluster.zkConnect) = tool("query", zkConnect)._2.trim.split("\n").last
      def decommissioned(id: Int) = zkUtils.readData(ZkUtils.BrokerIdsPath + "/" + id)._1.contains("decommissioned")

      // -1.0 is the expected answer before any decommission has been run.
      assertEquals("-1.0", query())
      cluster.createTopic("moved", 4, 2)
      val (code, out) = tool("decommission")
      assertEquals(out, 0, code)
      assertTrue(decommissioned(3))
      assertTrue(zkUtils.pathExists(ZkUtils.DecommissionSuccessPath))
      assertFalse(zkUtils.pathExists(ZkUtils.DecommissionPath))
      assertFalse(zkUtils.pathExists(ZkUtils.ReassignPartitionsPath))
      val assignment = zkUtils.getReplicaAssignmentForTopics(Seq("moved"))
      // All four partitions must keep two replicas, none of them on broker 3.
      assertTrue(assignment.toString, assignment.size == 4 && assignment.values.forall(r => r.size == 2 && !r.contains(3)))
      assertEquals("100.0", query())
      // a run that still moves one of its four partitions, where no controller acts on it
      val partitions = (0 to 3).map(partition => TopicAndPartition("t", partition) -> Seq(1)).toMap
      cluster.rootZkUtils.createPersistentPath("/moving" + ZkUtils.partitionsReassignedInfoBackupPath,
        ZkUtils.formatAsReassignmentJson(partitions))
      cluster.rootZkUtils.createPersistentPath("/moving" + ZkUtils.ReassignPartitionsPath,
        ZkUtils.formatAsReassignmentJson(partitions.take(1)))
      assertEquals("75.0", query(cluster.zkAddress + "/moving"))

      assertEquals(0, tool("recommission")._1)
      assertFalse(decommissioned(3))
      assertEquals(0, tool("clean")._1)
      assertFalse(zkUtils.pathExists(ZkUtils.DecommissionSuccessPath))
      assertFalse(zkUtils.pathExists(ZkUtils.partitionsReassignedInfoBackupPath))
      assertFalse(zkUtils.pathExists(ZkUtils.partitionsOrigAssignmentInfoBackupPath))

      // two brokers are left for a topic of three replicas
      cluster.createTopic("three-replicas", 1, 3)
      // Two brokers cannot hold three replicas, so generation fails. Only the low 8 bits of the
      // tool's error code survive as the process exit code, hence the & 0xff. Broker 3 stays
      // flagged until clean clears the flag and the in-progress node.
      assertEquals(BrokerDecommission.ERROR_GENERATATION_FAILED & 0xff, tool("decommission")._1)
      assertTrue(decommissioned(3))
      assertEquals(0, tool("clean")._1)
      assertFalse(decommissioned(3))
      assertFalse(zkUtils.pathExists(ZkUtils.DecommissionPath))
    } finally {
      cluster.shutdown()
    }
  }
}

/*
 * The tools against one broker on 127.0.0.1 that registers under /kafka.
 */
package kafka.om

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Properties
import javax.management.ObjectName
import javax.management.remote.{JMXConnectorFactory, JMXServiceURL}

import kafka.admin.AdminUtils
import kafka.common.{BrokerEndPointNotAvailableException, Topic}
import kafka.om.MonitorPartitionInfo.PartitionInfo
import kafka.om.MonitorTopicInfo.TopicInfo
import kafka.server.ConfigType
import kafka.utils.{Json, ZkUtils}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._

/**
 * Every test in the class shares one cluster, so a topic or chroot made by one test stays for the
 * others; hence each test uses its own topic names, chroots and alarm file. JUnit 4 runs these
 * static-style hooks through the forwarders Scala puts on the class.
 */
object KafkaToolsTest {
  /**
   * Stays null until startCluster runs, before any test.
   */
  var cluster: KafkaTestCluster = _

  @BeforeClass def startCluster(): Unit = cluster = new KafkaTestCluster(Seq("127.0.0.1"))

  @AfterClass def stopCluster(): Unit = cluster.shutdown()
}

class KafkaToolsTest {
  import KafkaToolsTest.cluster

  /**
   * The exit code covers three cases: a healthy cluster gives 0, a chroot with no broker
   * registrations gives 1, and three arguments instead of four give 1 with the usage text. Each
   * output is passed as the assertion message, so a failure shows what the tool printed.
   */
  @Test def checkBrokerAvailableExitCodes(): Unit = {
    val (healthy, out) = cluster.run("kafka.om.checkBrokerAvailable", Map.empty, cluster.zkConnect, "6000", "6000", "false")
    assertEquals(out, 0, healthy)
    assertTrue(out, out.contains("Checking controllerId is 1, brokerIds is "))
    // The /empty chroot gets a brokers/ids node with no children, so the tool finds the path but
    // no broker.
    cluster.rootZkUtils.createPersistentPath("/empty" + ZkUtils.BrokerIdsPath)
    val (noBroker, log) = cluster.run("kafka.om.checkBrokerAvailable", Map.empty, cluster.zkAddress + "/empty", "6000", "6000", "false")
    assertEquals(log, 1, noBroker)
    assertTrue(log, log.contains("No broker exists."))
    val (wrongCount, usage) = cluster.run("kafka.om.checkBrokerAvailable", Map.empty, cluster.zkConnect, "6000")
    assertEquals(1, wrongCount)
    assertTrue(usage, usage.contains("USAGE: java [options] checkBrokerAvailable"))
  }

  /**
   * The expected text is the exact table, spacing and dashes included, with broker 1 on 127.0.0.1.
   */
  @Test def monitorBrokerInfoListsBrokers(): Unit = {
    val (code, out) = cluster.run("kafka.om.MonitorBrokerInfo", Map.empty, "--zookeeper", cluster.zkConnect)
    assertEquals(out, 0, code)
    assertTrue(out, out.contains("Broker_ID     IP_Address\n--------------------------\n  1           127.0.0.1\n"))
  }

  @Test def topicAndPartitionInfo(): Unit = {
    val config = new Properties()
    config.put("retention.ms", "1000")
    cluster.createTopic("info", 3, 1, config)
    // The group metadata topic is made on purpose so that getTopicInfo can be shown to leave it
    // out.
    cluster.createTopic(Topic.GroupMetadataTopicName, 1, 1)
    val topics = MonitorTopicInfo.getTopicInfo(cluster.zkConnect).asScala
    assertTrue(topics.toString, topics.contains(TopicInfo("info", 3, 1, "retention.ms=1000")))
    assertFalse(topics.toString, topics.exists(_.topicName == Topic.GroupMetadataTopicName))
    assertEquals((0 to 2).map(PartitionInfo(_, "1", "127.0.0.1", "1", "127.0.0.1")),
      MonitorPartitionInfo.getPartitionInfo(cluster.zkConnect, "info").asScala)
    assertTrue(MonitorPartitionInfo.getPartitionInfo(cluster.zkConnect, "unknown").isEmpty)
  }

  /**
   * Broker 5's registration has only an SSL endpoint, so reading its PLAINTEXT endpoint throws.
   * The test then requires that the ZooKeeper client made by getPartitionInfo is closed anyway.
   */
  @Test def partitionInfoClosesItsClientWhenBrokersCannotBeRead(): Unit = {
    // broker 5 has only an SSL listener, so it has no PLAINTEXT node
    cluster.rootZkUtils.createPersistentPath("/ssl-only/brokers/ids/5", """{"version":4,"host":null,"port":-1,""" +
      """"jmx_port":-1,"timestamp":"1","endpoints":["SSL://127.0.0.1:9093"],"listener_security_protocol_map":{"SSL":"SSL"}}""")
    // The count is taken before the call so that only a connection left open by it shows up.
    val connections = cluster.zkFactory.getNumAliveConnections
    try {
      MonitorPartitionInfo.getPartitionInfo(cluster.zkAddress + "/ssl-only", "t")
      fail("a broker without a PLAINTEXT listener was read")
    } catch {
      case _: BrokerEndPointNotAvailableException =>
    }
    // The loop polls for up to 5 s because the server can count a closed client as alive for a
    // while.
    val deadline = System.currentTimeMillis + 5000
    while (cluster.zkFactory.getNumAliveConnections > connections && System.currentTimeMillis < deadline)
      Thread.sleep(100)
    assertEquals(connections, cluster.zkFactory.getNumAliveConnections)
  }

  /**
   * Each lowered retention should be 95% of the one before: unmarked goes from 200000 to 190000
   * and marked from 180000 to 171000. Both runs must give the same values and the same two alarm
   * lines. If the second run lowered again, unmarked would read 180500 and the record would hold
   * four lines.
   */
  @Test def adaptiveDiskLowersRetentionOncePerPeriod(): Unit = {
    cluster.createTopic("unmarked", 1, 1)
    val config = new Properties()
    config.put("retention.ms", "180000")
    cluster.createTopic("marked", 1, 1, config)
    // marked was last lowered long ago; unmarked has no marker, so it is lowered from the default 200000
    cluster.zkUtils.createPersistentPath("/adaptive_disk/marked", Json.encode(Map("brokerId" -> 1, "timestamp" -> "0")))
    val record = new File(cluster.dir, "alarms")
    // The node agent stub is found relative to the working directory and writes each alarm as one
    // line to ALARM_RECORD.
    val env = Map("NODE_AGENT_HOME" -> new File("../stubs/node-agent").getCanonicalPath, "ALARM_RECORD" -> record.getPath)
    def retention(topic: String) = AdminUtils.fetchEntityConfig(cluster.zkUtils, ConfigType.Topic, topic).getProperty("retention.ms")
    // the second run comes within the period of the first, so it changes nothing
    for (run <- 1 to 2) {
      val (code, out) = cluster.run("kafka.om.KafkaAdaptiveDisk", env,
        cluster.zkConnect, "6000", "6000", "false", "1", "150000", "200000", "2", "unmarked", "marked")
      assertEquals(out, 0, code)
      assertEquals("190000", retention("unmarked"))
      assertEquals("171000", retention("marked"))
      assertEquals(Seq("[38003] [2] [4] [] [Broker] [null] [The unmarked rentain time is changed to 190000.] ",
        "[38003] [2] [4] [] [Broker] [null] [The marked rentain time is changed to 171000.] "),
        Files.readAllLines(record.toPath).asScala)
    }
    // The tool writes a marker for unmarked too, carrying broker id 1.
    assertEquals(Some(1), Json.parseFull(cluster.zkUtils.readData("/adaptive_disk/unmarked")._1)
      .map(_.asInstanceOf[Map[String, Any]]("brokerId")))
  }

  /**
   * A topic with no marker is lowered from its own retention: 160000 becomes 152000 and 2592000000
   * becomes 2462400000. The second pair lies above Int.MaxValue (2147483647), so the tool must
   * read and write the value as a long.
   */
  @Test def adaptiveDiskLowersAFirstSeenTopicFromItsOwnRetention(): Unit = {
    val config = new Properties()
    config.put("retention.ms", "160000")
    cluster.createTopic("short", 1, 1, config)
    config.put("retention.ms", "2592000000")
    cluster.createTopic("long", 1, 1, config)
    val env = Map("NODE_AGENT_HOME" -> new File("../stubs/node-agent").getCanonicalPath,
      "ALARM_RECORD" -> new File(cluster.dir, "first-seen-alarms").getPath)
    val (code, out) = cluster.run("kafka.om.KafkaAdaptiveDisk", env,
      cluster.zkConnect, "6000", "6000", "false", "1", "150000", "200000", "2", "short", "long")
    assertEquals(out, 0, code)
    def retention(topic: String) = AdminUtils.fetchEntityConfig(cluster.zkUtils, ConfigType.Topic, topic).getProperty("retention.ms")
    assertEquals("152000", retention("short"))
    assertEquals("2462400000", retention("long"))
  }

  /**
   * Run against the root with no chroot, the tool must remove each node's top-level parent, such
   * as /admin for /admin/delete_topics, while the broker under /kafka stays registered. With a
   * broker id as the extra argument, only that broker's registration is removed, together with the
   * controller node when that broker holds it. A non-numeric timeout gives exit code 1.
   */
  @Test def cleanZookeeperData(): Unit = {
    val zk = cluster.rootZkUtils
    val toolPaths = Seq("/consumers", "/brokers/ids/4", "/config/topics/t", "/controller", "/controller_epoch",
      "/admin/delete_topics", "/adaptive_disk/t")
    toolPaths.foreach(zk.createPersistentPath(_))
    val (code, out) = cluster.run("kafka.om.KafkaCleanZookeeperData", Map.empty, cluster.zkAddress, "6000", "6000", "false")
    assertEquals(out, 0, code)
    // Each path is checked at its first component, so /brokers/ids/4 counts as gone only when
    // /brokers is gone.
    toolPaths.foreach(path => assertFalse(path, zk.pathExists("/" + path.split("/")(1))))
    assertTrue(zk.pathExists("/kafka/brokers/ids/1"))
    // a stale registration of broker 9, which is also the controller, in another chroot
    zk.createPersistentPath("/clean/brokers/ids/8")
    zk.createPersistentPath("/clean/brokers/ids/9")
    zk.createPersistentPath("/clean/controller", """{"version":1,"brokerid":9,"timestamp":"1"}""")
    cluster.run("kafka.om.KafkaCleanZookeeperData", Map.empty, cluster.zkAddress + "/clean", "6000", "6000", "false", "9")
    assertEquals(Seq("8"), zk.getChildren("/clean/brokers/ids"))
    assertFalse(zk.pathExists("/clean/controller"))
    // with no chroot the registration lies at the root
    zk.createPersistentPath("/brokers/ids/7")
    cluster.run("kafka.om.KafkaCleanZookeeperData", Map.empty, cluster.zkAddress, "6000", "6000", "false", "7")
    assertFalse(zk.pathExists("/brokers/ids/7"))
    val (failed, log) = cluster.run("kafka.om.KafkaCleanZookeeperData", Map.empty, cluster.zkAddress, "x", "6000", "false")
    assertEquals(log, 1, failed)
  }

  /**
   * The gauges should count the two registered brokers and give a largest replica count of 3 and a
   * smallest of 1. Those figures hold only if the group metadata topic's four replicas are left
   * out. A port outside [1025-65534] must be refused.
   */
  @Test def jmxServerPublishesGauges(): Unit = {
    cluster.rootZkUtils.createPersistentPath("/jmx")
    val zkUtils = ZkUtils(cluster.zkAddress + "/jmx", 30000, 30000, false)
    try {
      Seq("1", "2").foreach(id => zkUtils.createPersistentPath(ZkUtils.BrokerIdsPath + "/" + id))
      AdminUtils.createOrUpdateTopicPartitionAssignmentPathInZK(zkUtils, "wide", Map(0 -> Seq(1, 2, 3)))
      AdminUtils.createOrUpdateTopicPartitionAssignmentPathInZK(zkUtils, "narrow", Map(0 -> Seq(1)))
      AdminUtils.createOrUpdateTopicPartitionAssignmentPathInZK(zkUtils, Topic.GroupMetadataTopicName, Map(0 -> Seq(1, 2, 3, 4)))
      val logManager = cluster.brokers.head.logManager
      new MetricBrokerInfo(zkUtils.zkClient, logManager)
      new MetricReplicationInfo(zkUtils, logManager)
      // Each socket is bound to port 0 to get a free port, then closed so the JMX server can bind
      // that port itself.
      val Seq(registryPort, connectorPort) = Seq(new ServerSocket(0), new ServerSocket(0)).map { socket =>
        socket.close()
        socket.getLocalPort.toString
      }
      // The registry and connector ports must match the service URL built below.
      val jmxServer = new KafkaJMXServer("jmxrmi", "127.0.0.1", registryPort, connectorPort, logManager)
      jmxServer.start()
      try {
        val connector = JMXConnectorFactory.connect(new JMXServiceURL(
          "service:jmx:rmi://127.0.0.1:" + connectorPort + "/jndi/rmi://127.0.0.1:" + registryPort + "/jmxrmi"))
        val mbeans = connector.getMBeanServerConnection
        def gauge(name: String) = mbeans.getAttribute(new ObjectName("kafka.om:" + name), "Value")
        assertEquals(2, gauge("type=MetricBrokerInfo,name=BrokerCount"))
        assertEquals(3, gauge("type=MetricReplicationInfo,name=MaxReplication"))
        assertEquals(1, gauge("type=MetricReplicationInfo,name=MinReplication"))
        connector.close()
      } finally {
        // stop sits in finally so that a failed assertion does not leave the RMI ports bound for
        // later tests.
        jmxServer.stop
      }
      try {
        new KafkaJMXServer("jmxrmi", "127.0.0.1", "80", connectorPort, logManager).start()
        fail("port 80 accepted")
      } catch {
        case e: IllegalArgumentException => assertTrue(e.getMessage, e.getMessage.contains("[1025-65534]"))
      }
    } finally {
      zkUtils.close()
    }
  }
}

/*
 * Test host for the Kafka tools: an in-process ZooKeeper on 127.0.0.1 and one Kafka 0.10.2.2 broker
 * per given loopback address, all on free ports and in one temp folder. The brokers register under
 * the chroot /kafka. run starts a tool's main in a child JVM, since the tools end with System.exit,
 * with the README's logging.
 */
package kafka.om

import java.io.File
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.TimeUnit

import kafka.admin.AdminUtils
import kafka.server.{KafkaConfig, KafkaServer}
import kafka.utils.ZkUtils
import org.apache.kafka.common.utils.Utils
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}

import scala.collection.JavaConverters._

class KafkaTestCluster(brokerHosts: Seq[String]) {
  val dir: File = Files.createTempDirectory("kafka-om").toFile
  val zkFactory: ServerCnxnFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60)
  zkFactory.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500))
  val zkAddress: String = "127.0.0.1:" + zkFactory.getLocalPort
  val zkConnect: String = zkAddress + "/kafka"

  val brokers: Seq[KafkaServer] = brokerHosts.zipWithIndex.map { case (host, index) =>
    val props = new Properties()
    props.put("broker.id", (index + 1).toString)
    props.put("listeners", "PLAINTEXT://" + host + ":0")
    props.put("zookeeper.connect", zkConnect)
    props.put("log.dirs", new File(dir, "broker-" + (index + 1)).getPath)
    props.put("offsets.topic.replication.factor", "1")
    props.put("log.cleaner.enable", "false")
    props.put("controlled.shutdown.enable", "false")
    val server = new KafkaServer(KafkaConfig.fromProps(props))
    server.startup()
    server
  }
  val zkUtils: ZkUtils = ZkUtils(zkConnect, 30000, 30000, false)
  val rootZkUtils: ZkUtils = ZkUtils(zkAddress, 30000, 30000, false)

  def createTopic(topic: String, partitions: Int, replicationFactor: Int, config: Properties = new Properties()): Unit = {
    AdminUtils.createTopic(zkUtils, topic, partitions, replicationFactor, config)
    val deadline = System.currentTimeMillis + 30000
    while (!(0 until partitions).forall(zkUtils.getLeaderForPartition(topic, _).isDefined)) {
      if (System.currentTimeMillis > deadline) throw new AssertionError("no leader for topic " + topic)
      Thread.sleep(100)
    }
  }

  /** Exit code and output (standard error included) of mainClass run with args. */
  def run(mainClass: String, env: Map[String, String], args: String*): (Int, String) = {
    val output = File.createTempFile("run", ".out", dir)
    val command = Seq(System.getProperty("java.home") + "/bin/java", "-Xmx128m",
      "-Dlog4j.configuration=file:kafka-local/log4j.properties", "-cp", System.getProperty("java.class.path"), mainClass) ++ args
    val builder = new ProcessBuilder(command: _*).redirectErrorStream(true).redirectOutput(output)
    builder.environment().putAll(env.asJava)
    val process = builder.start()
    if (!process.waitFor(2, TimeUnit.MINUTES))
      process.destroyForcibly()
    (process.waitFor(), new String(Files.readAllBytes(output.toPath), StandardCharsets.UTF_8))
  }

  def shutdown(): Unit = {
    zkUtils.close()
    rootZkUtils.close()
    brokers.foreach(_.shutdown())
    zkFactory.shutdown()
    Utils.delete(dir)
  }
}

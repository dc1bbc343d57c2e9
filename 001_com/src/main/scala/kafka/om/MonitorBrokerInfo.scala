/*
 * Command-line tool that lists the brokers registered in ZooKeeper with their hosts. It takes the
 * --zookeeper connection string, reads the children of the broker ids path, parses each child's
 * JSON and prints the id with its host in a two-column table. A broker whose data is missing or
 * unparsable ends the whole listing with a printed message, and the ZooKeeper client is closed in
 * the finally block whichever way the listing ends.
 */
package kafka.om

import joptsimple._
import kafka.utils.{CommandLineUtils, Json, ZkUtils}
import org.apache.kafka.common.errors.BrokerNotAvailableException

object MonitorBrokerInfo {
  val zkSessionTimeoutMs = 30000
  val zkConnectionTimeoutMs = 30000

  def main(args: Array[String]): Unit = {

    val parser = new OptionParser
    val zkConnectOpt = parser.accepts("zookeeper", "REQUIRED: The connection string for the" +
      " zookeeper connection in the form host:port. Multiple URLS can" +
      " be given to allow fail-over.")
      .withRequiredArg
      .describedAs("urls")
      .ofType(classOf[String])

    if (args.length == 0)
      CommandLineUtils.printUsageAndDie(parser, "Print the broker info.")

    val options = parser.parse(args : _*)

    if (options.has("help")) {
      parser.printHelpOn(System.out)
      System.exit(0)
    }

    CommandLineUtils.checkRequiredArgs(parser, options, zkConnectOpt)
    val zkConnect = options.valueOf(zkConnectOpt)
    var zkUtils: ZkUtils = null
    try {
      zkUtils = ZkUtils(zkConnect, zkSessionTimeoutMs, zkConnectionTimeoutMs, false)
      val brokerIds = zkUtils.getChildren(ZkUtils.BrokerIdsPath).toList
      println("Broker_ID     IP_Address")
      println("--------------------------")
      for (id <- brokerIds) {
        // The node can vanish between getChildren and this read, in which case the Option is None.
        val brokerInfoString: Option[String] = zkUtils.readDataMaybeNull(ZkUtils.BrokerIdsPath + "/" + id)._1
        brokerInfoString match {
          case Some(m) =>
            Json.parseFull(m) match {
              case Some(m) =>
                val brokerInfo = m.asInstanceOf[scala.collection.Map[String, Any]]
                // A registration without a host key throws NoSuchElementException here, which the
                // outer catch turns into the exit message.
                val host = brokerInfo.get("host").get.asInstanceOf[String]
                // The id is left-justified in twelve columns after two spaces, so id 1 with host h
                // prints "  1           h".
                println("  %-12s%s".format(id, host))
              case None =>
                throw new BrokerNotAvailableException("Broker id %s does not exist".format(id))
            }
          case None =>
            throw new BrokerNotAvailableException("Broker id %s does not exist".format(id))
        }
      }
    } catch {
      case e: Throwable =>
        println("Exiting due to: %s.".format(e.getMessage))
    } finally {
      if (zkUtils != null)
        zkUtils.close()
    }
  }
}

/*
 * Checks, from the command line, that the controller recorded in ZooKeeper is one of the
 * registered brokers. main stores four arguments in the object's fields, initZk builds a ZkUtils
 * from them, then the broker list and controller id are read and compared. Any throwable or
 * mismatch gives exit code 1.
 */
package kafka.om

import kafka.common.KafkaException
import kafka.utils.{Logging, ZkUtils}
import org.apache.kafka.common.security.JaasUtils

object checkBrokerAvailable extends Logging {
  var zkUtils: ZkUtils = null
  var chroot: String = ""
  var zkConnect: String = ""
  var zkSessionTimeoutMs: Int = 6000
  var zkConnectionTimeoutMs: Int = 6000
  var zkEnableSecureAcls: Boolean = false
  var brokerIds: Seq[Int] = null
  var controllerId: Int = -1
  /**
   * Exactly this many arguments are required; any other count prints usage and exits with 1.
   */
  val argsCount: Int = 4

  def main(args: Array[String]) {
    if (args.length != argsCount) {
      println("USAGE: java [options] checkBrokerAvailable zookeeper_connect zookeeper_session_timeout zookeeper_connection_timeout")
      System.exit(1)
    }

    var exitCode: Int = 0

    try {
      zkConnect = args(0)
      zkSessionTimeoutMs = args(1).toInt
      zkConnectionTimeoutMs = args(2).toInt
      zkEnableSecureAcls = args(3).toBoolean

      zkUtils = initZk()

      brokerIds = zkUtils.getSortedBrokerList
      // An empty broker list is thrown, caught below and turned into exit code 1.
      if (0 == brokerIds.size){
        throw new KafkaException("No broker exists.")
      }

      controllerId = zkUtils.getController

      println(s"Checking controllerId is $controllerId, brokerIds is $brokerIds")
      if (!brokerIds.contains(controllerId)) {
        error("The controller id is not in broker id list.")
        exitCode = 1
      }
    } catch {
      case e: Throwable =>
        fatal(e)
        exitCode = 1
    } finally {
      if (zkUtils != null)
        zkUtils.close()

      System.exit(exitCode)
    }
  }

  private def initZk(): ZkUtils = {
    // For example, "zk1:2181/kafka" gives "/kafka"; no slash, or a slash at index 0, gives "".
    chroot = if (zkConnect.indexOf("/") > 0) zkConnect.substring(zkConnect.indexOf("/")) else ""

    val secureAclsEnabled = JaasUtils.isZkSecurityEnabled() && zkEnableSecureAcls
    if (zkEnableSecureAcls && !secureAclsEnabled) {
      throw new java.lang.SecurityException("zkEnableSecureAcls is true, but the verification of the JAAS login file failed.")
    }

    // A chroot longer than "/" first opens a client on the address before the slash, then closes
    // it at once.
    if (chroot.length > 1) {
      val zkConnForChrootCreation = zkConnect.substring(0, zkConnect.indexOf("/"))
      val zkClientForChrootCreation = ZkUtils(zkConnForChrootCreation, zkSessionTimeoutMs, zkConnectionTimeoutMs,
        secureAclsEnabled)
      zkClientForChrootCreation.zkClient.close()
    }

    val zkUtils = ZkUtils(zkConnect,
      zkSessionTimeoutMs,
      zkConnectionTimeoutMs,
      secureAclsEnabled)
    zkUtils
  }
}

/*
 * Wipes a Kafka cluster's metadata from ZooKeeper. main reads the connect string, two timeouts and
 * an ACL flag. initZk then builds the client and records the chroot in shared state that both
 * delete methods read, so it must run first. An optional fifth argument switches from the full
 * clean to removing one broker's id node, plus the controller node if that broker holds it.
 */
package kafka.om

import kafka.controller.KafkaController
import kafka.server.KafkaConfig
import kafka.utils.{Logging, ZkUtils}
import org.apache.kafka.common.security.JaasUtils

/**
 *
 * 附属工具:清理kafka 集群的zookeeper数据
 * 1. 脚本至少接受4个入参,第5个入参(可选)为要删除的broker id
 * 2. 运行脚本前请确保要清理数据的kafka集群处于关闭状态
 */
object KafkaCleanZookeeperData extends Logging {

  // zookeeper node
  val ConsumersPath = "/consumers"
  val BrokerPath = "/brokers"
  val ConfigPath = "/config"
  val ControllerPath = "/controller"
  val ControllerEpochPath = "/controller_epoch"
  val AdminPath = "/admin"

  val DiskAdapter = "/adaptive_disk"

  var zkUtils: ZkUtils = null
  var config: KafkaConfig = null

  var chroot = ""
  var zkConnect = ""
  var zkSessionTimeoutMs = 6000
  var zkConnectionTimeoutMs = 6000
  var zkEnableSecureAcls: Boolean = false

  /**
   * Set only when a fifth argument is given; any arguments after it are ignored.
   */
  var isDeleteOneNode: Boolean = false
  var zkDeleteNode = ""
  // 如果参数少于4个,那么打印提示并退出程序
  val argsCount = 4

  def main(args: Array[String]) {

    if (args.length < argsCount) {
      println("ERROR: args count is invalid.")
      System.exit(1) // 非正常退出程序
    }

    if (args.length > argsCount) {
      println("agrs4 : " + args(4))
      isDeleteOneNode = true
      zkDeleteNode = args(4)
    }

    var exitStatus = 0
    try {
      this.zkConnect = args(0)
      this.zkSessionTimeoutMs = args(1).toInt
      this.zkConnectionTimeoutMs = args(2).toInt
      this.zkEnableSecureAcls = args(3).toBoolean
      println("agrs : " + args(0) + " " + args(1) + " " + args(2) + " " + args(3))
      zkUtils = initZk()
      if (isDeleteOneNode) {
        deleteEphemeralNode(zkUtils, zkDeleteNode)
      } else {
        deleteCommonPaths(zkUtils)
      }

    } catch {
      case e: Throwable =>
        fatal(e)
        exitStatus = 1
    } finally {
      // Closing in finally ends the ZooKeeper session even after a parse or delete failure, which
      // fatal logs before the exit with a non-zero status.
      if (zkUtils != null)
        zkUtils.close()
    }
    System.exit(exitStatus)
  }

  /**
   * 初始化ZkUtils
   */
  private def initZk(): ZkUtils = {
    // 从连接串中解析chroot
    chroot = if (zkConnect.indexOf("/") > 0) zkConnect.substring(zkConnect.indexOf("/")) else ""

    // For "zk1:2181/kafka" the chroot is "/kafka" and this becomes "zk1:2181"; without a slash
    // after index 0 the whole string is used.
    var zkConnForChrootCreation = zkConnect
    // A request for secure ACLs without JAAS security enabled is rejected just below.
    val secureAclsEnabled = JaasUtils.isZkSecurityEnabled && zkEnableSecureAcls

    // 启用安全ACL时必须通过JAAS登录文件校验
    if (zkEnableSecureAcls && !secureAclsEnabled) {
      throw new SecurityException("zkEnableSecureAcls is true, but the verification of the JAAS login file failed.")
    }

    if (chroot.length > 1) {
      // 获取真实的zookeeper连接地址
      zkConnForChrootCreation = zkConnect.substring(0, zkConnect.indexOf("/"))
      val zkClientForChrootCreation = ZkUtils(zkConnForChrootCreation, zkSessionTimeoutMs, zkConnectionTimeoutMs,
        secureAclsEnabled)
      zkClientForChrootCreation.zkClient.close()
    }

    // 初始化ZkUtils
    val zkUtils = ZkUtils(zkConnForChrootCreation, zkSessionTimeoutMs, zkConnectionTimeoutMs, secureAclsEnabled)
    // The client is rooted at the bare address, so the chroot is later addressed as an absolute
    // path.
    zkUtils
  }

  private def deleteCommonPaths(zkUtils: ZkUtils): Unit = {
    // Deleting the chroot subtree removes everything under it; without one, each listed top-level
    // path is removed instead.
    if (chroot.length > 1) {
      println("Delete zookeeper: " + chroot)
      zkUtils.deletePathRecursive(chroot)
    }
    else {
      for (path <- Seq(ConsumersPath, BrokerPath, ConfigPath, ControllerPath, ControllerEpochPath, AdminPath, DiskAdapter)) {
        println("Delete zookeeper: " + path)
        zkUtils.deletePathRecursive(path)
      }
    }
  }

  // 删除指定broker的id节点;若该broker是controller,同时删除controller节点
  private def deleteEphemeralNode(zkUtils: ZkUtils, node: String): Unit = {
    var deleteBrokerId = ""
    var deleteController = ""
    var kafkaRoot = ""
    if (chroot.length > 1) {
      kafkaRoot = chroot
    }
    else {
      // With no chroot, node "3" gives /brokers/ids/3 and /controller.
      kafkaRoot = ""
    }

    deleteBrokerId = kafkaRoot + BrokerPath + "/ids" + "/" + node
    deleteController = kafkaRoot + ControllerPath

    println("Delete zookeeper node: " + deleteBrokerId)
    // Separate try blocks let the controller check run even if the id node deletion fails.
    var idNodeError: Throwable = null
    try {
      zkUtils.deletePath(deleteBrokerId)
    } catch {
      case e: Throwable =>
        println("Get exception when delete node: " + e)
        idNodeError = e
    }
    try {
      // A missing controller yields Unit, whose string "()" matches no numeric broker id.
      val controllerId: Any = zkUtils.readDataMaybeNull(deleteController)._1 match {
        case Some(controller) => KafkaController.parseControllerId(controller)
        case None => println("controller does not exist")
      }
      if (controllerId.toString.equals(node)) {
        println("Delete zookeeper node: " + deleteController)
        zkUtils.deletePath(deleteController)
      }
    } catch {
      case e: Throwable =>
        println("Get exception when delete controller")
    }
    if (idNodeError != null) throw idNodeError

  }
}

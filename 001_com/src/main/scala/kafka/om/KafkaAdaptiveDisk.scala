/*
 * Shrinks Kafka topic retention step by step, driven by command-line arguments that give ZooKeeper
 * settings, limits and a topic list. For each topic a JSON marker under AdaptiveDiskPath records
 * the broker id and the time of the last change. A topic with no marker, or a marker older than
 * periodMs, has its retention.ms reduced by reducedIntervalRatio but not below the given minimum,
 * and then an alarm script is run. The shared zkUtils is opened in main and closed before the
 * process exits.
 */
package kafka.om

import java.util.Properties
import javax.management.MBeanServerConnection

import kafka.admin.AdminUtils
import kafka.common.KafkaException
import kafka.server.ConfigType
import kafka.utils.{Json, ZkUtils}
import org.apache.kafka.common.group.ShellUtils

import scala.collection.Map

object KafkaAdaptiveDisk {

  var AdaptiveDiskPath: String = "/adaptive_disk"
  var zkUtils: ZkUtils = null
  var mbeanConn: MBeanServerConnection = null
  var chroot: String = ""
  var zkConnect: String = ""
  var zkSessionTimeoutMs: Int = 6000
  var zkConnectionTimeoutMs: Int = 6000
  var zkEnableSecureAcls: Boolean = false
  val retentionTimePropName: String = "retention.ms"
  /**
   * Each reduction removes 5% of the current retention, e.g. 100000 ms becomes 95000 ms.
   */
  val reducedIntervalRatio: Double = 0.05
  var controllerId: Int = -1
  val argsCount: Int = 6
  /**
   * Ten minutes: a marker must be older than this before its topic is reduced again.
   */
  val periodMs = 10 * 60 * 1000L

  /**
    *
    * @param args  the parameters from shell or command.
    *                Please use the format like :
    *                    args(0) : zkConnect zookeeper.connect
    *                    args(1) : zkSessionTimeoutMs
    *                    args(2) : zkConnectionTimeoutMs
    *                    args(3) : zkEnableSecureAcls
    *                    args(4) : brokerInstanceId
    *                    args(5) : miniRetentionTimeMs
    *                    args(6) : defultRetentionTime
    *                    args(7) : TopicListLen
    *                    args(8->...) : TopicList element
    */



  def main(args: Array[String]): Unit = {

    var exitCode: Int = 0

    zkConnect = args(0)
    zkSessionTimeoutMs = args(1).toInt
    zkConnectionTimeoutMs =  args(2).toInt
    zkEnableSecureAcls = args(3).toBoolean

    val brokerInstanceId: Int = args(4).toInt
    val miniRetentionTimeMs = args(5).toInt
    val defultRetentionTime = args(6).toInt
    val TopicListLen = args(7).toInt
    // With no topics the process returns before creating a ZooKeeper client and without calling
    // System.exit.
    if(TopicListLen == 0) {
      println("Get TopicListLen is " + TopicListLen)
      return
    }
    var TopicList: Array[String] = new Array[String](TopicListLen)
    try {
      // Topic names start at args(8); if fewer arguments are given than TopicListLen, the index
      // error is caught and later slots stay null.
      for (i <- 8 to 8 + TopicListLen - 1) {
        val tmpTopic: String = args(i)
        println("Get topic " + i +" is " + tmpTopic )
        TopicList(i - 8) = tmpTopic
      }
    }catch {
      case t : Throwable =>
        println("Get TopicList length is " + TopicList.length )
    }

    println("Get TopicList is " + TopicList.toString )

    try {
      zkUtils = ZkUtils(zkConnect,
        zkSessionTimeoutMs,
        zkConnectionTimeoutMs,
        zkEnableSecureAcls)

      val topics = zkUtils.getChildrenParentMayNotExist(AdaptiveDiskPath).toSet

      val timestamp = System.currentTimeMillis.toString
      // Every marker written in this run carries the same broker id and one timestamp taken before
      // the loop.
      val currentTopicInfo = Json.encode(Map("brokerId" -> brokerInstanceId, "timestamp" -> timestamp))

      TopicList.foreach (topic => {
        println("Start check topic " + topic )
        zkUtils.readDataMaybeNull(AdaptiveDiskPath + "/" + topic.toString)._1 match {
          case Some(topicInfo) =>
            val needUpdate = parseAndCheck(topic.toString, topicInfo)
            println("Check update result is " + needUpdate)
            if(needUpdate) {
              // The marker is refreshed before the retention is read and changed, so the next
              // reduction waits another periodMs.
              zkUtils.updatePersistentPath(AdaptiveDiskPath + "/" + topic.toString, currentTopicInfo)
              val lastRetentionTime = getTopicRetentionTime(zkUtils, topic.toString, defultRetentionTime)
              if(lastRetentionTime <= miniRetentionTimeMs) {
                println("The last retention time is not greater than the minimum " +
                  "retention time, no need to change.")
              } else {
                val changeToRetentionTime = caculateTopicRetentionTime(lastRetentionTime, miniRetentionTimeMs)
                // A negative result means the starting retention was below the minimum, so neither
                // config change nor alarm happens.
                if(changeToRetentionTime > 0 ) {
                  changTopicRetentionTime(zkUtils, topic.toString, changeToRetentionTime)
                  sendAlarm(topic.toString, changeToRetentionTime)
                }
              }
            }
          case None =>
            println("Start createPersistentPath")
            zkUtils.createPersistentPath(AdaptiveDiskPath + "/" + topic.toString, currentTopicInfo)
            // A topic seen for the first time is reduced from its stored config, falling back to
            // the supplied default.
            val changeToRetentionTime = caculateTopicRetentionTime(
              getTopicRetentionTime(zkUtils, topic.toString, defultRetentionTime), miniRetentionTimeMs)
            if(changeToRetentionTime > 0 ) {
              changTopicRetentionTime(zkUtils, topic.toString, changeToRetentionTime)
              sendAlarm(topic.toString, changeToRetentionTime)
            }
        }
      })

    } catch {
      // Any failure stops the remaining topics and makes the exit code 1.
      case e: Throwable =>
        println(e)
        exitCode = 1
    } finally {
      if (zkUtils != null)
        zkUtils.close()
      // The process always exits here, so main never returns normally once the try is reached.
      System.exit(exitCode)
    }
  }

  def sendAlarm(topic: String, modifyTime: Long) {
    val serverIp: String = String.valueOf(System.getenv("FGCSERVER_IP"))
    val message: String = "The " + topic.toString + " rentain time is changed to " + modifyTime + "."
    val kinitArgs: String = " 38003 2 4 '' Broker " + serverIp + " '" + message + "'"
    // Topic text and server value are passed as positional arguments $1 and $2 rather than spliced
    // into the script text; kinitArgs only feeds the log line.
    val cmd = Array("bash", "-c",
      "$NODE_AGENT_HOME/bin/supressionSendAlarm.sh 38003 2 4 '' Broker \"$1\" \"$2\"",
      "bash", serverIp, message)
    println("To send Alarm : " + "$NODE_AGENT_HOME/bin/supressionSendAlarm.sh " + kinitArgs)
    ShellUtils.execCommand(null, cmd, 0)
    println("Alarm sent.")
  }

  def caculateTopicRetentionTime(lastRetentionTime: Long, miniRetentionTime: Int): Long = {

    var changeToRetentionTime: Long = 0
    println("The topic last retention time is : " + lastRetentionTime)

    // Example: last 200000 and minimum 150000 give interval 10000.0 and setTime 190000.0, so
    // 190000 is returned; last 155000 gives setTime 147250.0, below the minimum, so 150000 is
    // returned.
    val interval = lastRetentionTime * reducedIntervalRatio
    val setTime = lastRetentionTime - interval

    if(lastRetentionTime < miniRetentionTime) {
      return -1
    }

    if(setTime <= 0 ) {
      changeToRetentionTime = miniRetentionTime
    } else if(setTime >= miniRetentionTime) {
      changeToRetentionTime = setTime.toLong
    } else {
      changeToRetentionTime = miniRetentionTime
    }

    changeToRetentionTime
  }

  def changTopicRetentionTime(zkUtils: ZkUtils, topic: String, retentionTime: Long): Boolean = {
    val props = new Properties()
    props.put(retentionTimePropName, retentionTime.toString)
    AdminUtils.changeTopicConfig(zkUtils, topic, props)
    println("Updated config for topic \"%s\".".format(topic))
    true
  }

  def getTopicRetentionTime(zkUtils: ZkUtils, topic: String, defultRetentionTime: Int): Long = {

    var lastRetentionTime: Long = defultRetentionTime
    // Only a retention.ms override in the topic's own config counts; otherwise the default
    // argument is returned.
    val configs = AdminUtils.fetchEntityConfig(zkUtils, ConfigType.Topic, topic)
    if(configs.containsKey(retentionTimePropName)) {
      lastRetentionTime = configs.getProperty(retentionTimePropName).toLong
    }

    lastRetentionTime
  }

  def parseAndCheck(topic: String, topicInfo: String): Boolean = {

      try {
        Json.parseFull(topicInfo) match {
          case Some(m) =>
            val topicLastInfo = m.asInstanceOf[Map[String, Any]]
            // A marker without a timestamp key makes get throw, which surfaces as a
            // KafkaException.
            val lastTime = topicLastInfo.get("timestamp").get.toString

            val curTime = System.currentTimeMillis()
            val time = (curTime - lastTime.toLong)
            println("The curTime is " + curTime + ", and lastTime is " + lastTime +", periodMs time is " + time )

            if(time > periodMs)
              true
            else
              false
          case None =>
            // When parseFull yields None the topic is treated as due for reduction.
            true
        }
      } catch {
        case e: Throwable =>
          throw new KafkaException("Failed to parse the topic info.", e)
      }
  }
}

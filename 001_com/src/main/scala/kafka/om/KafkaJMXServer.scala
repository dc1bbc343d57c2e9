package kafka.om

import java.lang.management.ManagementFactory

import javax.management.remote.{JMXConnectorServer, JMXConnectorServerFactory, JMXServiceURL}
import javax.management.remote.rmi.RMIConnectorServer

import java.net.{InetAddress, ServerSocket}
import java.io.IOException
import javax.net.ServerSocketFactory
import javax.management.MBeanServer
import java.rmi.server.{RMIClientSocketFactory, RMIServerSocketFactory}
import java.rmi.registry.LocateRegistry
import com.huawei.bigdata.om.controller.api.extern.monitor.RmiClientLocalhostSocketFactory
import kafka.log.LogManager
import kafka.utils.Logging

/**
  * JMX Server
  *
  * @param connectorName high-level name for connector server
  * @param registryIp    registry ip for jmx server
  * @param registryPort  registry port for the jmx server
  * @param connectorPort connector port for jmx server
  * @param logManager    [[kafka.log.LogManager]]
  */
class KafkaJMXServer(val connectorName: String, val registryIp: String,
                     val registryPort: String, val connectorPort: String, val logManager: LogManager) extends Logging {

  var mBeanServer: MBeanServer = null
  var jmxConnectorServer: JMXConnectorServer = null
  var serverFactory: RMIServerSocketFactory = null
  var clientFactory: RMIClientSocketFactory = null

  val minPort = 1024
  val maxPort = 65535
  val envMapSize = 2

  def start() {

    val jmxPort = validatePort(registryPort)
    val jmxConnectorServerPort: Int = validatePort(connectorPort)
    val env = new java.util.HashMap[String, Object](envMapSize)

    env.put("jmx.remote.jndi.rebind", "TRUE")
    mBeanServer = ManagementFactory.getPlatformMBeanServer
    serverFactory = new RMIServerSocketFactoryImpl(InetAddress.getByName(registryIp))
    env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, serverFactory)

    // Local registry addresses get a client socket factory bound to localhost
    if (registryIp == "127.0.0.1" || registryIp == "localhost") {
      clientFactory = new RmiClientLocalhostSocketFactory()
      env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, clientFactory)
    }

    // start create Registry
    LocateRegistry.createRegistry(jmxPort, clientFactory, serverFactory)
    val url = getJmxUrl(registryIp, jmxPort, jmxConnectorServerPort, connectorName)
    this.jmxConnectorServer =
      JMXConnectorServerFactory.newJMXConnectorServer(url, env, mBeanServer)
    this.jmxConnectorServer.start
    info("JMX service started successfully URL : " + url)
  }

  @throws(classOf[IOException])
  def stop {
    if (jmxConnectorServer != null) {
      this.jmxConnectorServer.stop
      info("JMX Server stopped successfully.")
    }
  }

  private class RMIServerSocketFactoryImpl extends RMIServerSocketFactory {

    private var localAddress: InetAddress = null

    def this(pAddress: InetAddress) {
      this()
      this.localAddress = pAddress
    }

    @throws(classOf[IOException])
    def createServerSocket(pPort: Int): ServerSocket = {
      ServerSocketFactory.getDefault.createServerSocket(pPort, 0, localAddress)
    }

    override def hashCode: Int = {
      classOf[RMIServerSocketFactoryImpl].hashCode
    }
  }

  /**
    * to get the JMX url for the given jmxPort, serviceName and host
    *
    * @param jmxIp                jmx server ip
    * @param jmxPort              jmx server port
    * @param jmxConnectorServerPort jmx connector server port
    * @param serviceName          service name should be unique across hosts
    * @return `JMXServiceURL`
    */
  @throws(classOf[java.net.MalformedURLException])
  private def getJmxUrl(jmxIp: String, jmxPort: Int, jmxConnectorServerPort: Int, serviceName: String): JMXServiceURL = {
    val builder: StringBuilder = new StringBuilder
    builder.append("service:jmx:rmi://")
    if (jmxConnectorServerPort != -1) {
      builder.append(jmxIp).append(":").append(jmxConnectorServerPort)
    }
    builder.append("/jndi/rmi://")
    builder.append(jmxIp).append(":").append(jmxPort).append("/").append(serviceName)

    new JMXServiceURL(builder.toString)
  }

  /**
    * To validate port is in valid range of 1024 to 65535.
    *
    * @param portString port number configured from jmx.properties or user input
    *                   from command line
    * @return a valid jmx port number
    */
  private def validatePort(portString: String): Int = {
    var port = -1
    if (null == portString) {
      error("The jmx port can not be null.")
      throw new IllegalArgumentException("Number is invalid , configured port can not be null.")
    }

    try {
      port = portString.toInt
    } catch {

      case e: NumberFormatException =>
        error("The Port is invalid, the NumberFormatException occurred in port check.")
        throw new IllegalArgumentException("Number is invalid.")
    }

    // check valid port range from 1024 to 65535
    if (port < minPort || port > maxPort) {
      error("The JMX Port is not in range from 1025 to 65534.")
      throw new IllegalArgumentException("Configured port is :" + portString + " , Allowed range from [1025-65534].")
    }
    port
  }

}

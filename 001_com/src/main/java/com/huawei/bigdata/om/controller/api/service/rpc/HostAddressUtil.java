/*
 * Eagerly created singleton holding one local IP string, null until setNodeIp is called;
 * HadoopRpcClientSocketFactory reads it for each new socket.
 */
package com.huawei.bigdata.om.controller.api.service.rpc;

/**
 * 单例，保存Hadoop RPC客户端绑定的本地IP。
 *
 */
public class HostAddressUtil {
  private static HostAddressUtil instance = new HostAddressUtil();
  private String NodeIp = null;

  private HostAddressUtil() {
  }

  public static HostAddressUtil getInstance() {
    return instance;
  }

  public void setNodeIp(String nodeIp) {
    NodeIp = nodeIp;
  }

  public String getNodeIp() {
    return NodeIp;
  }
}

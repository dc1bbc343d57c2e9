package com.huawei.bigdata.om.controller.api.common.backup;

import com.huawei.bigdata.om.controller.api.common.backup.rpc.BackupRecoveryPluginService;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Thrift client for the backup and recovery plugin service. It also holds the transport, so the
 * caller can close the connection through this object.
 */
public class BackupRecoveryClient extends BackupRecoveryPluginService.Client {

  private TTransport transport = null;

  /**
   * @param prot the protocol used by the client
   * @param transport the transport closed by {@link #closeClient()}
   */
  public BackupRecoveryClient(TProtocol prot, TTransport transport) {
    super(prot);
    this.transport = transport;
  }


  /**
   * Close the underlying transport, if any.
   */
  public void closeClient() {
    // A client built with a null transport has nothing to close, so this call then does nothing.
    if (transport != null) {
      transport.close();
    }
  }

}

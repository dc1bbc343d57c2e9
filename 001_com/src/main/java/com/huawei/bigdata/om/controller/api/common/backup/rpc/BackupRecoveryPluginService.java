/*
 * Thrift service of the backup and recovery plug-ins.
 */
package com.huawei.bigdata.om.controller.api.common.backup.rpc;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TProtocol;

public class BackupRecoveryPluginService {

    public static class Client extends TServiceClient {
        public Client(TProtocol prot) {
            super(prot, prot);
        }
    }
}

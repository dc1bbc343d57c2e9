package com.huawei.bigdata.om.controller.api.common.maintenance;

import org.apache.hadoop.ipc.VersionedProtocol;
import org.apache.hadoop.security.KerberosInfo;

/**
 * 运维通道协议接口
 */
@KerberosInfo(serverPrincipal = "oms.security.principal")
public interface MaintenanceCommunicationPortocol extends VersionedProtocol
{
    /**
     * Hadoop RPC compares this version between client and server, so changing it breaks calls with
     * any peer still built with 0.
     */
    public static final long versionID = 0L;

    /**
     * 运维远程接口，agent将执行运维命令结果同步返回
     * 
     * @param action 请求参数
     * @return 执行结果
     */
    MaintenanceActionResponse maintenance(MaintenanceAction action);

    /**
     * 运维远程接口，agent将执行异步运维命令结果同步返回
     * 
     * @param taskId 任务ID
     * @return 执行结果
     */
    MaintenanceActionResponse queryMaintenanceResult(String taskId);
    
    /**
     * 运维远程接口，agent将执行批量运维操作命令结果同步返回
     * 
     * @return 执行结果
     */
    MaintenanceActionNodeResponse queryMaintenanceResult();
}

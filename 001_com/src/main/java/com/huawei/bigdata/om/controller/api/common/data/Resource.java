/*
 * Holds string constants for responses: two English message texts and fifteen resource IDs,
 * RESID_OM_RESPONSE_0001 to 0015, each tagged with the case it reports.
 */
package com.huawei.bigdata.om.controller.api.common.data;

/**
 * Resource int relative.
 */
public class Resource
{
    //错误码描述
    public static final String CONFIG_ITEM_IS_EXCESS="This configuration item is superfluous.";

    /**
     * Like CONFIG_ITEM_IS_EXCESS, this holds English text rather than a RESID_ identifier, and it
     * is spelled INTENAL as it stands.
     */
    public static final String INTENAL_ERROR="Internal Error.";

    // 未定义的错误码
    public static final String COMMAND_ERR_UNKNOWN = "RESID_OM_RESPONSE_0001";
    
    // FusionInsight Manager繁忙
    public static final String COMMAND_ERR_PROCESSOR_BUSY = "RESID_OM_RESPONSE_0002";
    
    // 非法的安装状态
    public static final String COMMAND_ERR_CLUSTER_NOTINSTALLED = "RESID_OM_RESPONSE_0003";
    
    // 非法的集群状态
    public static final String COMMAND_ERR_ILLEGAL_STATE = "RESID_OM_RESPONSE_0004";
    
    // 执行FusionInsight Manager操作异常
    public static final String COMMAND_ERR_CONTROLLER_EXCEPTION = "RESID_OM_RESPONSE_0005";
    
    // 非法的集群名称
    public static final String COMMAND_ERR_CLUSTERNAME_ILLEGAL = "RESID_OM_RESPONSE_0006";
    
    // 不存在的节点
    public static final String COMMAND_ERR_NODE_NOTEXIST = "RESID_OM_RESPONSE_0007";
    
    // 已经存在集群
    public static final String COMMAND_ERR_EXIST_CLUSTER = "RESID_OM_RESPONSE_0008";
    
    // 已达到FusionInsight Manager的最大任务检测
    public static final String COMMAND_ERR_PROCESSOR_LIMIT = "RESID_OM_RESPONSE_0009";
    
    // 补丁名称非法
    public static final String COMMAND_ERR_PATCHNAME_ILLEGAL = "RESID_OM_RESPONSE_0010";
    
    // 密码非法
    public static final String COMMAND_ERR_PASSWORD_ILLEGAL = "RESID_OM_RESPONSE_0011";
    
    // RK格式非法
    public static final String COMMAND_ERR_RACK_FORMAT = "RESID_OM_RESPONSE_0012";
    
    // 节点的IP和主机名不匹配
    public static final String COMMAND_ERR_NODEIP_HOSTNAME_MISMATCH = "RESID_OM_RESPONSE_0013";

    // ID不存在或无此权限
    public static final String COMMAND_ERR_UNKNOWN_ID = "RESID_OM_RESPONSE_0014";

    //补丁安装或卸载冲突
    public static final String COMMAND_ERR_PATCH_OPERATION_RUNNING = "RESID_OM_RESPONSE_0015";
}

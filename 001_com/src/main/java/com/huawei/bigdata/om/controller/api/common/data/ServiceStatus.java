package com.huawei.bigdata.om.controller.api.common.data;

/**
 * Pairs a numeric return code with the description matching that code.
 */
public interface ServiceStatus
{
    /**
     * 功能描述: 获取retCode <br>
     */
    int getRetCode();
    
    /**
     * 功能描述: retCode对应的错误描述 <br>
     */
    String getErrorDescription();
    
}

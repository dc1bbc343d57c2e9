/*
 * Names the steps of patch install and uninstall, each tied to the resource id string that
 * getResId returns.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

public enum PatchStep {
    // 安装准备检查
    INSTALL_CHECK("RESID_OM_PATCH_0001"),

    // 补丁包分发
    INSTALL_DISTRIBUTE("RESID_OM_INSTALL_0003"), 

    // 补丁包解压缩
    INSTALL_DECOMPRESSION("RESID_OM_PATCH_0044"), 

    INSTALL_ACTIVE_OMS("RESID_OM_PATCH_0003"),
    
    INSTALL_STANDBY_OMS("RESID_OM_PATCH_0004"),
    
    INSTALL_AGENT("RESID_OM_PATCH_0043"),
    
    // 卸载准备检查    
    UNINSTALL_CHECK("RESID_OM_PATCH_0005"), 
    
    UNINSTALL_AGENT("RESID_OM_PATCH_0007"),
    
    UNINSTALL_ACTIVE_OMS("RESID_OM_PATCH_0008"),
    
    UNINSTALL_STANDBY_OMS("RESID_OM_PATCH_0009"),
    
    STOP_SERVICES("RESID_OM_STEPCOMMON_0005"),
    
    // 服务卸载
    UNINSTALL_SERVICES("RESID_OM_PATCH_0006"), 
    
    CONFIGURATION("RESID_OM_INSTALL_0006"),
    
    // 安装补丁
    INSTALL_SERVICES("RESID_OM_PATCH_0011"),
    
    START_SERVICES("RESID_OM_STEPCOMMON_0006"),
    
    // 清理安装补丁
    INSTALL_CLEAR_PATCH("RESID_OM_PATCH_0069"), 
    
    // 清理卸载补丁
    UNINSTALL_CLEAR_PATCH("RESID_OM_PATCH_0069"), 
    
    PERSIST("RESID_OM_STEPCOMMON_0003"), 
    
    /**
     * END carries the literal "END" instead of a resource id.
     */
    END("END");

    private String resId;

    /**
     * Ids need not be unique: INSTALL_CLEAR_PATCH and UNINSTALL_CLEAR_PATCH share one, so getResId
     * alone cannot tell them apart.
     */
    PatchStep(String resId) {
        this.resId = resId;
    }

    public String getResId() {
        return this.resId;
    }
}

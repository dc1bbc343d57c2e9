package com.huawei.bigdata.om.controller.api.common.monitor;

import com.huawei.bigdata.om.controller.api.common.monitor.bean.Metric;

import java.util.List;

/**
 * 用于解耦实现对指标模型的操作，包括获取服务、角色、对象及其指标
 * 
 */
public interface PMAdaptor
{
    /**
     * 获取所有服务列表，服务名称是服务在组件目录下的名称
     * 
     * @return 所有服务列表
     */
    List<String> getServices();
    
    /**
     * 获取某个服务下的角色列表
     * 
     * @param serviceName 对应服务在组件目录下的名称
     * @return 某个服务下的角色列表
     */
    List<String> getRolesByService(String serviceName);
    
    /**
     * 获取某个服务下的对象列表
     * 
     * @param serviceName 对应服务在组件目录下的名称
     * @return 某个服务下的对象列表
     */
    List<String> getObjectsByService(String serviceName);
    
    /**
     * 获取某个服务的指标列表
     * 
     * @param serviceName 对应服务在组件目录下的名称
     * @return 某个服务的指标列表
     */
    List<Metric> getMetricsByService(String serviceName);
    
    /**
     * 获取某个服务下某个角色的对象列表
     * 
     * @param serviceName 对应服务在组件目录下的名称
     * @param roleName 对应角色在组件目录下的名称
     * @return 某个服务下某个角色的对象列表
     */
    List<String> getObjectsByRole(String serviceName, String roleName);
    
    /**
     * 获取某个服务下某个角色的指标列表
     * 
     * @param serviceName 对应服务在组件目录下的名称
     * @param roleName 对应角色在组件目录下的名称
     * @return 某个服务下某个角色的指标列表
     */
    List<Metric> getMetricsByRole(String serviceName, String roleName);
}

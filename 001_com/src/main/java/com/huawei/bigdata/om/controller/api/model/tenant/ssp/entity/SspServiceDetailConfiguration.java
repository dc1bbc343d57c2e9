package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 租户服务详情配置项
 * 
 */
public class SspServiceDetailConfiguration extends SspConfiguration {

    /**
     * 构造函数
     * 
     * @param category 分类
     * @param serviceName 服务名称
     * @param roleName 角色名称
     */
    public SspServiceDetailConfiguration(String category, String serviceName, String roleName) {
        // Field initializers run before this body, so these arguments replace the "" defaults, and
        // a null argument stores null.
        this.category = category;
        this.serviceName = serviceName;
        this.roleName = roleName;
    }

    /**
     * 默认构造函数
     */
    public SspServiceDetailConfiguration() {
    }

    /**
     * 配置分类
     */
    private String category = "";

    /**
     * 分类名称的多语言描述
     */
    private String categoryLocale = "";

    /**
     * 服务名称
     */
    private String serviceName = "";

    /**
     * 角色名称
     */
    private String roleName = "";

    /**
     * 各实例具体的配置
     */
    private List<SspInstanceDetailConfiguration> instances = new ArrayList<SspInstanceDetailConfiguration>();

    /**
     * 获取配置分类
     * 
     * @return 配置分类
     */
    public String getCategory() {
        return category;
    }

    /**
     * 设置配置分类
     * 
     * @param category 配置分类
     */
    public void setCategory(String category) {
        // Text fields default to "", so the comparators see null only when a setter or the
        // constructor stored it.
        this.category = category;
    }

    /**
     * 获取配置分类的多语言属性
     * 
     * @return 获取配置分类多语言属性
     */
    public String getCategoryLocale() {
        return categoryLocale;
    }

    /**
     * 设置配置分类的多语言属性
     * 
     * @param categoryLocale 配置分类多语言属性
     */
    public void setCategoryLocale(String categoryLocale) {
        this.categoryLocale = categoryLocale;
    }

    /**
     * 获取服务名称
     * 
     * @return 服务名称
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * 设置服务名称
     * 
     * @param serviceName 服务名称
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * 获取角色名称
     * 
     * @return 角色名称
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * 设置角色名称
     * 
     * @param roleName 角色名称
     */
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * 获取各实例的具体配置
     * 
     * @return 各实例具体的配置
     */
    public List<SspInstanceDetailConfiguration> getInstances() {
        // Returns the live list; adding to it changes this object.
        return instances;
    }

    /**
     * 各实例配置
     * 
     * @param instances 各实例配置
     */
    public void setInstances(List<SspInstanceDetailConfiguration> instances) {
        this.instances = instances;
    }

    @Override
    public String toString() {
        // The category locale is printed under the label category_locale, which differs from the
        // field name.
        return "SspServiceDetailConfiguration [category=" + category + ", category_locale=" + categoryLocale
                + ", serviceName=" + serviceName + ", roleName=" + roleName + ", instances=" + instances + "]";
    }

}

package com.huawei.bigdata.om.controller.api.model.tenant.ssp.comparator;

import com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity.SspServicesConfigGroup;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * 资源池服务组以组名为关键字排序，空组名或default组排在前面。
 * 
 */
public class SspServicesConfigGroupComparator implements Comparator<SspServicesConfigGroup>, Serializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 871452841173312253L;

    /**
     * Null sorts first. A group whose name is blank or "default" goes ahead of any other group;
     * two such groups are equal.
     * Otherwise groups sort by case-sensitive name, e.g. "default", "A", "b".
     */
    @Override
    public int compare(SspServicesConfigGroup group1, SspServicesConfigGroup group2) {
        if (group1 == null) {
            // 空值放在最前
            return group2 == null ? 0 : -1;
        }
        // group1不是null, group2是null则放在group1前面
        if (group2 == null) {
            return 1;
        }
        if (StringUtils.isBlank(group1.getGroupName()) || "default".equals(group1.getGroupName())) {
            return (StringUtils.isBlank(group2.getGroupName()) || "default".equals(group2.getGroupName())) ? 0 : -1;
        }
        if (StringUtils.isBlank(group2.getGroupName()) || "default".equals(group2.getGroupName())) {
            return 1;
        }
        return group1.getGroupName().compareTo(group2.getGroupName());
    }

}

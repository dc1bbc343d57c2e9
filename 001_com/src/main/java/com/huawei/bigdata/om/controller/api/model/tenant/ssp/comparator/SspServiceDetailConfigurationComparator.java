/*
 * Sorts SspServiceDetailConfiguration entries in four levels: category, then service name, then
 * role name, then configuration item name. At each level a null value comes before any non-null
 * value, and non-null values are compared with case-sensitive String.compareTo. A tie at one level
 * hands the decision to the next level. Null entries themselves sort first.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.comparator;

import com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity.SspServiceDetailConfiguration;

import java.io.Serializable;
import java.util.Comparator;

/**
 * 资源池隔离服务配置排序比较器
 * 
 */
public class SspServiceDetailConfigurationComparator
        implements Comparator<SspServiceDetailConfiguration>, Serializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SspServiceDetailConfiguration o1, SspServiceDetailConfiguration o2) {
        if (o1 == null) {
            // 空值放在最前
            return o2 == null ? 0 : -1;
        }
        // o1不是null, o2是null则放在o1前面
        if (o2 == null) {
            return 1;
        }
        // 都不是null才开始详细比较
        // 比较配置分类
        return compareCategory(o1, o2);
    }

    /**
     * 第1级排序：配置分类
     */
    private int compareCategory(SspServiceDetailConfiguration o1, SspServiceDetailConfiguration o2) {
        if (o1.getCategory() == null) {
            // When both categories are null the entries tie at this level, so the comparison falls
            // through to service name instead of returning 0.
            return o2.getCategory() == null ? compareService(o1, o2) : -1;
        } else if (o2.getCategory() == null) {
            return 1;
        } else {
            int re = o1.getCategory().compareTo(o2.getCategory());
            if (re != 0) {
                return re;
            }

            // Example: categories "A" and "A" tie and services "HDFS" and "HDFS" tie. Roles
            // "NameNode" and "DataNode" then give 10, because 'N' minus 'D' is 10, so the DataNode
            // entry sorts first.
            return compareService(o1, o2);
        }
    }

    /**
     * 第2级排序：服务名
     */
    private int compareService(SspServiceDetailConfiguration o1, SspServiceDetailConfiguration o2) {
        if (o1.getServiceName() == null) {
            return o2.getServiceName() == null ? compareRole(o1, o2) : -1;
        } else if (o2.getServiceName() == null) {
            return 1;
        } else {
            int re = o1.getServiceName().compareTo(o2.getServiceName());
            if (re != 0) {
                return re;
            }

            return compareRole(o1, o2);
        }
    }

    /**
     * 第3级排序：角色名
     */
    private int compareRole(SspServiceDetailConfiguration o1, SspServiceDetailConfiguration o2) {
        if (o1.getRoleName() == null) {
            return o2.getRoleName() == null ? compareConfigName(o1, o2) : -1;
        } else if (o2.getRoleName() == null) {
            return 1;
        } else {
            int re = o1.getRoleName().compareTo(o2.getRoleName());
            if (re != 0) {
                return re;
            }

            return compareConfigName(o1, o2);
        }
    }

    /**
     * 第4级排序：配置项名
     */
    private int compareConfigName(SspServiceDetailConfiguration o1, SspServiceDetailConfiguration o2) {
        if (o1.getName() == null) {
            // This is the last level, so two null names return 0, and entries equal at all four
            // levels are considered equal.
            return o2.getName() == null ? 0 : -1;
        } else if (o2.getName() == null) {
            return 1;
        } else {
            return o1.getName().compareTo(o2.getName());
        }
    }
}

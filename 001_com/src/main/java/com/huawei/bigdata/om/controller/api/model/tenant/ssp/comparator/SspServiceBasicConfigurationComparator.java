/*
 * Orders SspServiceBasicConfiguration objects with null entries first and the rest by service
 * name. As a side effect, each call first sorts both arguments' configuration lists in place using
 * SspConfigurationComparator. Sorting a list of services therefore also orders the items of every
 * service that gets compared. The resulting order depends only on service names; the
 * configurations never affect it.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.comparator;

import com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity.SspConfiguration;
import com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity.SspServiceBasicConfiguration;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 对服务基础配置中各个属性ssp配置项进行排序
 * 
 */
public class SspServiceBasicConfigurationComparator implements Comparator<SspServiceBasicConfiguration>, Serializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * 比较Ssp配置项属性
     */
    private final SspConfigurationComparator sspConfigurationComparator = new SspConfigurationComparator();

    @Override
    public int compare(SspServiceBasicConfiguration o1, SspServiceBasicConfiguration o2) {
        if (o1 == null) {
            // 空值放在最前
            return o2 == null ? 0 : -1;
        }
        // o1不是null, o2是null则放在o1前面
        if (o2 == null) {
            return 1;
        }
        // 都不是null才开始详细比较
        // 先将configurations中的配置项排序
        sortSspConfigurations(o1.getConfigurations());
        // Both lists are sorted before the name check, so services whose names are equal or null
        // still get their lists reordered.
        sortSspConfigurations(o2.getConfigurations());

        // 先比较服务名
        return compareService(o1, o2);
    }

    /**
     * 比较服务：第一个比较项，先用服务名比较
     */
    private int compareService(SspServiceBasicConfiguration o1, SspServiceBasicConfiguration o2) {
        // Two null names compare as 0. For non-null names, "HBase" against "HDFS" meets 'B' and
        // 'D' at index 1 and returns -2, so HBase sorts first.
        if (o1.getServiceName() == null) {
            // 服务名为null放最前
            return o2.getServiceName() == null ? 0 : -1;
        }

        // o1的服务名不是null，o2的服务名是null则放到o1的前面
        if (o2.getServiceName() == null) {
            return 1;
        }
        // 都不是null才开始详细比较
        return o1.getServiceName().compareTo(o2.getServiceName());
    }

    /**
     * 对配置项排序
     *
     * @param configurations 配置项
     */
    private void sortSspConfigurations(List<SspConfiguration> configurations) {
        if (configurations != null && !configurations.isEmpty()) {
            Collections.sort(configurations, this.sspConfigurationComparator);
        }
    }

}

/*
 * Filters of monitor data returned by PMS.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor;

import com.omm.extern.pms.BaseMetricInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MonitorFilterUtils {
    private MonitorFilterUtils() {
    }

    /**
     * Keeps, per host and metric key, only the bean with the latest time, in the order the keys
     * first appear; beans without a time are dropped. A null list gives null.
     */
    public static List<Map<String, List<BaseMetricInfoBean>>> filternewestMonitorBean(
            List<Map<String, List<BaseMetricInfoBean>>> dataList) {
        if (dataList == null) {
            return null;
        }
        // One output map per non-null input map, in input order; null maps are skipped, so the
        // result can be shorter than dataList.
        List<Map<String, List<BaseMetricInfoBean>>> result = new ArrayList<Map<String, List<BaseMetricInfoBean>>>();
        for (Map<String, List<BaseMetricInfoBean>> hostMap : dataList) {
            if (hostMap == null) {
                continue;
            }
            // A HashMap, so a host map's keys do not keep their input order; only the beans inside
            // each list keep theirs.
            Map<String, List<BaseMetricInfoBean>> newestHostMap = new HashMap<String, List<BaseMetricInfoBean>>();
            for (Map.Entry<String, List<BaseMetricInfoBean>> entry : hostMap.entrySet()) {
                // A null bean list stays null under its key.
                newestHostMap.put(entry.getKey(), filterNewest(entry.getValue()));
            }
            result.add(newestHostMap);
        }
        return result;
    }

    private static List<BaseMetricInfoBean> filterNewest(List<BaseMetricInfoBean> beans) {
        if (beans == null) {
            return null;
        }
        // Keyed by metric key in insertion order, so each key holds the position of its first
        // timed bean even when a later bean replaces it.
        Map<String, BaseMetricInfoBean> newest = new LinkedHashMap<String, BaseMetricInfoBean>();
        for (BaseMetricInfoBean bean : beans) {
            if (bean == null || bean.getTime() == null) {
                continue;
            }
            BaseMetricInfoBean kept = newest.get(bean.getMetricKey());
            // Only a strictly later time replaces the kept bean, so of equal times the first wins:
            // times 10, 12, 12 for one key keep the first bean with 12.
            if (kept == null || bean.getTime().compareTo(kept.getTime()) > 0) {
                newest.put(bean.getMetricKey(), bean);
            }
        }
        return new ArrayList<BaseMetricInfoBean>(newest.values());
    }
}

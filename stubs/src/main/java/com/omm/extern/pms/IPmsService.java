/*
 * Stand-in for the performance-monitoring service's RPC interface (com.omm.extern.pms.IPmsService),
 * which no registry serves: the queries the manager sends. Each answers a Result whose object holds
 * the data.
 */
package com.omm.extern.pms;

import java.util.List;

public interface IPmsService {

    /**
     * Object: Map of metric name to MetricVsnInfoBean for one metric type ("1" dynamic, "2" static,
     * "3" real time).
     */
    Result getMetricInfo(String metricType);

    /**
     * Object: List of Map of host to its List of BaseMetricInfoBean.
     */
    Result queryRealTimeDataList(List<String> hostNameList, List<String> metricList);

    /**
     * As queryRealTimeDataList, for the hosts that match the fuzzy conditions.
     */
    Result queryRealTimeDataByFuzzyNode(List<String> fuzzyConditionList, List<String> metricList);

    /**
     * Object: Map of metric to its List of Map of field to value, between the two times.
     */
    Result queryHistoryData(int interval, String hostName, List<String> metricList, long startTime, long endTime);

    /**
     * Object: Map of host to its List of BaseMetricInfoBean, between the two times.
     */
    Result queryHistoryBeanData(int interval, List<String> hostNameList, List<String> metricList, long startTime,
        long endTime);
}

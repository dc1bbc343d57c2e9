/*
 * Wraps the IPmsService RPC proxy used for monitoring queries. getPmsService looks the proxy up on
 * first use from the monitor_ip and monitor_port application properties, and getMetricInfo builds
 * a metric-configuration map from three metric-type queries; both load lazily with double-checked
 * locking on the class object. getIntervalByMetric reads a collection period from that map. The
 * four query methods share one pattern: call the proxy, then return null for a thrown exception, a
 * null Result, a non-zero error code or a failed cast, so callers must null-check. Only the two
 * methods declaring MonitorQueryException turn a frame-too-long RPC failure into that exception
 * instead.
 */
package com.huawei.bigdata.om.controller.api.common.monitor;

import com.huawei.bigdata.om.common.utils.StringHelper;
import com.huawei.bigdata.om.common.utils.ValidateUtil;
import com.huawei.bigdata.om.controller.api.common.monitor.exception.MonitorQueryException;
import com.huawei.bigdata.om.controller.api.extern.monitor.MonitorFilterUtils;
import com.omm.extern.pms.BaseMetricInfoBean;
import com.omm.extern.pms.IPmsService;
import com.omm.extern.pms.MetricVsnInfoBean;
import com.omm.extern.pms.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.briteria.framework.AppProperties;
import org.briteria.framework.business.service.ServiceProxyFactory;
import org.briteria.framework.business.service.client.RpcClientException;

/**
 * 与PMS服务通信类
 *
 */
@Component
public class MonitorPmsService
{
    /**
     * 打印日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(MonitorPmsService.class);

    /**
     * PMS服务IP的配置项名称
     */
    private static final String MONITORIPPROPERTY = "monitor_ip";

    /**
     * PMS服务端口的配置项名称
     */
    private static final String MONITORPORTPROPERTY = "monitor_port";

    /**
     * 无效的采集周期
     */
    private static final int INVALID_INTERVAL = -1;
    
    /**
     * 实时指标
     */
    private static final String METRICTYPE_REALTIME = "3";

    /**
     * 静态指标
     */
    private static final String METRICTYPE_STATIC = "2";

    /**
     * 动态指标
     */
    private static final String METRICTYPE_DYNAMIC = "1";

    /**
     * 返回成功的状态码
     */
    private static final int RES_CODE_SUCCESS = 0;

    /**
     * 指标配置MAP
     */
    private volatile Map<String, MetricVsnInfoBean> metricMap = null;

    /**
     * RPC过长异常标志
     */
    private static final String RPC_TOO_LONG_FLAG = "io.netty.handler.codec.TooLongFrameException";
    
    /**
     * PMS通信服务接口类
     */
    private IPmsService pmsService = null;

    /**
     * @return pmsService
     */
    public IPmsService getPmsService()
    {
        // The unlocked check lets callers skip the lock once the proxy exists. Inside the lock the
        // null check is repeated, so threads that queued while another thread did the lookup reuse
        // its proxy. If the lookup yields null, the field stays null, null is returned, and the
        // next call tries again. The query methods then hit a NullPointerException inside their
        // try blocks and return null.
        LOG.debug("enter get pms service.");
        if (pmsService != null)
        {
            return pmsService;
        }

        synchronized (MonitorPmsService.class)
        {
            if (pmsService == null)
            {
                initialPmsService();
            }
        }
        LOG.debug("exit get pms service.");
        return pmsService;
    }

    /**
     * 初始化PMS通信接口实现类
     */
    private void initialPmsService()
    {
        LOG.info("Enter initialPmsService.");
        // Host and port are read from application properties only when a lookup runs, so later
        // property changes matter only while no proxy is cached.
        pmsService = ServiceProxyFactory.lookup(IPmsService.class, AppProperties.get(MONITORIPPROPERTY),
                        AppProperties.getAsInt(MONITORPORTPROPERTY), false);
        if (null == pmsService)
        {
            LOG.error("No real time data can be getted, for initialing PMS Service failure.");
            return;
        }
        LOG.info("Succeed to initialPmsService.");
    }

    /**
     * 获得所有指标配置
     * 
     * @return Map<String, MetricVsnInfoBean>
     */
    public Map<String, MetricVsnInfoBean> getMetricInfo()
    {
        LOG.debug("Enter get metric info.");
        // Null and empty maps are both treated as not loaded. A load that found no metrics is
        // therefore retried on the next call, and a failed load leaves the field null, which is
        // returned to the caller.
        if (MapUtils.isNotEmpty(metricMap))
        {
            return metricMap;
        }
        synchronized (MonitorPmsService.class)
        {
            if (MapUtils.isEmpty(metricMap))
            {
                // initMetricInfo calls getPmsService, which locks the same class object. Java
                // monitors are reentrant, so the nested lock does not block.
                initMetricInfo();
            }
        }
        LOG.debug("Succeed get metric info, metircinfo.size = {}.", metricMap == null ? 0 : metricMap.size());
        return metricMap;
    }

    /**
     * 初始化指标配置
     */
    private void initMetricInfo()
    {
        try
        {
            LOG.info("Start to init pms metric info.");
            // Entries are collected in a local map and then published to the volatile field in one
            // assignment. Concurrent readers therefore see either the old map or the complete new
            // one, never a half-filled map.
            Map<String, MetricVsnInfoBean> pmsMetricMap = new HashMap<String, MetricVsnInfoBean>();

            // Types are merged with putAll in the order dynamic "1", static "2", realtime "3". A
            // metric name returned by more than one type keeps the later entry, so a realtime
            // entry overrides a static one with the same key.
            Result result = getPmsService().getMetricInfo(METRICTYPE_DYNAMIC);

            LOG.debug("get dynamic metrict result is {}.", result);
            // A null Result skips only that type. If getObject returns null, HashMap.putAll throws
            // and the catch below abandons the whole load.
            if (null != result)
            {

                pmsMetricMap.putAll((Map<String, MetricVsnInfoBean>) result.getObject());
            }
            result = getPmsService().getMetricInfo(METRICTYPE_STATIC);
            LOG.debug("get static metrict result is {}.", result);
            if (null != result)
            {
                pmsMetricMap.putAll((Map<String, MetricVsnInfoBean>) result.getObject());
            }
            result = getPmsService().getMetricInfo(METRICTYPE_REALTIME);
            LOG.debug("get realtime metrict result is {}.", result);
            if (null != result)
            {
                pmsMetricMap.putAll((Map<String, MetricVsnInfoBean>) result.getObject());

            }
            metricMap = pmsMetricMap;
            LOG.info("Init pms metric info successed, metric size = {}.", metricMap.size());
        }
        catch (Exception e)
        {
            // Any failure, including a cast failure or a missing proxy, leaves metricMap
            // unassigned, so getMetricInfo tries the load again on its next call.
            LOG.warn("Failed to init pms metric info for exception {}.", e);
        }

    }

    /**
     * 查询多个节点实时指标数据,同节点的指标数据存在map内部各个list里面 JSON格式： [{ "192.168.0.65": [{ "timestamp": 1484139840, "node_cpu_util": 0 }] }, { "192.168.0.66": [{ "timestamp": 1484139840, "node_cpu_util": 0 }] }]
     * 
     * @param hostNameList hostNameList
     * @param metricList metricList
     * @return List<Map<String, List<BaseMetricInfoBean>>>
     * @throws MonitorQueryException 抛出rpc异常
     */
    public List<Map<String, List<BaseMetricInfoBean>>> queryRealTimeBeanDataList(List<String> hostNameList,
                    List<String> metricList)
                                    throws MonitorQueryException
    {
        // Only metricList goes through the check; hostNameList is passed to the RPC as given.
        if (ValidateUtil.isNull(metricList))
        {
            LOG.error("queryRealTimeBeanDataList failed for hostNamelist or metricList is null.");
            return null;
        }
        
        LOG.debug("Enter queryRealTimeBeanDataList, hostnamelist = {}, metricList = {}.", hostNameList, metricList);
        Result result = null;
        
        try
        {
            result = getPmsService().queryRealTimeDataList(hostNameList, metricList);
        }
        catch (RpcClientException rpcException)
        {
            // A response larger than the RPC frame limit shows up as an RpcClientException whose
            // message contains Netty's TooLongFrameException class name. Only that case becomes a
            // MonitorQueryException with ERROR_PMS_GETDATA_TOO_LONG, so callers can tell an
            // oversized query apart. Other RPC client errors return null like every other failure.
            LOG.error("Query monitor data from PMS RpcClientException : " + rpcException.getMessage());
            // 数据超出RPC大小限制
            if (rpcException.getMessage().contains(RPC_TOO_LONG_FLAG))
            {
                // 返回错误码
                LOG.error("Query monitor data error, RPC data too long.");
                throw new MonitorQueryException(MonitorQueryException.ERROR_PMS_GETDATA_TOO_LONG,
                    rpcException.getMessage(), rpcException);
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            LOG.error("Query realTime monitor data from PMS fail. ", e);
            return null;
        }
        
        if (result == null)
        {
            LOG.error("Query realTime monitor data from PMS fail for result is null");
            return null;
        }
        
        // Any non-zero PMS error code is reported as null; the code itself is only logged.
        if (RES_CODE_SUCCESS != result.getErrorCode())
        {
            LOG.error("Query host's realTime data from PMS fail, result's ReturnCode is {}.", result.getErrorCode());
            return null;
        }
        
        List<Map<String, List<BaseMetricInfoBean>>> resultList = null;
        try
        {
            // The cast checks only that the object is a List. Generic element types are erased, so
            // this line does not verify the map and bean contents.
            resultList = (List<Map<String, List<BaseMetricInfoBean>>>) result.getObject();
        }
        catch (Exception e)
        {
            LOG.error("queryRealTimeBeanDataList failed for result getObject Failed.", e);
            return null;
        }
        
        LOG.debug("Succeed to query multi host realtime data, result size = {}.", resultList.size());
        
        // Unlike the history queries, real-time results pass through
        // MonitorFilterUtils.filternewestMonitorBean before they are returned.
        return MonitorFilterUtils.filternewestMonitorBean(resultList);
    }
    
    /**
     * 查询多个节点实时指标数据,同节点的指标数据存在map内部各个list里面 JSON格式： [{ "192.168.0.65": [{ "timestamp": 1484139840, "node_cpu_util": 0 }] }, { "192.168.0.66": [{ "timestamp": 1484139840, "node_cpu_util": 0 }] }]
     * 
     * @param fuzzyConditonList fuzzyConditonList
     * @param metricList metricList
     * @return List<Map<String, List<BaseMetricInfoBean>>>
     */
    public List<Map<String, List<BaseMetricInfoBean>>> queryRealTimeDataByFuzzyNode(List<String> fuzzyConditonList,
                    List<String> metricList)
    {
        // CollectionUtils.isEmpty treats null as empty, so both lists must hold at least one
        // element.
        if (CollectionUtils.isEmpty(fuzzyConditonList) || CollectionUtils.isEmpty(metricList))
        {
            LOG.error("queryRealTimeDataByFuzzyNode failed for fuzzyConditonList or metricList is null.");
            return null;
        }
        
        LOG.debug("Enter queryRealTimeDataByFuzzyNode, fuzzyConditonList = {}, metricList = {}.", fuzzyConditonList, metricList);
        Result result = null;
        
        try
        {
            // There is no RpcClientException branch here. An oversized response is caught by the
            // general handler and returns null rather than raising MonitorQueryException.
            result = getPmsService().queryRealTimeDataByFuzzyNode(fuzzyConditonList, metricList);
        }
        catch (Exception e)
        {
            LOG.error("Query realTime monitor data from PMS fail. ", e);
            return null;
        }
        
        if (result == null)
        {
            LOG.error("Query realTime monitor data from PMS fail for result is null");
            return null;
        }
        
        if (RES_CODE_SUCCESS != result.getErrorCode())
        {
            LOG.error("Query host's realTime data from PMS fail, result's ReturnCode is {}.", result.getErrorCode());
            return null;
        }
        
        List<Map<String, List<BaseMetricInfoBean>>> resultList = null;
        try
        {
            resultList = (List<Map<String, List<BaseMetricInfoBean>>>) result.getObject();
        }
        catch (Exception e)
        {
            LOG.error("queryRealTimeDataByFuzzyNode failed for result getObject Failed.", e);
            return null;
        }
        
        LOG.debug("Succeed to query fuzzy conditon realtime data, result size = {}.", resultList.size());
        
        return MonitorFilterUtils.filternewestMonitorBean(resultList);
    }

    /**
     * 查询多个节点历史指标数据,同节点的指标数据存在map内部各个list里面
     * 
     * @param interval interval
     * @param hostName hostName
     * @param metricList metricList
     * @param startTime startTime
     * @param endTime endTime
     * @return 返回每个指标的历史信息
     */
    public Map<String, List<Map<String, Object>>> queryHistoryData(int interval, String hostName, List<String> metricList, long startTime,
                    long endTime)
    {

        // startTime and endTime are autoboxed to Long for the check. interval is not checked and
        // is sent to PMS as given.
        if (ValidateUtil.isNull(metricList, hostName, startTime, endTime))
        {
            LOG.error(
                            "queryHistoryData fail for parameters is null, interval = {}, hostName = {}, "
                                            + "metricList = {}, startTime = {}, endTime = {}.",
                            interval, hostName, metricList, startTime, endTime);
            return null;
        }
        LOG.info("Enter queryHistoryData, interval = {}, hostname = {}, metricList.size={}, starttime = {}, endtime = {}.", interval, hostName,
                        metricList.size(), startTime, endTime);
        Result result = null;

        try
        {

            result = getPmsService().queryHistoryData(interval, hostName, metricList, startTime, endTime);;
        }
        catch (Exception e)
        {
            LOG.error("Query monitor data from PMS fail  ", e);
            return null;
        }

        if (result == null)
        {
            LOG.error("Query monitor data from PMS fail for result == null");
            return null;
        }

        if (RES_CODE_SUCCESS != result.getErrorCode())
        {
            // A non-zero code here is logged at warn rather than error, but null is still
            // returned.
            LOG.warn("Query host's realTime data from PMS fail, result's ReturnCode is {}.", result.getErrorCode());
            return null;
        }

        Map<String, List<Map<String, Object>>> resultMap = null;
        try
        {
            // History for a single host comes back as lists of plain maps per key, not
            // BaseMetricInfoBean objects, and is returned without the MonitorFilterUtils step.
            resultMap = (Map<String, List<Map<String, Object>>>) result.getObject();
        }
        catch (Exception e)
        {
            LOG.error("queryHistoryData failed for result getObject Failed.", e);
            return null;
        }
        LOG.info("Succeed to queryHistoryData, result size = {}.", resultMap.size());
        return resultMap;
    }

    /**
     * queryHistoryDataList
     * 
     * @param interval interval
     * @param hostNameList hostNameList
     * @param metricList metricList
     * @param startTime startTime
     * @param endTime endTime
     * @return Map<String, List<BaseMetricInfoBean>>
     * @throws MonitorQueryException 抛出rpc异常
     */
    public Map<String, List<BaseMetricInfoBean>> queryHistoryDataList(int interval, List<String> hostNameList, List<String> metricList,
                    long startTime, long endTime)
                                    throws MonitorQueryException
    {

        // Unlike queryHistoryData, this method takes a host list and returns BaseMetricInfoBean
        // lists. It also keeps the oversized-response handling of queryRealTimeBeanDataList.
        if (ValidateUtil.isNull(hostNameList, metricList, startTime, endTime))
        {
            LOG.error(
                            "queryHistoryDataList fail for parameters is null. hostNameList = {}, "
                                            + "metricList = {},startTime = {},endTime = {}",
                            hostNameList, metricList, startTime, endTime);
            return null;
        }

        LOG.debug("Enter queryHistoryDataList, interval = {}, hostNameList = {}, metricList.size = {}, starttime = {}, endtime = {}.", interval,
                        hostNameList, metricList.size(), startTime, endTime);
        Result result = null;

        try
        {
            result = getPmsService().queryHistoryBeanData(interval, hostNameList, metricList, startTime, endTime);

        }
        catch (RpcClientException rpcException)
        {
            // This uses the same oversized-frame mapping as the real-time bean query. Any other
            // RPC client error returns null.
            LOG.error("Query monitor data from PMS RpcClientException : " + rpcException.getMessage());
            // 数据超出RPC大小限制
            if (rpcException.getMessage().contains(RPC_TOO_LONG_FLAG))
            {
                // 返回错误码
                throw new MonitorQueryException(MonitorQueryException.ERROR_PMS_GETDATA_TOO_LONG,
                    rpcException.getMessage(), rpcException);
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            LOG.error("Query monitor data from PMS fail : ", e);
            return null;
        }

        if (result == null)
        {
            LOG.error("Query monitor data from PMS fail for result == null");
            return null;
        }

        if (RES_CODE_SUCCESS != result.getErrorCode())
        {
            LOG.error("Query host's realTime data from PMS fail, result's ReturnCode is {}.", result.getErrorCode());
            return null;
        }

        Map<String, List<BaseMetricInfoBean>> resultMap = null;
        try
        {
            // The map is returned as PMS sent it, with no filtering or sorting applied here.
            resultMap = (Map<String, List<BaseMetricInfoBean>>) result.getObject();
        }
        catch (Exception e)
        {
            LOG.error("queryHistoryDataList failed for result getObject Failed.", e);
            return null;
        }

        LOG.debug("Succeed queryHistoryDataList, result size = {}.", resultMap.size());
        return resultMap;
    }

    /**
     * 根据指标名获取采集周期
     * 
     * @param metric metric
     * @return 周期
     */
    public int getIntervalByMetric(String metric)
    {
        // Returns -1 when the configuration could not be loaded or the metric name is absent, and
        // otherwise the period stored for that metric. For example, a name found in none of the
        // three metric types gives -1. Because getMetricInfo retries an empty load, this call may
        // trigger up to three PMS queries.
        Map<String, MetricVsnInfoBean> metricInfoMap = getMetricInfo();
        if (MapUtils.isEmpty(metricInfoMap))
        {
            LOG.error("Get metric collect time fail for metricMap is null.");
            return INVALID_INTERVAL;
        }
        MetricVsnInfoBean metricInfoBean = metricInfoMap.get(metric);
        if (null == metricInfoBean)
        {
            LOG.error("Get metric collect time fail for metricInfoBean is null, metric={}", StringHelper.replaceBlank(metric));
            return INVALID_INTERVAL;
        }
        return metricInfoBean.getPeriod();
    }
}

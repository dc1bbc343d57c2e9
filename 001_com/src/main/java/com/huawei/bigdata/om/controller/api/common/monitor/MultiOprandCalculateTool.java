/*
 * Turns metric series into combined or padded series. fillBaseMetricList pads one series to a
 * target length by repeating its last sample at later times. fillBaseMetricInfoBeanMap groups
 * beans by timestamp into a map the caller supplies. calMultiAddForMetric pools every series
 * through that grouping into a TreeMap, so timestamps come out ascending, then sums each
 * timestamp's values into one new series stored under originalKey.
 */
package com.huawei.bigdata.om.controller.api.common.monitor;

import com.huawei.bigdata.om.common.utils.ValidateUtil;
import com.omm.extern.pms.BaseMetricInfoBean;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多变量计算公式工具类
 * 
 */
public class MultiOprandCalculateTool
{
    private static final Logger LOG = LoggerFactory.getLogger(MultiOprandCalculateTool.class);

    /**
     * fill baseMetricList
     * 
     * @param valueList origin value list
     * @param maxLength this metric group max length
     * @param period collect period
     * @return new list
     */
    public static List<BaseMetricInfoBean> fillBaseMetricList(List<BaseMetricInfoBean> valueList, long maxLength,
            int period)
    {
        // Returns the same list instance when no padding is needed. A longer list skips the loop
        // and comes back as a copy. valueList must be non-empty, because the last element is read
        // below.
        if (valueList.size() == maxLength)
        {
            return valueList;
        }
        List<BaseMetricInfoBean> newList = new ArrayList<BaseMetricInfoBean>();
        newList.addAll(valueList);
        BaseMetricInfoBean lastValueBean = newList.get(valueList.size() - 1);
        BaseMetricInfoBean copyBean = null;
        int index = 0;
        // Adds maxLength minus the current size copies. For example, 3 beans with maxLength 5
        // gives 2 copies.
        for (int i = newList.size(); i < maxLength; i++)
        {
            ++index;
            copyBean = new BaseMetricInfoBean();
            // Each copy is one more period later, with period in seconds scaled to milliseconds.
            // With period 60, copy 1 is at last time + 60000 and copy 2 at last time + 120000.
            copyBean.setTime(lastValueBean.getTime().add(new BigDecimal(period * MonitorResource.MILLISECOND * index)));
            copyBean.setItemValue(lastValueBean.getItemValue());
            copyBean.setNode(lastValueBean.getNode());
            copyBean.setMetricType(lastValueBean.getMetricType());
            copyBean.setMetricKey(lastValueBean.getMetricKey());
            newList.add(copyBean);
        }

        return newList;
    }
    
    /**
     * fill baseMetricInfoBeanMap
     * 
     * @param valueList metricValueList
     * @param baseMetricInfoBeanMap BaseMetricInfoBean容器
     */
    public static void fillBaseMetricInfoBeanMap(List<BaseMetricInfoBean> valueList,
            Map<BigDecimal, List<BaseMetricInfoBean>> baseMetricInfoBeanMap)
    {
        // If either argument is null, the map is left untouched.
        if (ValidateUtil.isNull(new Object[] {valueList, baseMetricInfoBeanMap}))
        {
            LOG.error("fillBaseMetricInfoBeanMap() parameter has null : valueList = {}," , valueList);
            return;
        }
        
        for (BaseMetricInfoBean infoBean : valueList)
        {
            // With the TreeMap passed by calMultiAddForMetric, keys match by compareTo. A time of
            // 1000 and one of 1000.0 therefore share one list.
            List<BaseMetricInfoBean> infoBeanList = baseMetricInfoBeanMap.get(infoBean.getTime());
            if (infoBeanList == null)
            {
                infoBeanList = new ArrayList<BaseMetricInfoBean>();
                baseMetricInfoBeanMap.put(infoBean.getTime(), infoBeanList);
            }

            infoBeanList.add(infoBean);
        }
    }
    
    public static Map<String, List<BaseMetricInfoBean>> calMultiAddForMetric(
            Map<String, List<BaseMetricInfoBean>> valueMap, DataProcessType type, String originalKey, int period,
            String unit)
    {
        LOG.debug("calMultiAddForMetric: valueMap={}, originalKey={}, type={}, period={}, unit={}.", valueMap,
                originalKey, type, period, unit);
        Map<String, List<BaseMetricInfoBean>> metricValueMap = new HashMap<String, List<BaseMetricInfoBean>>();
        // 属于同一时刻的指标（时间相等）直接进行相加
        if (type != DataProcessType.MULTI_ADD)
        {
            LOG.error("invalid type={} for calculate multi add.", type);
            return valueMap;
        }
        if (valueMap == null || valueMap.isEmpty())
        {
            LOG.warn("valueMap is empty for calculate mutil.");
            return metricValueMap;
        }
        
        // 需要进行运算的指标的时间作为主键 , 统计同一时刻的指标
        Map<BigDecimal, List<BaseMetricInfoBean>> baseMetricInfoBeanMap =
                new TreeMap<BigDecimal, List<BaseMetricInfoBean>>();
        
        // 填充 baseMetricInfoBeanMap
        for (Map.Entry<String, List<BaseMetricInfoBean>> entry : valueMap.entrySet())
        {
            // Beans from all keys are pooled by time, and the original keys play no further part.
            fillBaseMetricInfoBeanMap(entry.getValue(), baseMetricInfoBeanMap);
        }
        
        List<BaseMetricInfoBean> valist = null;
        double sumValue;
        List<BaseMetricInfoBean> newValueList = new ArrayList<BaseMetricInfoBean>();
        DecimalFormat format = new DecimalFormat("0.00");
        // 计算同一个时刻指标的值
        for (Map.Entry<BigDecimal, List<BaseMetricInfoBean>> entry : baseMetricInfoBeanMap.entrySet())
        {
            sumValue = 0.0;
            
            valist = entry.getValue();
            if (CollectionUtils.isEmpty(valist))
            {
                continue;
            }
            
            // 对valist指标取值进行遍历求和操作
            BaseMetricInfoBean firstBean = valist.get(0);
            for (BaseMetricInfoBean metricInfoBean : valist)
            {
                sumValue += NumberUtils.toDouble(metricInfoBean.getItemValue());
            }
            
            // 填充所需的指标数据
            BaseMetricInfoBean beanInfo = new BaseMetricInfoBean();
            // The pattern "0.00" always writes two decimals, so 3.5 becomes "3.50". DecimalFormat
            // rounds half-even by default.
            beanInfo.setItemValue(format.format(sumValue));
            beanInfo.setMetricKey(originalKey);
            // Time, type and node come from the first bean grouped at this time, which depends on
            // the iteration order of valueMap.
            beanInfo.setTime(firstBean.getTime());
            beanInfo.setMetricType(firstBean.getMetricType());
            beanInfo.setNode(firstBean.getNode());
            newValueList.add(beanInfo);
        }
        
        // The result has exactly one entry, keyed by originalKey, with one summed bean per
        // distinct time in ascending order.
        metricValueMap.put(originalKey, newValueList);
        LOG.debug("Leave calMultiAddForMetric, valist={}.",newValueList);
        return metricValueMap;

    }
}

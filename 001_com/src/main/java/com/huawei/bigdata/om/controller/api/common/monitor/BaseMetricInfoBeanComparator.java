/*
 * Orders BaseMetricInfoBean objects by their BigDecimal time, for use when sorting metric samples.
 */
package com.huawei.bigdata.om.controller.api.common.monitor;

import com.omm.extern.pms.BaseMetricInfoBean;

import java.math.BigDecimal;
import java.util.Comparator;

public class BaseMetricInfoBeanComparator implements Comparator<BaseMetricInfoBean>
{
    
    @Override
    public int compare(BaseMetricInfoBean o1, BaseMetricInfoBean o2)
    {
        // Sorts ascending by time. Null beans and null times sort first.
        if (o1 == null || o2 == null)
        {
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        }
        
        BigDecimal time1 = o1.getTime();
        BigDecimal time2 = o2.getTime();
        
        if (time1 == null || time2 == null)
        {
            return time1 == time2 ? 0 : (time1 == null ? -1 : 1);
        }
        // BigDecimal.compareTo ignores scale, so times 1.0 and 1.00 compare as equal, which
        // equals() would not report.
        return time1.compareTo(time2);
    }
    
}

package com.huawei.bigdata.om.controller.api.extern.monitor;

import com.huawei.bigdata.om.common.utils.ValidateUtil;
import com.huawei.bigdata.om.controller.api.extern.monitor.model.PMData;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for PM data records and for scope names of the form "{cltn:<metricID>_allhost}", plus
 * rate and sum calculations on numeric strings.
 */
public class PMUtil {

    private static final String DECIMAL_FORMAT = "0.00";

    private static final Logger LOG = LoggerFactory.getLogger(PMUtil.class);

    /**
     * 性能异常值
     */
    private static final double INVALID_DOUBLE_VALUE = -1d;

    private static final String BRACKET_LEFT = "{";

    private static final String BRACKET_RIGHT = "}";

    private static final String SCOPEMARK = "cltn:";

    public static final String MEITRIC_ALLHOST = "_allhost";

    //{cltn:根据实际的METRICID替换_allhost}
    private static final Pattern PATTERN = Pattern.compile("\\" + BRACKET_LEFT + SCOPEMARK + "(\\S+)" + MEITRIC_ALLHOST + "\\" + BRACKET_RIGHT);

    /**
     * 将字符串类型的数值的信息加入到性能数据集合中
     * <br>
     * @param key 性能的key名
     * @param value 性能的value值
     * @param time 采集的时间点
     * @param objName 采集性能的指标名
     * @param scopName 采集性能的范围名
     * @param pmDataList 性能集合
     */
    public static void addPMData(String key, String value, String time, String objName, String scopName,
            List<PMData> pmDataList) {
        //判断参数合法性
        if (!isPMDataValid(key, time, objName, scopName, pmDataList)) {
            return;
        }

        //属性值小于0时丢弃
        if (value.startsWith("-")) {
            // Only text with a leading minus sign is dropped, so "-0" is dropped too. value must
            // not be null, because isPMDataValid checks only the other fields.
            LOG.warn("Value is negative number, don't collect.");
            return;
        }
        //保存性能数据
        PMData pmData = new PMData();
        pmData.setKeyName(key);
        pmData.setKeyValue(value);
        pmData.setCollectionTime(time);
        pmData.setObjName(objName);
        pmData.setScopeName(scopName);
        pmDataList.add(pmData);
    }

    /**
     * 将double类型的数值的信息加入到性能数据集合中
     * <br>
     * @param key 性能的key名
     * @param value 性能的value值
     * @param time 采集的时间点
     * @param objName 采集性能的指标名
     * @param scopName 采集性能的范围名
     * @param pmDataList 性能集合
     */
    public static void addPMData(String key, double value, String time, String objName, String scopName,
            List<PMData> pmDataList) {
        //判断参数合法性
        if (!isPMDataValid(key, time, objName, scopName, pmDataList)) {
            return;
        }
        //属性值小于0时丢弃
        if (value < 0) {
            // The sign is checked before formatting, so only non-negative numbers reach
            // DecimalFormat. "0.00" always gives two decimals, e.g. 3.14159 becomes "3.14" and 2
            // becomes "2.00".
            LOG.warn("Value is negative number, don't collect.");
            return;
        }
        
        //格式化,小数点后面只保留两位小数
        DecimalFormat df = new DecimalFormat(DECIMAL_FORMAT);    
        
        //保存性能数据
        addPMData(key, df.format(value), time, objName, scopName, pmDataList);
    }
    
    /**
     * 将long类型的数值的信息加入到性能数据集合中
     * <br>
     * @param key 性能的key名
     * @param value 性能的value值
     * @param time 采集的时间点
     * @param objName 采集性能的指标名
     * @param scopName 采集性能的范围名
     * @param pmDataList 性能集合
     */
    public static void addPMData(String key, long value, String time, String objName, String scopName,
            List<PMData> pmDataList)
    {
    	//判断参数合法性
    	if (!isPMDataValid(key, time, objName, scopName, pmDataList))
    	{
    		return;
    	}
    	//属性值小于0时丢弃
    	if (value < 0)
    	{
    		// Long.toString writes plain digits, e.g. 1500 becomes "1500", so the string
    		// overload's minus check always passes here.
    		LOG.warn("Value is negative number, don't collect.");
    		return;
    	}
    	
    	//转换成字符串形式的数据
    	//保存性能数据,调用转字符串的性能上传方法
    	addPMData(key, String.valueOf(value), time, objName, scopName, pmDataList);
    }

    /**
     * 判断参数合法性
     * @param key 性能的key名
     * @param time 采集的时间点
     * @param objName 采集性能的指标名
     * @param scopName 采集性能的范围名
     * @param pmDataList 性能集合
     * @return true if valid, otherwise false.
     */
    private static boolean isPMDataValid(String key, String time, String objName, String scopName,
            List<PMData> pmDataList) {
        //判断参数合法性
        if (ValidateUtil.isNull(new Object[] {key, time, objName, scopName})) {
            LOG.error("Add PM data error for parameters is null");
            return false;
        }

        if (null == pmDataList) {
            LOG.error("the pmDataList is null.");
            return false;
        }
        return true;
    }

    /**
     * 
     * RETURN:       计算吞吐量或cpu/memory使用率
     * @param strLastValue: String 上次采集值
     * @param strCurrentValue:String 当前值
     * @param period: int 间隔时间
     * return:计算吞吐量或cpu使用率
     */
    public static double calculateSpeed(String strLastValue, String strCurrentValue, int period) {
        //首次采集点，返回异常值
        if (null == strLastValue) {
            // -1 marks an unusable rate. If a caller passes it to addPMData(double), it is dropped
            // as negative.
            return INVALID_DOUBLE_VALUE;
        }

        if (null == strCurrentValue || 0 == period) {
            LOG.error("Calculate speed error, for null == strCurrentValue || 0 == period");
            return INVALID_DOUBLE_VALUE;
        }

        double dLastValue;
        double dCurrentValue;

        try {
            dLastValue = Double.valueOf(strLastValue);
            dCurrentValue = Double.valueOf(strCurrentValue);
        }
        //对String转换为double类型的值进行校验
        catch (NumberFormatException e) {
            // Unparsable text yields -1 without a log entry.
            return INVALID_DOUBLE_VALUE;
        }

        // A counter that falls or resets gives no usable rate, so -1 is returned. For
        // example, last 1000, current 1600 and period 60 give 10.0, while last 1000 and
        // current 400 give -1.
        if (dCurrentValue < dLastValue) {
            return INVALID_DOUBLE_VALUE;
        }
        return (dCurrentValue - dLastValue) / period;
    }

    /**
     * 两个数值字符串相加, 无法解析时返回null
     * @param value1
     * @param value2
     * @return
     */
    public static String addStringValue(String value1, String value2) {
        String result = null;

        try {
            double dValue1 = Double.parseDouble(value1);
            double dValue2 = Double.parseDouble(value2);
            // The sum is written in Double.toString form, e.g. "1" and "2" give "3.0".
            result = String.valueOf(dValue1 + dValue2);
        } catch (NumberFormatException e) {
            LOG.error("addStringValue, the NumberFormatException", e);
        }

        return result;
    }
    
    /**
     * 根据上报的指标ID拼凑出上报的SCOPE值
     * <br>
     * @param metricID
     * @return
     */
    public static String getScopeName(String metricID)
    {
        if (metricID == null || metricID.equals(""))
        {
            LOG.error("Fail to get scope name for paramaeter is null");
            return "";
        }
        // For example, metricID "cpu" gives "{cltn:cpu_allhost}", which getMetricFromScopeName
        // turns back into "cpu".
        return new StringBuffer().append(BRACKET_LEFT).append(SCOPEMARK).append(metricID).append(MEITRIC_ALLHOST).append(BRACKET_RIGHT).toString();
    }

    //拼凑出实时展示数据的SCOPE值
    public static String getRealTimeAllHostScopeName(String metricID)
    {
        if (metricID == null || metricID.equals(""))
        {
            LOG.error("Fail to get scope name for paramaeter is null");
            return "";
        }
        // "_rt" goes before the closing brace, e.g. "{cltn:cpu_allhost_rt}". PATTERN needs
        // "_allhost}", so getMetricFromScopeName returns "" for these names.
        String scopeName = new StringBuffer().append(BRACKET_LEFT).append(SCOPEMARK).append(metricID)
                .append(MEITRIC_ALLHOST).append("_rt").append(BRACKET_RIGHT).toString();
        return scopeName;
    }

    /**
     * 根据SCOPE的名称获取指标ID
     * @param scopeName
     * @return
     */
    public static String getMetricFromScopeName(String scopeName)
    {
        String ret = "";
        if (StringUtils.isEmpty(scopeName))
        {
            LOG.error("Fail to get metric id for input paramaeter is null, scopeName={}.", scopeName);
            return ret;
        }

        // find() also matches a scope embedded in longer text. The greedy \S+ keeps any inner
        // "_allhost", so "{cltn:a_allhost_allhost}" gives "a_allhost". An ID with whitespace never
        // matches.
        Matcher matcher = PATTERN.matcher(scopeName);
        if (matcher.find())
        {
            ret = matcher.group(1);
        }
        return ret;
    }
}

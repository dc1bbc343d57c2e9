package com.huawei.bigdata.om.controller.api.common.monitor;

import com.huawei.bigdata.om.controller.api.extern.monitor.CommonUtil;
import com.huawei.bigdata.om.controller.api.model.EntityHealthState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 指标资源实体类
 * 
 */
public class MonitorResource
{
    
    /**
     * plugin config file full name
     */
    public final static String pluginFileName_format = "%s_pmplugin.jar";
    
    /**
     * plug config path for monitor jar
     */
    public final static String jarConfigName = "monitor.properties";
    
    /**
     * TASK command head
     */
    public static final String TASK_COMMAND_HEAD = "SET_METRIC:";
    
    /**
     * metric group separator
     */
    public static final String CONVERT_METRICGROUP_SPLIT = "@m@";
    
    /**
     * task operator and metric separator
     */
    public static final String TASK_OPERATE_METRIC_SPLIT = "@o@";
    
    /**
     * All the suffix marks below, such as "_rt", "_group", "_standby" and "_active", begin with
     * this same character.
     */
    public static final String UNDERLINE_SEPARATOR = "_";
    
    /**
     * 指标原始采集值需要加上"_rt"附加
     */
    public static final String ORIGNAL_APPEND_MARK = "_rt";
    
    /**
     * task metric group append (query)
     */
    public static final String METRIC_GROUP_APPEND = "_group";

    public static final String PM_HEARTBEAT_KEY = "pm_heartbeat";
    
    /**
     * The list is wrapped unmodifiable, so add, remove or set on this shared static throws
     * UnsupportedOperationException. Entries keep the spaces and capitals shown, so any comparison
     * against them must use exactly this spelling.
     */
    public static final List<String> MONITOR_HOST_PROCESS_ARRAY = Collections.unmodifiableList(Arrays.asList("Host Status","CPU","Memory","Disk","Network Connections","Network Reading","Network Writing"));
    
    /**
     * plugin config file name
     */
    public final static String pluginFileName = "monitor.properties";
    
    /**
     * max thread number
     */
    public static final int MAX_THREAD_NUM = 50;
    
    /**
     * metric period array list length (metric period, next collect time)
     */
    public static final int TIME_ARRAY_LEN = 2;
    
    /**
     * metric collect period file name
     */
    public static final String metricCollectPeriodFile = "metricCollectPeriod.properties";
    
    /**
     * deviceServiceName,主机的ID
     */
    public static final String deviceServiceName = "Host";
    
    /**
     * file seperator
     */
    public static final String fileSeperator = System.getProperty("file.separator");
    
    /**
     * monitor attribute file
     */
    public static final String monitorAttributeFile = "monitorattribute.properties";
    
    /**
     * nodeagent home
     */
    public static final String NODEAGENT_HOME = "nodeagentHome";

    /**
     * plugin lib path
     */
    public static final String PLUGIN_LIB_PATH = "relativeLibPath";
    
    /**
     * plugin config path
     */
    public static final String PLUGIN_CONFIG_PATH = "relativeConfigPath";
    
    /**
     * force stop monitor thread switch
     */
    public static final String FORCE_STOP_MONITOR_THREAD_SWITCH = "forceStopMonitorThreadSwith";
    
    /**
     * switch open
     */
    public static final String SWITCH_OPEN = "ON";
    
    /**
     * task max metrics
     */
    public static final int TASK_MAX_METRICS = 1000;
    
    /**
     * monitor thread prefix
     */
    public static final String moitorThreadName = "Monitor_Thread_For_%s";
    
    /**
     * standby data mark
     */
    public static final String STANDBY_DATA = "_standby";
    
    /**
     * active data mark
     */
    public static final String ACTIVE_DATA = "_active";
    
    /**
     * all host data mark
     */
    public static final String ALL_HOST_DATA = "_allhost";
    
    /**
     * 1min mark
     */
    public static final String SCOPE_FOR_ONE_MIN = "_1";
    
    /**
     * calculate mark
     */
    public static final String CACULATE_MARK = "_calculate";
    
    /**
     * 直接算数计算计算标识
     */
    public static final String STATISTICS = "_statistics";
    
    /**
     * 是所有的XML
     */
    public static final String XML_FOR_ALL = "0";
    
    /**
     * 是PMS所有的XML
     */
    public static final String XML_FOR_PMS = "1";
    
    /**
     * CEP所有的XML
     */
    public static final String XML_FOR_CEP = "2";
    
    /**
     * MONITOR_PARAM.xml
     */
    public static final String XML_FOR_MONITOR_PARAM = "3";
    
    /**
     * pms,cep
     */
    public static final String XML_FOR_CEP_PMS = "4";
    
    /**
     * db create operation sign
     */
    public static final String DB_OPERATION_CREATE = "add";
    
    /**
     * db modify operation sign
     */
    public static final String DB_OPERATION_MODIFY = "modify";
    
    /**
     * health check task command head
     */
    public static final String HEALTH_CHECK_TASK_HEAD = "HEALTH_CHECK:";
    
    /**
     * waiting heathcheck resp msg time
     */
    public static final int HC_GET_RSP_TIME = 3000;
    
    /**
     * Ten times HC_GET_RSP_TIME (3000). Like it, this is an int, while the HC_* time limits
     * further down are long.
     */
    public static final int HC_GET_METRIC_TIME = 30000;
    
    /**
     * 监控服务IP
     */
    public static final String STR_MON_IP = "monitor_ip";
    
    /**
     * 告警服务IP
     */
    public static final String STR_ALARM_IP = "alarm_ip";
    
    /**
     * 监控服务端口
     */
    public static final String STR_MON_PORT = "monitor_port";
    
    /**
     * 告警服务端口
     */
    public static final String STR_ALARM_PORT = "alarm_port";
    
    /**
     * success code
     */
    public static final int RES_CODE_SUCCESS = 0;
    
    /**
     * if task contain calculate metric
     */
    public static final String METRIC_WITH_CALCULATE = "calculate";
    
    /**
     * collect task and show page
     */
    public static final String HC_COLLECT_AND_SHOW = "1";
    
    /**
     * collect task but not show
     */
    public static final String HC_COLLECT_NOT_SHOW = "2";
    
    /**
     * not collect but show threshold
     */
    public static final String HC_SHOW_NOT_COLLECT = "3";
    
    /**
     * compareType: >
     */
    public static final String HC_COMPARE_GREATER = "0";
    
    /**
     * compareType: <
     */
    public static final String HC_COMPARE_LESS = "1";
    
    /**
     * compareType: !=
     */
    public static final String HC_COMPARE_NOTEQ = "2";
    
    /**
     * compareType: contain
     */
    public static final String HC_COMPARE_CONTAIN = "3";
    
    /**
     * health check alarm check ok info
     */
    public static final String HC_ALARM_CHECK_OK = "RESID_OM_HEALTHCHECK_ALARM_INFO_0001";
    
    /**
     * metric value type
     */
    public static final String HC_VALUE_TYPE_INT = "int";
    
    /**
     * This and the next three continue the lowercase type names begun by HC_VALUE_TYPE_INT.
     * "string" is the only one that is not a Java primitive name.
     */
    public static final String HC_VALUE_TYPE_FLOAT = "float";
    
    public static final String HC_VALUE_TYPE_DOUBLE = "double";
    
    public static final String HC_VALUE_TYPE_LONG = "long";
    
    public static final String HC_VALUE_TYPE_STRING = "string";
    
    /**
     * Upper pool size is ten times COMMAND_MAX_CORE_SIZE (50). Keep it no smaller than that core
     * size.
     */
    public static final int COMMAND_MAX_POOL_SIZE = 500;
    
    /**
     * commandworker 
     */
    public static final int COMMAND_MAX_CORE_SIZE = 50;
    
    /**
     * health check max get metric time(5*60*1000)
     */
    public static final long HC_DEFAULT_MAX_TIME = 5 * 60 * 1000;
    
    /**
     * one minitue mills(1*60*1000)
     */
    public static final long HC_ONE_MINITE_MILLS = 1 * 60 * 1000;
    
    /**
     * thousands
     */
    public static final int MILLISECOND = 1000;
    
    /**
     * default value
     */
    public static final String DEFAULT_VALUE = "0";
    
    /**
     * regular check metric next time interval(10000)
     */
    public static final long HC_REGULAR_GET_TIME = 10000;
    
    /**
     * cause over time
     */
    public static final String HC_OVER_TIME_CAUSE = "RESID_OM_HEALTHCHECK_ERROR_CODE_0001";
    
    /**
     * failed cause
     */
    public static final String HC_COMMOND_FAILED_CAUSE = "RESID_OM_HEALTHCHECK_ERROR_CODE_0002";
    
    /**
     * interrupt
     */
    public static final String HC_INTERRUPT_ERROR = "RESID_OM_HEALTHCHECK_ERROR_CODE_0003";
    
    /**
     * system failed cause
     */
    public static final String HC_SYSTEM_FAILURE_CAUSE = "RESID_OM_HEALTHCHECK_ERROR_CODE_0004";
    
    /**
     * node service has stoped
     */
    public static final String SERVICE_STOPED_CAUSE = "RESID_OM_HEALTHCHECK_ERROR_CODE_0005";
    
    /**
     * COMPONENT : Result  health result
     */
    public static final String HOST_HEALTHCHECK_RESULT = "RESID_OM_HEALTHCHECK_CLUSTER_HOST_RESULT_0001";
    
    /**
     * hosts have some replicas which status is bad
     */
    public static final String HOST_HEALTHCHECK_TIP_FOR_UNHEALTHY = "RESID_OM_HEALTHCHECK_CLUSTER_HOST_RESULT_0002";

    /**
     * OMS is healthy
     */
    public static final String HOST_IN_CLUSTER_HEALTHCHECK_RESULT_TIP_HEALTHY = "RESID_OM_HEALTHCHECK_CLUSTER_OMS_RESULT_TIP_0001";

    /**
     * OMS is unhealthy
     */
    public static final String HOST_IN_CLUSTER_HEALTHCHECK_RESULT_TIP_UNHEALTHY = "RESID_OM_HEALTHCHECK_CLUSTER_OMS_RESULT_TIP_0002";

    /**
     * Healthy ： healthy
     */
    public static final String HEALTHCHECK_RESULT_GOOD = "RESID_OM_HEALTHCHECK_RESULT_0001";
    
    /**
     * Abnormal : Abnormal
     */
    public static final String HEALTHCHECK_RESULT_BAD = "RESID_OM_HEALTHCHECK_RESULT_0002";

    /**
     * Unknown ： Unknown
     */
    public static final String HEALTHCHECK_RESULT_UNKNOWN = "RESID_OM_HEALTHCHECK_RESULT_0003";
    
    /**
     * Concerned ： Need attention
     */
    public static final String HEALTHCHECK_RESULT_CONCERNING = "RESID_OM_HEALTHCHECK_RESULT_0004";
    
    /**
     * Partially healthy : Partially healthy
     */
    public static final String HEALTHCHECK_RESULT_PARTIALLY_HEALTHY = "RESID_OM_HEALTHCHECK_RESULT_0005";
    
    /**
     * alarm info key
     */
    public static final String HC_ALARMS_KEY = "alarms_info";
    
    /**
     * alarm key description
     */
    public static final String HC_ALARMS_DESCRIPTION = "Alarm information";
    
    /**
     * connet fms error info
     */
    public static final String HC_CONNECT_FMS_ERR = "RESID_OM_HEALTHCHECK_ALARM_INFO_0002";
    
    /**
     * error info key
     */
    public static final String HC_ERROR_KEY = "error_info";
    
    /**
     * error key description
     */
    public static final String HC_ERROR_DESCRIPTION = "Error information";
    
    /**
     * component health status key
     */
    public static final String HC_HEALTH_STATUS_KEY = "health_status";
    
    /**
     * host health status key
     */
    public static final String HC_HOST_HEALTH_STATUS_KEY = "host health_status";
    
    /**
     * component health status description
     */
    public static final String HC_HEALTH_STATUS_DESCRIPTION = "The health status of service";
    
    /**
     * health status threshold
     */
    public static final String HC_HEALTH_STATUS_THRESHOLD = CommonUtil
            .convert2FirstUpperCase(EntityHealthState.GOOD.toString());
    
    /**
     * first send monitor command percent(10)
     */
    public static final float HC_PERCENT_MONITOR_START = 10;
    
    /**
     * percent increase step : 10
     */
    public static final float HC_PERCENT_MONITOR_STEP = 10;
    
    /**
     * percent up limit
     */
    public static final float HC_PERCENT_MONITOR_MAX = 85;
    
    /**
     * monitor end
     */
    public static final float HC_PERCENT_MONITOR_END = 90;
    
    /**
     * all task finish
     */
    public static final float HC_PERCENT_CHECK_FINISH = 100;
    
    /**
     * health status:good
     */
    public static final String CHECK_GOOD = "good";
    
    /**
     * health status:bad,abnormal
     */
    public static final String CHECK_BAD = "bad";
    
    /**
     * health status:unknow
     */
    public static final String CHECK_UNKNOW = "unknown";
    
    /**
     * With CHECK_GOOD, CHECK_BAD, CHECK_UNKNOW and the next constant, this gives five lowercase
     * status words, one for each of the five HEALTHCHECK_RESULT_* resource keys.
     */
    public static final String CHECK_CONCERNING = "concerning";
    
    /**
     * The two-word status is joined with an underscore, not a space.
     */
    public static final String CHECK_PARTIALLY_HEALTHY = "partially_healthy";
    
    /**
     * 指标模型中指标的描述内容
     */
    public static final String MESSAGES_PROP = "messages_metric.properties";
    /**
     * Each English file name has a "_cn" twin, formed by putting "_cn" just before ".properties".
     */
    public static final String MESSAGES_PROP_CN = "messages_metric_cn.properties";
    public static final String DESCRIPTION_PROP = "description_metric.properties";
    public static final String DESCRIPTION_PROP_CN = "description_metric_cn.properties";

    /**
     * Unlike the messages and description files, the show-on-page file is defined here only in its
     * "_cn" form.
     */
    public static final String SHOW_ON_PAGE_CN = "showonpage_cn.properties";

    /**
     * 指标维度聚合方式：CMS中提示“平均值”
     */
    public static final String ASSEMBLE_METHED_AVG = "AVG";
}

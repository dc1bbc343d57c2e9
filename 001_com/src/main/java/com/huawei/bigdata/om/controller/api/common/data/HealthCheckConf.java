/*
 * Holds the schedule settings for a periodic health check: an ON/OFF switch, a Daily, Weekly or
 * Monthly interval, a start time for each interval, a weekday, a day of the month and a cap on the
 * file count. JAXB binds it to XML. The setters accept any value, so a caller must run
 * isvalidValue before using the settings. That method checks the fields in a fixed order, logs the
 * first rule that fails and returns false at that point. Fields that the XML leaves out keep the
 * defaults below.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import com.huawei.bigdata.om.common.utils.ValidateUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With FIELD access, JAXB reads and writes the private fields directly, so XML element names
 * follow the field names and the getters and setters play no part in XML binding.
 */
@XmlRootElement(name = "HealthCheckConf")
@XmlAccessorType(XmlAccessType.FIELD)
public class HealthCheckConf
{
    private static final Logger LOG = LoggerFactory.getLogger(HealthCheckConf.class);
    
    /**
     * Only the exact strings "ON" and "OFF" are valid; the match is case-sensitive.
     */
    private String checkSwitch = "OFF";
    
    /**
     * Only "Daily", "Weekly" and "Monthly" are valid; "weekly" fails.
     */
    private String checkInterval = "Daily";
    
    /**
     * All three start times are parsed as "HH:mm" whichever interval is chosen, so an unused one
     * must still be well formed.
     */
    private String checkStartTimeDaily = "01:00";
    
    private String checkStartTimeWeekly = "01:00";
    
    private String checkStartTimeMonthly = "01:00";
    
    /**
     * Valid range is 0 to 6; the default of 1 is inside it.
     */
    private int checkStartWeek = 1;
    
    /**
     * Valid range is 1 to 28.
     */
    private int checkStartDay = 1;
    
    /**
     * Valid range is 1 to 100.
     */
    private int maxFileNum = 50;

    public String getCheckSwitch()
    {
        return checkSwitch;
    }
    
    public void setCheckSwitch(String checkSwitch)
    {
        this.checkSwitch = checkSwitch;
    }
    
    public String getCheckInterval()
    {
        return checkInterval;
    }
    
    public void setCheckInterval(String checkInterval)
    {
        this.checkInterval = checkInterval;
    }
    
    public String getCheckStartTimeDaily()
    {
        return checkStartTimeDaily;
    }
    
    public void setCheckStartTimeDaily(String checkStartTimeDaily)
    {
        this.checkStartTimeDaily = checkStartTimeDaily;
    }
    
    public String getCheckStartTimeWeekly()
    {
        return checkStartTimeWeekly;
    }
    
    public void setCheckStartTimeWeekly(String checkStartTimeWeekly)
    {
        this.checkStartTimeWeekly = checkStartTimeWeekly;
    }
    
    public String getCheckStartTimeMonthly()
    {
        return checkStartTimeMonthly;
    }
    
    public void setCheckStartTimeMonthly(String checkStartTimeMonthly)
    {
        this.checkStartTimeMonthly = checkStartTimeMonthly;
    }
    
    public int getCheckStartWeek()
    {
        return checkStartWeek;
    }
    
    public void setCheckStartWeek(int checkStartWeek)
    {
        this.checkStartWeek = checkStartWeek;
    }
    
    public int getCheckStartDay()
    {
        return checkStartDay;
    }
    
    public void setCheckStartDay(int checkStartDay)
    {
        this.checkStartDay = checkStartDay;
    }
    
    public int getMaxFileNum()
    {
        return maxFileNum;
    }
    
    public void setMaxFileNum(int maxFileNum)
    {
        this.maxFileNum = maxFileNum;
    }
    
    @Override
    public String toString()
    {
        // maxFileNum is printed under the label maxFileCnt, so a log search for maxFileNum will
        // not find it.
        return "HealthCheckConf [checkSwitch=" + checkSwitch + ", checkInterval=" + checkInterval + ", checkStartTimeDaily="
            + checkStartTimeDaily + ", checkStartTimeWeekly=" + checkStartTimeWeekly + ", checkStartTimeMonthly="
            + checkStartTimeMonthly + ", checkStartWeek=" + checkStartWeek + ", checkStartDay=" + checkStartDay
            + ", maxFileCnt=" + maxFileNum + "]";
    }
    
    /**
     * Checks run in this order: the times are non-empty, the times parse, the switch, the
     * interval, the weekday, the day and the file cap. For example, checkInterval "Weekly" with
     * checkStartDay 29 passes the first five checks and fails on the day.
     */
    public boolean isvalidValue()
    {
        // The three times are checked together, so the log cannot say which one was empty.
        if (ValidateUtil.isEmpty(new String[] {checkStartTimeWeekly, checkStartTimeDaily, checkStartTimeMonthly}))
        {
            LOG.error("checkstartTimeWeekly or checkStartTimeDaily,checkStartTimeMonthly is null.");
            return false;
        }
        // The format check comes after the emptiness check, so the parsing here only runs once
        // that guard has passed.
        if (!(ValidateUtil.isValidDate("HH:mm", checkStartTimeWeekly)
            && ValidateUtil.isValidDate("HH:mm", checkStartTimeMonthly) && ValidateUtil
            .isValidDate("HH:mm", checkStartTimeDaily)))
        {
            LOG.error("checkstartTimeWeekly or checkStartTimeDaily,checkStartTimeMonthly is invalid date.");
            return false;
        }
        // The literal comes first in each equals call, so a null checkSwitch fails validation
        // instead of throwing.
        if (!("ON".equals(checkSwitch) || "OFF".equals(checkSwitch)))
        {
            LOG.error("checkSwitch is invalid.");
            return false;
        }
        if (!("Daily".equals(checkInterval)
            || "Weekly".equals(checkInterval) || "Monthly"
                .equals(checkInterval)))
        {
            LOG.error("checkInterval is invalid.");
            return false;
        }
        // Zero is valid here, while the day-of-month check below starts at 1.
        if (checkStartWeek < 0 || checkStartWeek > 6)
        {
            LOG.error("checkStartWeek is invalid.");
            return false;
        }
        if (checkStartDay < 1 || checkStartDay > 28)
        {
            LOG.error("checkStartDay is invalid.");
            return false;
        }
        if (maxFileNum < 1 || maxFileNum > 100)
        {
            LOG.error("maxFileNum is invalid.");
            return false;
        }
        return true;
    }
}

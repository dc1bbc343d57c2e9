/*
 * XML-bound carrier for a list of alarms, each a map from string keys to string values, under root
 * element "alarmCacheCleanModel" with field access. The getter returns the stored list itself, or
 * null when none was set.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "alarmCacheCleanModel")
@XmlAccessorType(XmlAccessType.FIELD)
public class AlarmCacheCleanModel
{
    /**
     * The list is marshalled under the element name "alarms"; the map contents are left to the
     * JAXB runtime's handling of HashMap.
     */
    @XmlElement(name = "alarms")
    private ArrayList<HashMap<String, String>> alarms;
    
    public void setAlarms(ArrayList<HashMap<String, String>> alarms)
    {
        this.alarms = alarms;
    }
    
    public ArrayList<HashMap<String, String>> getAlarms()
    {
        return alarms;
    }
    
    @Override
    public String toString()
    {
        return "AlarmCacheCleanModel [alarms=" + alarms + "]";
    }
    
}

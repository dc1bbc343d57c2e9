/*
 * JAXB-mapped request for gathering logs, naming hosts, services and a start and end time as plain
 * strings. No parsing or checking happens here.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "GatherLogsRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class GatherLogsRequest {
    
    /**
     * Each field starts as an empty string, so an unset field is written as an empty element
     * rather than left out.
     */
    @XmlElement(name = "hosts")
    private String hosts = StringUtils.EMPTY;
    @XmlElement(name = "services")
    private String services = StringUtils.EMPTY;
    /**
     * Times are kept as text; their format is set by whoever fills and reads the request.
     */
    @XmlElement(name = "starttime")
    private String starttime = StringUtils.EMPTY;
    @XmlElement(name = "endtime")
    private String endtime = StringUtils.EMPTY;

    public String getHosts() {
        return hosts;
    }
    
    public void setHosts(String hosts) {
        this.hosts = hosts;
    }
    
    public String getServices() {
        return services;
    }
    
    public void setServices(String services) {
        this.services = services;
    }
    
    public String getStarttime() {
        return starttime;
    }
    
    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }
    
    public String getEndtime() {
        return endtime;
    }
    
    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }
    
}

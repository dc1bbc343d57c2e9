/*
 * Carries a list of InvalidConfigDef through JAXB. The list is written as a defList element that
 * wraps one def element per entry.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 非法的配置文件定义列表
 */
@XmlRootElement(name = "invalidConfigDefs")
@XmlAccessorType(XmlAccessType.FIELD)
public class InvalidConfigDefs
{
    // 非法配置描述
    @XmlElementWrapper(name = "defList")
    @XmlElement(name = "def")
    private List<InvalidConfigDef> defList;
    
    /**
     * Returns the stored list itself, not a copy. It stays null unless setDefList was called or
     * the XML held a defList.
     */
    public List<InvalidConfigDef> getDefList()
    {
        return defList;
    }
    
    public void setDefList(List<InvalidConfigDef> defList)
    {
        this.defList = defList;
    }
}

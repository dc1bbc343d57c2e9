/*
 * XML-bound pair of string lists under root element "CasWhiteLists": host entries as repeated
 * "hosts" elements and web UI entries as "webUis". Binding goes through the fields, so the element
 * names come from the annotations, not the accessor names. Getters return the stored lists, or
 * null when an element was absent.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CasWhiteLists")
@XmlAccessorType(XmlAccessType.FIELD)
public class CasWhiteLists {
        
		/**
		 * The field hostlist maps to the element "hosts", while its accessors use the Java name.
		 */
		@XmlElement(name = "hosts")
        private List<String> hostlist;
        @XmlElement(name = "webUis")
        private List<String> webUiList;


        public List<String> getHostlist()
        {
            return hostlist;
        }

        public void setHostlist(List<String> hostlist)
        {
            this.hostlist = hostlist;
        }

        public List<String> getWebUiList() {
            return webUiList;
        }

        public void setWebUiList(List<String> webUiList) {
            this.webUiList = webUiList;
        }

        @Override
        public String toString()
        {
            return "CasWhiteLists [hostlist=" + hostlist + "] and [webUiList=" + webUiList + "]";
        }
}

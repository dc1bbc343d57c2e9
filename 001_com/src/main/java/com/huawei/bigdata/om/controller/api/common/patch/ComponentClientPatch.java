/*
 * JAXB-bound group of client patches for one component, combining a component name with a list of
 * ClientPatch entries.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name ="componentClientPatch")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentClientPatch {

/**
 * Bound as a componentName child element because access is by field.
 */
private String componentName;
	
	/**
	 * Serialized as a clientPatchList wrapper element holding one clientPatch element per entry,
	 * each mapped by ClientPatch.
	 */
	@XmlElementWrapper(name = "clientPatchList")
	@XmlElement(name="clientPatch")
	private List<ClientPatch> clientPatchList;

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public List<ClientPatch> getClientPatchList() {
		return clientPatchList;
	}

	public void setClientPatchList(List<ClientPatch> clientPatchList) {
		this.clientPatchList = clientPatchList;
	}


}

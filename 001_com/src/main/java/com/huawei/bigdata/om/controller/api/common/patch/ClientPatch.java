/*
 * JAXB-bound record of one client patch, mapped to a clientPatch element. Access is by field, not
 * by getter, so its child elements come straight from the two fields.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clientPatch")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientPatch {

	private String patchVersion;

	private String clientPatchDir;

	public String getPatchVersion() {
		return patchVersion;
	}

	public void setPatchVersion(String patchVersion) {
		this.patchVersion = patchVersion;
	}

	public String getClientPatchDir() {
		return clientPatchDir;
	}

	public void setClientPatchDir(String clientPatchDir) {
		this.clientPatchDir = clientPatchDir;
	}

}

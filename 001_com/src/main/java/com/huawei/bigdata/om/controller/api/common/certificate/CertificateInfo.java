/*
 * Holds a certificate's validity window and the current time as strings, plus a private expiry
 * state, with JAXB binding every field directly. The state is exposed only as its numeric code or
 * as an expired check.
 */
package com.huawei.bigdata.om.controller.api.common.certificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CertificateInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateInfo {

  private enum CertState {
    NORAML(0),
    EXPIRING(1),
    EXPIRED(2);

    private final int stateCode;

    CertState(int stateCode) {
      this.stateCode = stateCode;
    }

    private int getStateCode() {
      return stateCode;
    }
  }

  private CertState state;
  private String startTime;
  private String endTime;
  private String curTime;

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  public String getStartTime() {
    return startTime;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public String getEndTime() {
    return endTime;
  }

  public void setCurTime(String curTime) {
    this.curTime = curTime;
  }

  public String getCurTime() {
    return curTime;
  }

  public void setState(CertState state) {
    this.state = state;
  }

  /**
   * Returns 0, 1 or 2 for the three states. The state must have been set first, because a null
   * state throws NullPointerException here.
   */
  public int getState() {
    return state.getStateCode();
  }

  public boolean isExpired() {
    return CertState.EXPIRED.equals(state);
  }
}

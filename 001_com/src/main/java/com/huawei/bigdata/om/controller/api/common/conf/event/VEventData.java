/*
 * Binds a JSON document to an event name and its list of VEventContent entries through JsonUtil,
 * and can write such a document back out as JSON.
 */
package com.huawei.bigdata.om.controller.api.common.conf.event;

import com.huawei.bigdata.om.common.utils.JsonUtil;

import java.util.List;

public class VEventData {
  /**
   * The match event value
   */
  private String event;

  /**
   * The event content
   */
  private List<VEventContent> eventContent;

  public String getEvent() {
    return event;
  }

  public void setEvent(String event) {
    this.event = event;
  }

  public List<VEventContent> getEventContent() {
    return eventContent;
  }

  public void setEventContent(List<VEventContent> eventContent) {
    this.eventContent = eventContent;
  }

  /**
   * Construct an object from the given json string.
   */
  public static VEventData toObject(String vEvent) {
    return JsonUtil.json2Object(vEvent, VEventData.class);
  }

  /**
   * Takes JSON text, not an object: the text is parsed by toObject and then serialized again by
   * JsonUtil.object2Json.
   */
  public static String toJson(String vEvent) {
    return JsonUtil.object2Json(toObject(vEvent));
  }
}

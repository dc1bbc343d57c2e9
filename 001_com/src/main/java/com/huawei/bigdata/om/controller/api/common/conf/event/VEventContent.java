/*
 * Holds one event value plus comma-separated display items for when the event is raised and when
 * it clears, and splits those items into arrays on request.
 */
package com.huawei.bigdata.om.controller.api.common.conf.event;

public class VEventContent {
  /**
   * The event value
   */
  private String eventValue;

  /**
   * If event happen,there would carry some information to display
   */
  private String onItem;

  /**
   * If event clear,there would carry some information to display
   */
  private String offItem;

  private static final String SPLIT = ",";

  public String getEventValue() {
    return eventValue;
  }

  public void setEventValue(String eventValue) {
    this.eventValue = eventValue;
  }

  public String getOnItem() {
    return onItem;
  }

  public void setOnItem(String onItem) {
    this.onItem = onItem;
  }

  public String getOffItem() {
    return offItem;
  }

  public void setOffItem(String offItem) {
    this.offItem = offItem;
  }

  /**
   * Returns null when onItem is unset; otherwise splits on commas, so "a,b" gives ["a","b"], and
   * String.split drops trailing empty pieces, so "a,b," gives the same two items.
   */
  public String[] valueOfOnItem() {
    if (null == onItem) {
      return null;
    }
    return onItem.split(SPLIT);
  }

  /**
   * Same rule as valueOfOnItem, applied to offItem.
   */
  public String[] valueOfOffItem() {
    if (null == offItem) {
      return null;
    }
    return offItem.split(SPLIT);
  }
}

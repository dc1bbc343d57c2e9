/*
 * Keeps the values a QueueInfo reported at one moment: the constructor reads each of the source's
 * thirteen getters once and stores the results in fields of its own, and every getter here returns
 * its field without going back to the source. The setters change only this object, so later
 * changes to the source's scalar values, such as its capacity or state, do not show here, and
 * changes made here do not reach the source.
 */
package org.apache.hadoop.yarn.api.records.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.QueueConfigurations;
import org.apache.hadoop.yarn.api.records.QueueInfo;
import org.apache.hadoop.yarn.api.records.QueueState;
import org.apache.hadoop.yarn.api.records.QueueStatistics;

/**
 * A queue info that holds the values of another queue info as they were when it was made.
 */
public class StaticQueueInfo extends QueueInfo {
  private String queueName;
  /**
   * Capacities are kept as the float the source returned or a setter passed; no range is checked,
   * so any value, negative or above one, is stored as is.
   */
  private float capacity;
  private float maximumCapacity;
  private float currentCapacity;
  /**
   * The collections hold whatever the source's getters returned, which may be null; this class
   * makes no copy, so a caller that edits a collection returned by a getter here edits the one
   * this object holds.
   */
  private List<QueueInfo> childQueues;
  private List<ApplicationReport> applications;
  private QueueState queueState;
  private Set<String> accessibleNodeLabels;
  private String defaultNodeLabelExpression;
  private QueueStatistics queueStatistics;
  /**
   * Boxed so that a source without a value can leave it null; once setPreemptionDisabled has run
   * it holds TRUE or FALSE, since that setter takes a primitive boolean.
   */
  private Boolean preemptionDisabled;
  private Map<String, QueueConfigurations> queueConfigurations;
  private Boolean intraQueuePreemptionDisabled;

  /**
   * A null queueInfo throws NullPointerException on the first getter call, before any field is
   * set.
   */
  public StaticQueueInfo(QueueInfo queueInfo) {
    queueName = queueInfo.getQueueName();
    capacity = queueInfo.getCapacity();
    maximumCapacity = queueInfo.getMaximumCapacity();
    currentCapacity = queueInfo.getCurrentCapacity();
    childQueues = queueInfo.getChildQueues();
    applications = queueInfo.getApplications();
    queueState = queueInfo.getQueueState();
    accessibleNodeLabels = queueInfo.getAccessibleNodeLabels();
    defaultNodeLabelExpression = queueInfo.getDefaultNodeLabelExpression();
    queueStatistics = queueInfo.getQueueStatistics();
    // Copied as the boxed value, so a null from the source stays null here instead of failing on
    // unboxing.
    preemptionDisabled = queueInfo.getPreemptionDisabled();
    queueConfigurations = queueInfo.getQueueConfigurations();
    intraQueuePreemptionDisabled = queueInfo.getIntraQueuePreemptionDisabled();
  }

  @Override
  public String getQueueName() {
    return queueName;
  }

  @Override
  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  @Override
  public float getCapacity() {
    return capacity;
  }

  @Override
  public void setCapacity(float capacity) {
    this.capacity = capacity;
  }

  @Override
  public float getMaximumCapacity() {
    return maximumCapacity;
  }

  @Override
  public void setMaximumCapacity(float maximumCapacity) {
    this.maximumCapacity = maximumCapacity;
  }

  @Override
  public float getCurrentCapacity() {
    return currentCapacity;
  }

  @Override
  public void setCurrentCapacity(float currentCapacity) {
    this.currentCapacity = currentCapacity;
  }

  @Override
  public List<QueueInfo> getChildQueues() {
    return childQueues;
  }

  @Override
  public void setChildQueues(List<QueueInfo> childQueues) {
    this.childQueues = childQueues;
  }

  @Override
  public List<ApplicationReport> getApplications() {
    return applications;
  }

  @Override
  public void setApplications(List<ApplicationReport> applications) {
    this.applications = applications;
  }

  @Override
  public QueueState getQueueState() {
    return queueState;
  }

  @Override
  public void setQueueState(QueueState queueState) {
    this.queueState = queueState;
  }

  @Override
  public Set<String> getAccessibleNodeLabels() {
    return accessibleNodeLabels;
  }

  @Override
  public void setAccessibleNodeLabels(Set<String> accessibleNodeLabels) {
    this.accessibleNodeLabels = accessibleNodeLabels;
  }

  @Override
  public String getDefaultNodeLabelExpression() {
    return defaultNodeLabelExpression;
  }

  @Override
  public void setDefaultNodeLabelExpression(String defaultNodeLabelExpression) {
    this.defaultNodeLabelExpression = defaultNodeLabelExpression;
  }

  @Override
  public QueueStatistics getQueueStatistics() {
    return queueStatistics;
  }

  @Override
  public void setQueueStatistics(QueueStatistics queueStatistics) {
    this.queueStatistics = queueStatistics;
  }

  @Override
  public Boolean getPreemptionDisabled() {
    return preemptionDisabled;
  }

  /**
   * The primitive argument is boxed into the Boolean field, so this setter cannot put null back
   * once a value is stored.
   */
  @Override
  public void setPreemptionDisabled(boolean preemptionDisabled) {
    this.preemptionDisabled = preemptionDisabled;
  }

  @Override
  public Map<String, QueueConfigurations> getQueueConfigurations() {
    return queueConfigurations;
  }

  @Override
  public void setQueueConfigurations(Map<String, QueueConfigurations> queueConfigurations) {
    this.queueConfigurations = queueConfigurations;
  }

  @Override
  public Boolean getIntraQueuePreemptionDisabled() {
    return intraQueuePreemptionDisabled;
  }

  @Override
  public void setIntraQueuePreemptionDisabled(boolean intraQueuePreemptionDisabled) {
    // As with preemptionDisabled, the boxed field can only become null again through the
    // constructor.
    this.intraQueuePreemptionDisabled = intraQueuePreemptionDisabled;
  }
}

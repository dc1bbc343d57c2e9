package org.apache.hadoop.yarn.event;

/**
 * The event type metrics used while dispatcher metrics are off: nothing is counted.
 */
public class DisableEventTypeMetrics<T extends Enum<T>> implements EventTypeMetrics<T> {

  @Override
  public void increment(T type) {
  }

  @Override
  public long get(T type) {
    return 0;
  }
}

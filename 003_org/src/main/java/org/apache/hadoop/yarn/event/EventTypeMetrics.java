package org.apache.hadoop.yarn.event;

/**
 * Counts the events of each type of one event enum.
 * @param <T> the event type enum.
 */
public interface EventTypeMetrics<T extends Enum<T>> {

  /**
   * Counts one event of the given type, as it is handed to the dispatcher.
   */
  void increment(T type);

  /**
   * Returns how many events of the given type were counted.
   */
  long get(T type);
}

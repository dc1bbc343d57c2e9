/*
 * Keeps one long counter per value of an event enum in a metrics registry and publishes them as
 * one metrics source. The builder gathers the enum values, their class, the metrics info and the
 * metrics system, and building registers the new object with that system at once. Dispatch code
 * then calls increment per event, get reads a count, and the metrics system pulls snapshots
 * through getMetrics.
 */
package org.apache.hadoop.yarn.event;

import java.util.EnumMap;

import org.apache.hadoop.metrics2.MetricsCollector;
import org.apache.hadoop.metrics2.MetricsInfo;
import org.apache.hadoop.metrics2.MetricsSource;
import org.apache.hadoop.metrics2.MetricsSystem;
import org.apache.hadoop.metrics2.lib.MetricsRegistry;
import org.apache.hadoop.metrics2.lib.MutableCounterLong;

/**
 * Event type metrics with one counter per event type, registered as a metrics source under the
 * record name of its metrics info.
 * @param <T> the event type enum.
 */
public class GenericEventTypeMetrics<T extends Enum<T>>
    implements EventTypeMetrics<T>, MetricsSource {

  private final MetricsRegistry registry;
  private final EnumMap<T, MutableCounterLong> counters;

  private GenericEventTypeMetrics(MetricsInfo info, MetricsSystem ms, T[] enumVals,
      Class<T> enumClass) {
    registry = new MetricsRegistry(info);
    counters = new EnumMap<>(enumClass);
    // Each counter is named after the enum constant and starts at zero; a type left out of
    // enumVals gets no counter, so increment or get on it finds null in the map and throws
    // NullPointerException.
    for (T type : enumVals) {
      counters.put(type, registry.newCounter(type.name(),
          "Number of " + type.name() + " events", 0L));
    }
    // Registration happens inside the constructor, so each build call registers a new source under
    // info.name().
    ms.register(info.name(), info.description(), this);
  }

  @Override
  public void increment(T type) {
    counters.get(type).incr();
  }

  @Override
  public long get(T type) {
    return counters.get(type).value();
  }

  @Override
  public void getMetrics(MetricsCollector collector, boolean all) {
    // The whole registry goes into one record named by the registry's info; all is passed through
    // to the snapshot unchanged.
    registry.snapshot(collector.addRecord(registry.info()), all);
  }

  /**
   * Builds the metrics of one event enum and registers them with the metrics system.
   */
  public static class EventTypeMetricsBuilder<T extends Enum<T>> {
    private MetricsInfo info;
    private MetricsSystem ms;
    private T[] enumVals;
    private Class<T> enumClass;

    public EventTypeMetricsBuilder<T> setMetricsInfo(MetricsInfo info) {
      this.info = info;
      return this;
    }

    public EventTypeMetricsBuilder<T> setMetricsSystem(MetricsSystem ms) {
      this.ms = ms;
      return this;
    }

    public EventTypeMetricsBuilder<T> setEnumVals(T[] enumVals) {
      this.enumVals = enumVals;
      return this;
    }

    public EventTypeMetricsBuilder<T> setEnumClass(Class<T> enumClass) {
      this.enumClass = enumClass;
      return this;
    }

    /**
     * Fields never set stay null and are handed to the constructor as they are.
     */
    public GenericEventTypeMetrics<T> build() {
      return new GenericEventTypeMetrics<>(info, ms, enumVals, enumClass);
    }
  }
}

/*
 * Builds EventMetricsManagerImpl from an RMContextImpl whose configuration switches dispatcher
 * metrics on or off. It checks that the enabled getters return the very sources registered in the
 * given metrics system and that they count each increment. With metrics off, the getters return
 * DisableEventTypeMetrics, which ignore increments and register nothing.
 */
package org.apache.hadoop.yarn.server.resourcemanager.event.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.metrics2.MetricsSystem;
import org.apache.hadoop.metrics2.impl.MetricsSystemImpl;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.event.DisableEventTypeMetrics;
import org.apache.hadoop.yarn.event.EventTypeMetrics;
import org.apache.hadoop.yarn.server.resourcemanager.RMContextImpl;
import org.apache.hadoop.yarn.server.resourcemanager.rmnode.RMNodeEventType;
import org.junit.Test;

public class TestEventMetricsManagerImpl {

  /**
   * Each call gets its own context and configuration. The metrics system is passed in, so the
   * enabled and disabled cases use separate systems.
   */
  private static EventMetricsManager manager(boolean enabled, MetricsSystem ms) {
    YarnConfiguration conf = new YarnConfiguration();
    conf.setBoolean("yarn.resourcemanager.dispatcher.metrics-enabled", enabled);
    RMContextImpl context = new RMContextImpl();
    context.setYarnConfiguration(conf);
    return new EventMetricsManagerImpl(context, ms);
  }

  /**
   * Enabled, each event type metrics is a registered record that counts the events handed to it;
   * disabled, every getter hands out the disabled metrics and nothing is registered.
   */
  @Test
  public void testRegistersAndCountsOnlyWhenEnabled() {
    // Separate MetricsSystemImpl instances keep the enabled manager's sources out of the system
    // checked in the disabled case.
    MetricsSystem ms = new MetricsSystemImpl("EventMetricsTest");
    EventMetricsManager enabled = manager(true, ms);
    EventTypeMetrics<RMNodeEventType> nodeMetrics = enabled.getNodeEventTypeMetrics();
    // assertSame shows the getter returns the object registered under "RMNodeEventTypeMetrics",
    // not a copy.
    assertSame(nodeMetrics, ms.getSource("RMNodeEventTypeMetrics"));
    assertSame(enabled.getAsyncNodeListEventTypeMetrics(),
        ms.getSource("AsyncNodesListManagerEventTypeMetrics"));
    // There are two STATUS_UPDATE events and one STARTED event, so STATUS_UPDATE reads 2. EXPIRE
    // was never incremented and reads 0.
    nodeMetrics.increment(RMNodeEventType.STATUS_UPDATE);
    nodeMetrics.increment(RMNodeEventType.STATUS_UPDATE);
    nodeMetrics.increment(RMNodeEventType.STARTED);
    assertEquals(2, nodeMetrics.get(RMNodeEventType.STATUS_UPDATE));
    assertEquals(0, nodeMetrics.get(RMNodeEventType.EXPIRE));

    MetricsSystem off = new MetricsSystemImpl("EventMetricsOffTest");
    EventMetricsManager disabled = manager(false, off);
    assertTrue(disabled.getNodeEventTypeMetrics() instanceof DisableEventTypeMetrics);
    assertTrue(disabled.getAppManagerEventTypeMetrics() instanceof DisableEventTypeMetrics);
    // The increment has no effect, and the count still reads 0.
    disabled.getNodeEventTypeMetrics().increment(RMNodeEventType.STATUS_UPDATE);
    assertEquals(0, disabled.getNodeEventTypeMetrics().get(RMNodeEventType.STATUS_UPDATE));
    // No source under that name was registered in the disabled case's system.
    assertNull(off.getSource("RMNodeEventTypeMetrics"));
  }
}

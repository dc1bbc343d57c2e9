/*
 * Starts RMAttemptActivatorImpl with a single worker thread and adds one attempt whose task
 * records the name of the thread that runs it. It checks that the task runs on the pool's first
 * thread only after a delay of at least 450 ms. After stop, it checks that the dispatcher thread
 * is gone and that a task added afterwards never runs.
 */
package org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.RMContextImpl;
import org.junit.Test;

public class TestRMAttemptActivatorImpl {

  /**
   * An added attempt is activated on the pool after the delay; once stopped, the dispatcher thread
   * is gone and nothing more is activated.
   */
  @Test
  public void testActivatesAfterDelayUntilStopped() throws Exception {
    YarnConfiguration conf = new YarnConfiguration();
    // With one worker thread, the expected thread name ends in "#0".
    conf.setInt("yarn.resourcemanager.attempt-activator.max-threads", 1);
    RMContextImpl context = new RMContextImpl();
    context.setYarnConfiguration(conf);
    RMAttemptActivatorImpl activator = new RMAttemptActivatorImpl(context);
    activator.init(conf);
    activator.start();

    // Room for two entries, so add never fails even if both tasks were to run.
    BlockingQueue<String> activated = new ArrayBlockingQueue<>(2);
    ApplicationAttemptId attempt =
        ApplicationAttemptId.newInstance(ApplicationId.newInstance(1L, 1), 1);
    long added = System.currentTimeMillis();
    activator.add(attempt, () -> activated.add(Thread.currentThread().getName()));
    assertEquals("AMContainer retry Thread #0", activated.poll(5, TimeUnit.SECONDS));
    // The task ran no sooner than 450 ms after it was added.
    assertTrue(System.currentTimeMillis() - added >= 450);

    activator.stop();
    // After stop, no live thread has the dispatcher thread's name.
    assertFalse(Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> t.getName().equals("Application Attempt Activator")));
    activator.add(attempt, () -> activated.add("after stop"));
    // Waiting a full second and getting nothing shows the task added after stop never ran.
    assertNull(activated.poll(1, TimeUnit.SECONDS));
  }
}

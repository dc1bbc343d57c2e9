/*
 * Runs attempt activations after a fixed delay. add wraps the id and callback in a Delayed entry
 * on a DelayQueue. A dedicated thread takes each entry once its deadline passes and hands it to a
 * fixed-size pool, which calls activate. serviceStart builds the pool before starting the thread,
 * since the thread submits to it. serviceStop clears the run flag, interrupts and briefly joins
 * the thread, then shuts the pool down, discarding tasks still queued in it.
 */
package org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.concurrent.HadoopThreadPoolExecutor;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.server.resourcemanager.RMContext;

/**
 * Queues attempt activations with a short delay and runs each one
 * on a thread pool once its delay has expired.
 */

public class RMAttemptActivatorImpl extends AttemptActivator<ApplicationAttemptId>{

  private static final Log LOG = LogFactory.getLog(
      RMAttemptActivatorImpl.class);

  private static final long THREAD_JOIN_TIMEOUT_MS = 1000;

  private RMContext rmContext;

  public RMAttemptActivatorImpl(RMContext context) {
    super("RMAttemptActivator");
    rmContext = context;
  }

  private static final int DELAY = 500;

  private AtomicBoolean shouldRun = new AtomicBoolean(false);

  private BlockingQueue<AttemptActivationDelay> delayBlockingQueue =
      new DelayQueue<>();

  class AttemptActivationDelay implements Delayed, Runnable {
    private ApplicationAttemptId attemptId;
    private long time;
    private Activator activator;

    public AttemptActivationDelay(ApplicationAttemptId attemptId, Activator activator) {
      // The deadline is fixed at construction, so an entry created at 1000 ms becomes available at
      // 1500 ms.
      time = System.currentTimeMillis() + DELAY;
      this.activator = activator;
      this.attemptId = attemptId;
    }

    @Override
    public void run() {
      activator.activate();
    }

    @Override
    public long getDelay(TimeUnit unit) {
      // Example: created at 1000, queried at 1200, so diff is 300 ms. Zero or below means expired,
      // and only then can take return the entry.
      long diff = time - System.currentTimeMillis();
      return unit.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
      // Earliest deadline sorts first, so the DelayQueue head is the entry that expires soonest.
      return Long.compare(time, ((AttemptActivationDelay) o).time);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      if (!(o instanceof AttemptActivationDelay)) {
        return false;
      }

      AttemptActivationDelay that = (AttemptActivationDelay) o;
      // Only the attempt id counts, so entries for the same attempt are equal whatever their
      // deadline or callback. The queue still accepts both, and both activations run.
      return Objects.equals(attemptId, that.attemptId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(attemptId);
    }
  }

  private AppAttemptActivator attemptActivator;

  private static final String ACTIVATOR_MAX_THREADS =
      "yarn.resourcemanager.attempt-activator.max-threads";

  private static final int DEFAULT_ACTIVATOR_MAX_THREADS = 10;

  private HadoopThreadPoolExecutor execServ;


  @Override
  protected void serviceInit(Configuration conf) throws Exception {
    super.serviceInit(conf);
  }

  @Override
  protected void serviceStart() throws Exception {
    // Set before the thread starts, so its first pass drains the queue instead of sleeping.
    shouldRun.set(true);
    Configuration conf = rmContext.getYarnConfiguration();

    ThreadFactoryBuilder tfBuilder = new ThreadFactoryBuilder()
        .setNameFormat("AMContainer retry Thread #%d");
    ThreadFactory tf = tfBuilder.build();

    //create a thread pool for fire attempt activation thread
    int nThreads;
    //get retry max thread pool size
    try {
      // Read from the RM's YARN configuration, not the one given to serviceInit. Zero, negative or
      // non-numeric values fall back to 10.
      nThreads = conf.getInt(ACTIVATOR_MAX_THREADS,
          DEFAULT_ACTIVATOR_MAX_THREADS);
      if (nThreads <= 0) {
        LOG.warn("Illegal  value for "
            + ACTIVATOR_MAX_THREADS + ", use default value "
            + DEFAULT_ACTIVATOR_MAX_THREADS + " instead.");
        nThreads = DEFAULT_ACTIVATOR_MAX_THREADS;
      }
    } catch (NumberFormatException e) {
      LOG.warn("Illegal  value for "
          + ACTIVATOR_MAX_THREADS + ", use default value "
          + DEFAULT_ACTIVATOR_MAX_THREADS + " instead.");
      nThreads = DEFAULT_ACTIVATOR_MAX_THREADS;
    }

    // Core and maximum sizes are equal and the work queue is unbounded, so at most nThreads
    // activations run at once and the rest wait. Core timeout lets idle threads exit after 60
    // seconds.
    execServ = new HadoopThreadPoolExecutor(nThreads, nThreads,
        60L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), tf);
    execServ.allowCoreThreadTimeOut(true);

    if (null != attemptActivator) {
      attemptActivator.start();
    } else {
      attemptActivator = createActivator();
      attemptActivator.start();
    }
    super.serviceStart();
  }

  public AppAttemptActivator createActivator() {
    AppAttemptActivator appAttemptAct = new AppAttemptActivator();
    appAttemptAct.setName("Application Attempt Activator");
    return appAttemptAct;
  }

  @Override
  protected void serviceStop() throws Exception {
    // Clearing the flag first means the thread, once woken by the interrupt from take or sleep,
    // cannot hand the pool any more work. The join waits at most one second.
    shouldRun.set(false);
    try {
      if (null != attemptActivator) {
        attemptActivator.interrupt();
        attemptActivator.join(THREAD_JOIN_TIMEOUT_MS);
        attemptActivator = null;
      }
      if (execServ != null) {
        execServ.shutdownNow();
      }
    } catch(Exception e) {
      throw new IOException(e);
    }
    super.serviceStop();
  }

  @Override
  public void add(ApplicationAttemptId id, Activator attempt) {
    // Each call queues a separate entry with its own 500 ms deadline. Entries simply wait while
    // the service is not running.
    delayBlockingQueue.add(new AttemptActivationDelay(id, attempt));
  }

  @Override
  public void remove(ApplicationAttemptId attempt) {

  }

  class AppAttemptActivator extends Thread {
    @Override
    public void run() {
      // The loop ends only when the interrupt flag is set. The InterruptedException handler
      // restores the flag that the throw cleared, so the next check exits.
      while (!Thread.currentThread().isInterrupted()) {
        try {
          // While stopped or not yet started, the thread polls once a second instead of taking
          // entries.
          if (!shouldRun.get()) {
            Thread.sleep(1000);
            continue;
          }
          AttemptActivationDelay delay = delayBlockingQueue.take();
          // Handing off keeps a slow activate call from holding back later expired entries. A
          // rejection after the pool shuts down is logged below, and that entry is lost.
          execServ.execute(delay);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        } catch(Exception e) {
          LOG.info("RMAttemptActivator thrown ", e);
        }
      }
      LOG.info("RMAttemptActivator [" + getName() + "] exited!");
    }
  }
}

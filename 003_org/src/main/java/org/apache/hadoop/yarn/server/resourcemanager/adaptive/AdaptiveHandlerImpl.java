/*
 * Keeps a map of load evaluators and registers the node-manager evaluator during init. On start it
 * launches a thread that, every updateInterval milliseconds, calls evaluate on each registered
 * evaluator that is not stopped. getResult reads from a snapshot of the map taken under the read
 * lock. Stopping clears the run flag, interrupts the thread and waits up to one second for it,
 * then unregisters and stops every evaluator. The map and locks are created in serviceInit, so
 * register, unregister and getEvaluators require init first.
 */
package org.apache.hadoop.yarn.server.resourcemanager.adaptive;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.resourcemanager.RMContext;

public class AdaptiveHandlerImpl extends AdaptiveHandler{

  private static final Log LOG =
      LogFactory.getLog(AdaptiveHandlerImpl.class);
  private Map<EvaluatorType, LoadEvaluator> evaluators;
  private ReentrantReadWriteLock.WriteLock writeLock;
  private ReentrantReadWriteLock.ReadLock readLock;
  private RMLoadEvaluator evaluator;
  private NMLoadEvaluator nmloadevaluator;
  private RMContext rmcontext;
  private static final String UPDATE_INTERVAL =
      YarnConfiguration.RM_PREFIX + "adaptivehandler.eval.update.interval";
  /**
   * Static, so a value read from configuration is shared by every instance and kept across
   * restarts; it starts at 100 ms.
   */
  private static int updateInterval = 100;
  private static final long THREAD_JOIN_TIMEOUT_MS = 1000;
  /**
   * Becomes true only after serviceStart finishes; while it is false the thread skips evaluation
   * but keeps sleeping.
   */
  private AtomicBoolean shouldRun = new AtomicBoolean(false);

  public AdaptiveHandlerImpl(RMContext context) {
    super("AdaptiveHandler Service");
    this.rmcontext = context;
    // The NM evaluator reads its configuration from rmcontext here, at construction time, before
    // serviceInit.
    initEvaluators();
  }

  private void initEvaluators() {
    nmloadevaluator = createNMLoadEvaluator();
  }

  protected NMLoadEvaluator createNMLoadEvaluator() {
    return new NMLoadEvaluator(rmcontext);
  }

  @Override
  protected void serviceInit(Configuration conf) throws Exception {
    // Created here rather than at declaration, so calling register before init would hit null
    // fields.
    evaluators = new ConcurrentHashMap<>();
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    writeLock = lock.writeLock();
    readLock = lock.readLock();
    register(EvaluatorType.NMRM, nmloadevaluator);
    super.serviceInit(conf);
  }

  @Override
  protected void serviceStart() throws Exception {
    if (null != evaluator) {
      evaluator.start();
    } else {
      // Creating the thread also reads the update interval from the RM configuration.
      evaluator = createActivator();
      evaluator.start();
    }
    super.serviceStart();
    shouldRun.set(true);
  }

  private RMLoadEvaluator createActivator() {
    Configuration conf = rmcontext.getYarnConfiguration();
    // The current static value is the default, so an absent key keeps whatever interval was last
    // set.
    updateInterval =
        conf.getInt(UPDATE_INTERVAL, updateInterval);
    RMLoadEvaluator evaluator = new RMLoadEvaluator();
    evaluator.setName("RMLoadEvaluator Thread");
    return evaluator;
  }

  @Override
  protected void serviceStop() throws Exception {
    shouldRun.set(false);
    try {
      if (null != evaluator) {
        evaluator.interrupt();
        // The wait is capped at THREAD_JOIN_TIMEOUT_MS, and the reference is dropped even if the
        // thread has not yet exited.
        evaluator.join(THREAD_JOIN_TIMEOUT_MS);
        evaluator = null;
      }
    } catch (Exception e) {
      throw new IOException(e);
    }
    unregisterAll();
    super.serviceStop();
  }

  private void unregisterAll() {
    // Removing entries while iterating is allowed here, because ConcurrentHashMap iterators are
    // weakly consistent and do not throw ConcurrentModificationException.
    evaluators.entrySet().forEach(e -> {
      try {
        unregister(e.getKey());
      } catch (YarnException e1) {
        LOG.error("Exception on unregister ", e1);
      }
    });
  }

  @Override
  public void register(EvaluatorType type, LoadEvaluator evaluator)
      throws YarnException {
    writeLock.lock();
    try {
      // The first registration for a type wins; a later duplicate is only logged.
      if (null == evaluators.get(type)) {
        evaluators.put(type, evaluator);
      } else {
        LOG.error("Duplicate evaluator found evaluatorType=" + type);
      }
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public void unregister(EvaluatorType type) throws YarnException {
    writeLock.lock();
    try {
      // The evaluator is stopped before its entry is removed; an unknown type is a no-op.
      LoadEvaluator evaluator = evaluators.get(type);
      if (evaluator != null) {
        evaluator.stop();
      }
      evaluators.remove(type);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public Map<EvaluatorType, LoadEvaluator> getEvaluators() {
    readLock.lock();
    try {
      // An immutable copy lets callers iterate without holding the lock and is unaffected by later
      // registrations.
      return ImmutableMap.copyOf(evaluators);
    } finally {
      readLock.unlock();
    }
  }

  class RMLoadEvaluator extends Thread {
    @Override
    public void run() {
      // The loop ends only through the interrupt flag. Because Thread.sleep clears that flag when
      // it throws, the catch below sets it again so the loop can exit.
      while (!Thread.currentThread().isInterrupted()) {
        try {
          if (shouldRun.get()) {
            Map<EvaluatorType, LoadEvaluator> evaluators = getEvaluators();
            evaluators.values().forEach(val -> {
              if (!val.isStopped()) {
                val.evaluate();
              }
            });
          }
          Thread.sleep(updateInterval);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        } catch (Exception e) {
          // Any other failure in an evaluator is logged, and the loop carries on to the next
          // cycle.
          LOG.info("RMLoadEvaluator thrown ", e);
        }
      }
      LOG.info("RMLoadEvaluator [" + getName() + "] exited!");
    }
  }

  @Override
  public long getResult(EvaluatorType evalType, long defaultVal) {
    // Each call copies the whole map under the read lock before the lookup.
    LoadEvaluator loadEvaluator = getEvaluators().get(evalType);
    if (null != loadEvaluator) {
      return loadEvaluator.getResult();
    }
    return defaultVal;
  }
}

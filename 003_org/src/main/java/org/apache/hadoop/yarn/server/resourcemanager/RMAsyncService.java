/*
 * Builds the resource manager's asynchronous helper services as children of one composite service.
 * During init it creates, in order, an adaptive handler, an attempt activator and a node-list
 * event processor, each built from the shared RMContext. Each one is added as a child before the
 * parent init runs. The adaptive handler is either a working implementation or a no-op, chosen by
 * a configuration flag. The getters return null until init has run.
 */
package org.apache.hadoop.yarn.server.resourcemanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.service.CompositeService;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.resourcemanager.adaptive.AdaptiveHandler;
import org.apache.hadoop.yarn.server.resourcemanager.adaptive.AdaptiveHandlerImpl;
import org.apache.hadoop.yarn.server.resourcemanager.adaptive.EvaluatorType;
import org.apache.hadoop.yarn.server.resourcemanager.adaptive.LoadEvaluator;
import org.apache.hadoop.yarn.server.resourcemanager.async.NodeListManagerEventProcessor;
import org.apache.hadoop.yarn.server.resourcemanager.async.NodeListManagerEventProcessorImpl;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt.AttemptActivator;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt.RMAttemptActivatorImpl;

public class RMAsyncService extends CompositeService{

  private static final Log LOG =
      LogFactory.getLog(RMAsyncService.class);

  private RMContext rmcontext;
  private AdaptiveHandler adaptiveHandler;
  /**
   * Boolean configuration key under the resource manager prefix; when it is absent, the default
   * below (false) applies.
   */
  private static final String THROTTLE_HEARTBEAT_ENABLED =
      YarnConfiguration.RM_PREFIX + "throttle-heartbeat.enabled";
  private Configuration conf;
  private static final boolean DEF_ENABLE_ADAPTIVEHANDLER = false;
  private AttemptActivator attemptActivator;
  private NodeListManagerEventProcessor nodeListManagerEventProcessor;

  public RMAsyncService(RMContext rmcontext) {
    super("RMAsyncService");
    this.rmcontext = rmcontext;
  }

  public AttemptActivator getAttemptActivator() {
    return this.attemptActivator;
  }

  @Override
  public void serviceInit(Configuration conf) throws Exception {
    // The configuration must be stored before createAdativeHandler runs, because that method reads
    // the throttle flag from this field rather than from a parameter.
    this.conf = conf;
    adaptiveHandler = createAdativeHandler();
    addService(adaptiveHandler);

    attemptActivator = createRMAttemptActivator();
    addService(attemptActivator);

    nodeListManagerEventProcessor = createNodeEventProcessor();
    addService(nodeListManagerEventProcessor);

    // CompositeService initializes the children added so far, so every addService call above must
    // come before this line.
    super.serviceInit(conf);
  }

  private RMAttemptActivatorImpl createRMAttemptActivator() {
    return new RMAttemptActivatorImpl(rmcontext);
  }
  
  private NodeListManagerEventProcessor createNodeEventProcessor() {
    return new NodeListManagerEventProcessorImpl(rmcontext);
  }
  
  public NodeListManagerEventProcessor getNodeListManagerEventProcessor() {
    return this.nodeListManagerEventProcessor;
  }

  /**
   * An absent or false flag yields the no-op handler, so throttling is off unless it is explicitly
   * enabled.
   */
  protected AdaptiveHandler createAdativeHandler() {
    if (conf.getBoolean(THROTTLE_HEARTBEAT_ENABLED,
        DEF_ENABLE_ADAPTIVEHANDLER)) {
      LOG.info("Adaptive Handler found as enabled.");
      return new AdaptiveHandlerImpl(rmcontext);
    } else {
      LOG.info("Adaptive Handler found as disabled.");
      return new DisableAdaptiveHandler("DisableAdaptiveHandler");
    }
  }

  protected AdaptiveHandler getAdaptiveHandler() {
    return adaptiveHandler;
  }

  /**
   * No-op handler used when throttling is disabled: registrations are ignored, each call returns a
   * new empty map, and getResult hands back the caller's default, so callers behave as if no
   * evaluator existed.
   */
  public static class DisableAdaptiveHandler extends AdaptiveHandler {
    public DisableAdaptiveHandler(String name) {
      super(name);
    }

    @Override
    public void register(EvaluatorType type, LoadEvaluator evaluator)
        throws YarnException {
    }

    @Override
    public void unregister(EvaluatorType type) throws YarnException {
    }

    @Override
    public Map<EvaluatorType, LoadEvaluator> getEvaluators() {
      return new ConcurrentHashMap<>();
    }

    @Override
    public long getResult(EvaluatorType evalType, long defaultVal) {
      return defaultVal;
    }
  }
}

/*
 * Service contract for a registry of load evaluators keyed by EvaluatorType. getResult yields the
 * evaluator's current value, or the caller's default when none is registered.
 */
package org.apache.hadoop.yarn.server.resourcemanager.adaptive;

import java.util.Map;

import org.apache.hadoop.service.AbstractService;
import org.apache.hadoop.yarn.exceptions.YarnException;

public abstract class AdaptiveHandler extends AbstractService {

  public AdaptiveHandler(String name) {
    super(name);
  }
  
  public abstract void register(EvaluatorType type, LoadEvaluator evaluator)
      throws YarnException;
  
  public abstract void unregister(EvaluatorType type) throws YarnException;
  
  public abstract Map<EvaluatorType, LoadEvaluator> getEvaluators();
  
  public abstract long getResult(EvaluatorType evalType, long defaultVal);
}

/*
 * Abstract service base for activators that hold attempts of type T, each with its Activator
 * callback, and can drop them again.
 */
package org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt;

import org.apache.hadoop.service.AbstractService;

public abstract class AttemptActivator<T> extends AbstractService {
  public AttemptActivator(String name) {
    super(name);
  }

  abstract void add(T attempt, Activator activatable);
  abstract void remove(T attempt);
}

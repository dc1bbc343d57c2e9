/*
 * Single-method callback that RMAttemptActivatorImpl's thread pool calls to activate an attempt.
 */
package org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt;

interface Activator {
  void activate();
}

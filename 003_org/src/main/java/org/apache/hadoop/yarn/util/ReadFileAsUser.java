/*
 * Declares a single operation, execute, that takes no arguments and returns a String.
 */
package org.apache.hadoop.yarn.util;

public interface ReadFileAsUser {
  String execute();
}

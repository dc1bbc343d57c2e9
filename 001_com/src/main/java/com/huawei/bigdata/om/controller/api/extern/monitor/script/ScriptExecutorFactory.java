/*
 * Keeps one shared ScriptExecutionHandler in a static field, starting as
 * LinuxScriptExecutionHandler; setHandler replaces it for every later getHandler call in the JVM.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor.script;

public class ScriptExecutorFactory
{

  private static ScriptExecutionHandler handler = new LinuxScriptExecutionHandler();

  public static ScriptExecutionHandler getHandler()
  {
    return handler;
  }

  public static void setHandler(ScriptExecutionHandler handler)
  {
    ScriptExecutorFactory.handler = handler;
  }

}

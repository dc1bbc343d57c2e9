/*
 * Contract for running a command with a timeout, extra environment variables and a logging flag,
 * returning the exit code and captured text as a ScriptExecutionResult.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor.script;

import java.util.Map;

public interface ScriptExecutionHandler {
	ScriptExecutionResult execute(String[] command, int executionTimeout,
			Map<String, String> envMap, boolean shouldLog);
	public ScriptExecutionResult executeLocalShell(String[] cmd, int executionTimeout,
			Map<String, String> envMap, boolean shouldLog);
}

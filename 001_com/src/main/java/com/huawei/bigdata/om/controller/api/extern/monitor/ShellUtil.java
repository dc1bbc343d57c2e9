/*
 * Runs shell commands through the handler from ScriptExecutorFactory and hands back either their
 * output or the full ScriptExecutionResult. The getResult overloads and getLocalResult reduce
 * every problem (empty command, nonzero exit code, any Throwable) to the empty string, so callers
 * test for "" to detect failure. getScriptResult and the executeShellScript methods return the
 * result object itself, leaving the exit code for the caller to check. getLocalResult does not run
 * the command directly but passes it as an argument to a launcher script under the big-data home.
 * All calls except the two-argument executeShellScript use the fixed default timeout value.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor;

import com.huawei.bigdata.om.controller.api.common.utils.EnvUtil;
import com.huawei.bigdata.om.controller.api.extern.monitor.script.ScriptExecutionResult;
import com.huawei.bigdata.om.controller.api.extern.monitor.script.ScriptExecutorFactory;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行本地linux shell返回信息
 * <br>
 */
public class ShellUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(ShellUtil.class);

    /**
     * 脚本执行默认超时时间
     */
    private static int SCRIPT_EXECUTION_DEFAULT_VALUE = 900000;

    /**
     * command为待执行的linux命令,并读取在标准输出流的返回结果
     * <br>
     * @param command:待执行的linux命令
     * @return:linux命令,并读取在标准输出流的返回结果
     */
    public static String getResult(String command)
    {
        // A null or empty command returns "" without calling the executor, the same value a failed
        // run gives, so callers cannot tell an empty output from an error.
        if (StringUtils.isEmpty(command))
        {
            LOG.error("Execute scription error, for command is empty.");
            return "";
        }

        try
        {
            // The whole command travels as one array element, with no environment map and the
            // default timeout.
            ScriptExecutionResult execute = ScriptExecutorFactory.getHandler().execute(new String[] { command },
                    SCRIPT_EXECUTION_DEFAULT_VALUE, null, false);

            // Only exit code 0 yields the output; any other code, like a Throwable caught below,
            // collapses to the empty string.
            if (0 != execute.getExitCode())
            {
                LOG.warn("Execution of the command failed. ");
                //返回为""供所有调用执行命令行的程序判断执行结果
                return "";
            }

            return execute.getOutput();
        } catch (Throwable e)
        {
            // Any Throwable, Errors included, is logged without its stack trace and falls through
            // to return "".
            LOG.warn("Faild to get metric.");
        }

        return "";
    }

    /**
     * command为待执行的linux命令,并读取在标准输出流的返回结果
     * <br>
     * @param command:待执行的linux命令
     * @param envMap: 环境变量
     * @return:linux命令,并读取在标准输出流的返回结果
     */
    public static String getResult(String command, Map<String, String> envMap)
    {
        if (StringUtils.isEmpty(command))
        {
            LOG.error("Execute scription error, for command is empty.");
            return "";
        }

        try
        {
            // Same flow as the one-argument getResult, except that envMap is handed to the
            // executor where that overload passes null.
            ScriptExecutionResult execute = ScriptExecutorFactory.getHandler().execute(new String[] { command },
                    SCRIPT_EXECUTION_DEFAULT_VALUE, envMap, false);

            if (0 != execute.getExitCode())
            {
                LOG.warn("Execution of the command failed. ");
                //返回为""供所有调用执行命令行的程序判断执行结果
                return "";
            }

            return execute.getOutput();
        } catch (Throwable e)
        {
            LOG.warn("Faild to get metric.");
        }

        return "";
    }
    
    /**
     * command为待执行的linux命令,并读取在标准输出流的返回结果
     * <br>
     * @param command 待执行的linux命令
     * @param timeout 执行超时时间
     * @return:linux命令,并读取在标准输出流的返回结果
     */
    public static ScriptExecutionResult getScriptResult(String command, int timeout)
    {

        //默认为错误结果, 错误码为系统执行错误
        ScriptExecutionResult result = new ScriptExecutionResult(-1, "", "");

        // For an empty command the preset result with exit code -1 and empty text comes back, so
        // callers must check the exit code rather than the output.
        if (StringUtils.isEmpty(command))
        {
            LOG.error("Execute scription error, for null == command or \"\" == command");
            return result;
        }

        try
        {
            // Unlike getResult, a nonzero exit code is only logged, and the executor's result,
            // output included, is returned unchanged.
            result = ScriptExecutorFactory.getHandler().execute(new String[] { command }, timeout, null, false);

            if (0 != result.getExitCode())
            {
                LOG.warn("Execution of the command failed, detail: {}", result.getOutput());
            }

        } catch (Throwable e)
        {
            // If execute throws, result still holds the -1 default because the assignment never
            // completed.
            LOG.warn("Faild to execute script.", e);
        }
        return result;
    }

    /**
     * 执行在标准输出流的返回结果
     * <br>
     * @param command:待执行的linux命令
     * @return:linux命令,并读取在标准输出流的返回结果
     */
    public static String getLocalResult(String command)
    {
        if (StringUtils.isEmpty(command))
        {
            LOG.error("Execute scription error: command is empty.");
            return "";
        }

        //将要执行的命令作为参数传给启动脚本
        String bigdataHome = EnvUtil.getBigdataHome();
        // Without a big-data home there is no launcher path, so "" is returned before anything
        // runs.
        if (StringUtils.isEmpty(bigdataHome))
        {
            LOG.error("big data home is null.");
            return "";
        }
        // The launcher path becomes the first array element and the command the second, so the
        // command is an argument to the script; a home of H gives
        // H/om-0.0.1/sbin/scriptLauncher.sh.
        String scriptLauncherPath = bigdataHome + "/om-0.0.1/sbin/scriptLauncher.sh";

        try
        {
            ScriptExecutionResult execute = ScriptExecutorFactory.getHandler().executeLocalShell(
                    new String[] { scriptLauncherPath, command }, SCRIPT_EXECUTION_DEFAULT_VALUE, null, false);

            if (0 != execute.getExitCode())
            {
                LOG.warn("Execution of the command failed, exitCode={}.", execute.getExitCode());
                //返回为""供所有调用执行命令行的程序判断执行结果
                return "";
            }

            return execute.getOutput();
        } catch (Throwable e)
        {
            LOG.warn("Faild to get metric.");
        }

        return "";
    }

    
    /**
     * 执行shell脚本返回执行错误码
     * <br>
     * @param cmd
     * @return
     */
    public static ScriptExecutionResult executeShellScript(String[] cmd)
    {
        // There is no timeout check and no catch here, so anything the handler throws reaches the
        // caller, unlike the two-argument overload.
        return ScriptExecutorFactory.getHandler().executeLocalShell(cmd, SCRIPT_EXECUTION_DEFAULT_VALUE, null, false);
    }
    
    /**
     * 执行shell脚本返回执行错误码
     * <br>
     * @param cmd
     * @param timeout
     * @return
     */
    public static ScriptExecutionResult executeShellScript(String[] cmd, int timeout)
    {
        // A zero or negative timeout is rejected before anything runs, with exit code 1 and the
        // same message in both text fields.
        if (timeout <= 0)
        {
            LOG.error("timeout is invalid: {}", timeout);
            return new ScriptExecutionResult(1, "Invalid timout.", "Invalid timout.");
        }
        try
        {
            // The final flag is true here, while every other executor call in this class passes
            // false.
            return ScriptExecutorFactory.getHandler().executeLocalShell(cmd, timeout, null, true);
        } catch (Throwable t)
        {
            LOG.error("Failed to execute shell.", t);
            // Any Throwable becomes exit code 1 with its message as the third constructor
            // argument, so this overload does not throw.
            return new ScriptExecutionResult(1, "Failed to execute shell.", t.getMessage());
        }
    }
}

/*
 * Runs external commands as child processes and returns their exit code, standard output and
 * standard error as a ScriptExecutionResult. execute puts a launcher script from the node agent
 * directory in front of the command, while executeLocalShell runs the command as given; both then
 * call runCommand. runCommand starts two polling reader threads that decode each stream as UTF-8
 * into shared StringBuffers. When a timeout is given it also schedules a TimeoutTimerTask that
 * interrupts the readers and destroys the process. It then waits for the exit, joins the readers
 * with bounded waits, drains leftover bytes, and drops any text from the end marker onward.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor.script;

import com.huawei.bigdata.om.controller.api.common.utils.EnvUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class LinuxScriptExecutionHandler implements ScriptExecutionHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(LinuxScriptExecutionHandler.class);
    /**
     * Milliseconds a reader thread sleeps when its stream has no bytes ready and the process is
     * still alive.
     */
    private static final int SLEEPTIME = 100;
    /**
     * Marker that ends reading: once a reader's accumulated text contains it the reader stops, and
     * parsesExecString cuts the returned text at its first occurrence.
     */
    private static final String STREAMENDFLAG = "--EOF--";
    /**
     * Upper bound in milliseconds on how long runCommand waits for the output reader after the
     * process has exited.
     */
    private static final int OUTPUT_THREAD_TIMEOUT = 10 * 1000;
    /**
     * Same bound for the error reader; the two waits run one after the other, so up to 15 seconds
     * can be spent in them after the process exits.
     */
    private static final int ERROR_THREAD_TIMEOUT = 5 * 1000;
    
    @Override
    public ScriptExecutionResult execute(String[] command, int executionTimeout, Map<String, String> envMap,
            boolean shouldLog)
    {
        // An empty or null install root falls back to a fixed default path, so a launcher path can
        // still be built.
        String bigdataHome = EnvUtil.getBigdataHome();
        
        if (StringUtils.isEmpty(bigdataHome))
        {
            LOG.warn("get big data home path failed, and use defalt path.");
            bigdataHome = "/opt/huawei/Bigdata";
        }
        
        String nodeAgentHome = bigdataHome + File.separator + "nodeagent";
        
        try
        {
            // ArrayUtils.add returns a new array with the launcher at index 0, so the caller's
            // arguments become the launcher's arguments: {"a.sh", "x"} becomes {nodeAgentHome +
            // "/bin/scriptLauncher.sh", "a.sh", "x"}.
            command = (String[]) ArrayUtils.add(command, 0, nodeAgentHome + "/bin/scriptLauncher.sh");
            logMessage(command, executionTimeout, envMap, shouldLog);
            
            return runCommand(command, executionTimeout, envMap);
        
        }
        catch (IOException e)
        {
            // A failed process start or an interrupted wait is turned into a result with exit code
            // -1, empty output and the exception message as error text, so callers get a result
            // instead of an exception.
            LOG.error("Error while executing the script.", e);
            return new ScriptExecutionResult(-1, "", e.getMessage());
        }
    }
    
    private void logMessage(String[] command, int executionTimeout, Map<String, String> envMap, boolean shouldLog)
    {
        // Only the timeout goes into the message, and it is logged at info level only when
        // shouldLog is true; the command and environment are not written out.
        String message = "Executing the command with arguments and env, timeout: " + executionTimeout;
        
        if (shouldLog)
        {
            LOG.info(message);
        }
    }
    
    /**
     * The timeout is in milliseconds, and zero or negative disables it. Both streams are read on
     * their own threads while the process runs, because the Process API warns that a child can
     * block if its output is not read promptly.
     */
    private ScriptExecutionResult runCommand(String[] command, int timeOutInterval, Map<String, String> envMap)
            throws IOException
    {
        ProcessBuilder builder = new ProcessBuilder(command);
        
        if (null != envMap)
        {
            // environment() starts as a copy of this JVM's environment, so envMap entries add to
            // or override inherited variables; a null map leaves the inherited set unchanged.
            builder.environment().putAll(envMap);
        }
        
        // start throws IOException when the program cannot be launched, for example a missing
        // launcher script; that propagates to the caller's catch.
        final Process process = builder.start();
        
        // StringBuffer's append and toString are synchronized; each buffer is written by a reader
        // thread and later read and drained by the calling thread.
        final StringBuffer output = new StringBuffer();
        
        final StringBuffer errMsg = new StringBuffer();
        
        // Error-stream reader: it polls available() instead of blocking in read, so an interrupt
        // from the timeout task is noticed at the loop check or during sleep. It ends on the
        // marker, on interrupt, on an I/O error, or when nothing is ready and the process has
        // exited.
        Thread errThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    InputStream errorStream = process.getErrorStream();
                    byte[] pending = ArrayUtils.EMPTY_BYTE_ARRAY;
                    
                    while (!isInterrupted())
                    {
                        int available = errorStream.available();
                        
                        if (available > 0)
                        {
                            byte[] inContent = new byte[available];
                            
                            int n;
                            int readCount = 0;
                            
                            while (readCount < available)
                            {
                                // Reads exactly the number of bytes reported available, looping
                                // because read may return fewer; a negative count means end of
                                // stream and stops early.
                                n = errorStream.read(inContent, readCount, available - readCount);
                                if (n < 0)
                                {
                                    break;
                                }
                                readCount += n;
                            }
                            
                            // Bytes held back from the previous chunk go in front of the new ones.
                            // completeUtf8Length then splits off an unfinished trailing character
                            // to keep for the next round, so a character split across two chunks
                            // is still decoded whole.
                            byte[] bytes = ArrayUtils.addAll(pending, inContent);
                            int complete = completeUtf8Length(bytes);
                            pending = ArrayUtils.subarray(bytes, complete, bytes.length);
                            String line = new String(bytes, 0, complete, "UTF-8");
                            errMsg.append(line);
                            
                            // The check runs on all text gathered so far, so a marker split across
                            // two chunks is still found.
                            if (errMsg.toString().contains(STREAMENDFLAG))
                            {
                                LOG.debug("Exiting as received " + STREAMENDFLAG + " in errStream.");
                                return;
                            }
                        }
                        else if (!process.isAlive())
                        {
                            // Nothing left and the process has exited: the stream has ended.
                            return;
                        }
                        else
                        {
                            try
                            {
                                Thread.sleep(SLEEPTIME);
                            }
                            catch (InterruptedException e)
                            {
                                LOG.warn("Error reading the error stream", e);
                                return;
                            }
                        }
                    }
                }
                catch (IOException ioe)
                {
                    LOG.error("Error reading the error stream", ioe);
                }
            }
        };
        
        // Output-stream reader: same loop and exit rules as the error reader, appending to output
        // instead of errMsg.
        Thread outputThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    InputStream inputStream = process.getInputStream();
                    byte[] pending = ArrayUtils.EMPTY_BYTE_ARRAY;
                    
                    while (!isInterrupted())
                    {
                        int available = inputStream.available();
                        
                        if (available > 0)
                        {
                            byte[] inContent = new byte[available];
                            
                            int n;
                            int readCount = 0;
                            
                            while (readCount < available)
                            {
                                n = inputStream.read(inContent, readCount, available - readCount);
                                if (n < 0)
                                {
                                    break;
                                }
                                readCount += n;
                            }
                            
                            byte[] bytes = ArrayUtils.addAll(pending, inContent);
                            int complete = completeUtf8Length(bytes);
                            pending = ArrayUtils.subarray(bytes, complete, bytes.length);
                            String line = new String(bytes, 0, complete, "UTF-8");
                            output.append(line);
                            if (output.toString().contains(STREAMENDFLAG))
                            {
                                LOG.debug("Exiting as received " + STREAMENDFLAG + " in outStream.");
                                return;
                            }
                        }
                        else if (!process.isAlive())
                        {
                            // Bytes still left in the stream after a reader returns are read by
                            // parseExecResult in runCommand's finally block.
                            return;
                        }
                        else
                        {
                            try
                            {
                                Thread.sleep(SLEEPTIME);
                            }
                            catch (InterruptedException e)
                            {
                                LOG.warn("Error reading the output stream", e);
                                return;
                            }
                        }
                    }
                }
                catch (IOException ioe)
                {
                    LOG.error("Error reading the output stream", ioe);
                }
            }
        };
        
        errThread.setName("errThread");
        outputThread.setName("outputThread");
        // Both readers start before the timer is scheduled and before waitFor, so output is
        // consumed while the process runs.
        errThread.start();
        outputThread.start();
        
        Timer timeOutTimer = null;
        TimerTask timeoutTimerTask = null;
        int exitCode;
        
        // A timer is created only for a positive timeout; Timer.schedule takes the delay in
        // milliseconds, so 30000 fires the task 30 seconds after scheduling.
        if (timeOutInterval > 0)
        {
            timeOutTimer = new Timer("Shell command timeout");
            timeoutTimerTask = new TimeoutTimerTask(process, command, timeOutInterval, errThread, outputThread);
            timeOutTimer.schedule(timeoutTimerTask, timeOutInterval);
        }
        
        try
        {
            // Returns when the process exits, including when the timeout task has destroyed it; in
            // that case the exit code is whatever the destroyed process reports.
            exitCode = process.waitFor();
            
            try
            {
                // Readers stop on the marker, an interrupt, an I/O error or once the process has
                // exited and nothing is left to read.
                errThread.join(ERROR_THREAD_TIMEOUT);
            }
            catch (InterruptedException ie)
            {
                LOG.warn("Interrupted while reading the error stream", ie);
            }
            
            try
            {
                outputThread.join(OUTPUT_THREAD_TIMEOUT);
            }
            catch (InterruptedException ie)
            {
                LOG.warn("Interrupted while reading the output stream", ie);
            }
        }
        catch (InterruptedException ie)
        {
            // An interrupt of the calling thread during waitFor becomes an IOException, which
            // execute and executeLocalShell turn into an exit code -1 result; the finally block
            // runs first.
            throw new IOException(ie.toString());
        }
        finally
        {
            
            if (process != null)
            {
                // Drains bytes still buffered in each stream into the same buffers, so text
                // written after a reader stopped is still collected; parsesExecString later
                // discards anything past the marker.
                parseExecResult(process.getInputStream(), output);
                parseExecResult(process.getErrorStream(), errMsg);
                
                try
                {
                    process.getErrorStream().close();
                }
                catch (IOException e1)
                {
                    LOG.error("Close the ErrorStream error", e1);
                }
                
                try
                {
                    process.getInputStream().close();
                }
                catch (IOException e1)
                {
                    LOG.error("Close the InputStream error", e1);
                }
                
                // Streams are closed and the process destroyed on every path, whether it ended
                // normally or by timeout.
                process.destroy();
            }
            
            if (null != timeOutTimer)
            {
                // Cancelling discards the timeout task if it has not yet run and lets the timer's
                // background thread end.
                timeOutTimer.cancel();
            }
        }
        
        // exitCode is always assigned when this line is reached, because an interrupted waitFor
        // leaves through the thrown IOException.
        return new ScriptExecutionResult(exitCode, parsesExecString(output), parsesExecString(errMsg));
    }
    
    protected void parseExecResult(InputStream inputStream, StringBuffer strBuffer)
    {
        try
        {
            // Reads only what the stream reports as immediately available and decodes it as UTF-8
            // in one piece; an empty stream adds nothing and an IOException is only logged.
            int available = inputStream.available();
            if (available > 0)
            {
                byte[] inContent = new byte[available];
                
                int n;
                int readCount = 0;
                
                while (readCount < available)
                {
                    n = inputStream.read(inContent, readCount, available - readCount);
                    if (n < 0)
                    {
                        break;
                    }
                    readCount += n;
                }
                
                String lineEnd = new String(inContent, "UTF-8");
                strBuffer.append(lineEnd);
            }
        }
        catch (IOException e)
        {
            LOG.warn("IOException parseExecResult.", e);
        }
        
    }
    
    /**
     * Returns how many leading bytes end on a whole UTF-8 character, so an incomplete trailing
     * sequence can be kept for the next chunk.
     */
    private static int completeUtf8Length(byte[] bytes)
    {
        // Steps back over at most three trailing continuation bytes (bit pattern 10xxxxxx) to
        // reach the lead byte of the last character.
        int start = bytes.length - 1;
        while (start >= 0 && bytes.length - start < 4 && (bytes[start] & 0xC0) == 0x80)
        {
            start--;
        }
        // An empty array, or one made only of continuation bytes, has no lead byte, so its whole
        // length is treated as complete.
        if (start < 0)
        {
            return bytes.length;
        }
        int lead = bytes[start] & 0xFF;
        // The lead byte gives the sequence length: 0xF0 and up needs 4 bytes, 0xE0 needs 3, 0xC0
        // needs 2, anything lower 1. For {0x41, 0xE4, 0xB8}, start moves from 2 to 1, and 0xE4
        // needs 3. Since 1 + 3 = 4 > 3, the method returns 1 and two bytes stay pending. With the
        // next byte 0xAD, {0xE4, 0xB8, 0xAD} gives start 0 and 0 + 3 = 3, so all 3 bytes decode.
        int needed = lead >= 0xF0 ? 4 : (lead >= 0xE0 ? 3 : (lead >= 0xC0 ? 2 : 1));
        return start + needed > bytes.length ? start : bytes.length;
    }
    
    /**
     * Cuts the text at the first marker: "ok--EOF--tail" becomes "ok", text starting with the
     * marker becomes empty, and text without it is returned unchanged.
     */
    private String parsesExecString(StringBuffer strBuffer)
    {
        String str = strBuffer.toString();
        if ("".equals(str))
        {
            return str;
        }
        else
        {
            int index = str.indexOf(STREAMENDFLAG);
            if (index > 0)
            {
                str = str.substring(0, index);
            }
            else if (index == 0)
            {
                str = "";
            }
            
        }
        
        return str;
    }
    
    /**
     * Runs on the Timer thread once the timeout has elapsed and acts only if the process is still
     * running.
     */
    private static class TimeoutTimerTask extends TimerTask
    {
        
        private Process process;
        private int timeOutInterval;
        private Thread errThread;
        private Thread outputThread;
        
        @Override
        public void run()
        {
            
            try
            {
                // exitValue throws IllegalThreadStateException while the process is alive, so the
                // catch is reached only for a running process; a finished process makes the task
                // do nothing.
                process.exitValue();
            }
            catch (Exception e)
            {
                // Process has not terminated yet, so stop the readers and destroy it.
                
                if (null != errThread)
                {
                    try
                    {
                        // The interrupt ends a reader at its next loop check or wakes it from
                        // sleep, after which it returns.
                        errThread.interrupt();
                        
                    }
                    catch (Exception e1)
                    {
                        LOG.error("Interrupt the errThread error", e1);
                    }
                }
                
                if (null != outputThread)
                {
                    try
                    {
                        outputThread.interrupt();
                    }
                    catch (Exception e1)
                    {
                        LOG.error("Interrupt the outputThread error", e1);
                    }
                }
                
                if (process != null)
                {
                    process.destroy();
                    
                    try
                    {
                        // Waits until the destroyed process has actually ended; runCommand's own
                        // waitFor also returns at that exit.
                        process.waitFor();
                    }
                    catch (InterruptedException e2)
                    {
                        LOG.error("Interrupt waitFor error", e2);
                    }
                }
                
                LOG.warn("Timing out the script execution for command and timeout value: " + timeOutInterval);
            }
            
        }
        
        public TimeoutTimerTask(Process process, String[] command, int timeOutInterval, Thread errThread,
                Thread outputThread)
        {
            
            this.process = process;
            this.timeOutInterval = timeOutInterval;
            this.errThread = errThread;
            this.outputThread = outputThread;
        }
    }
    
    @Override
    public ScriptExecutionResult executeLocalShell(String[] cmd, int executionTimeout, Map<String, String> envMap,
            boolean shouldLog)
    {
        // Runs cmd without the launcher prefix; a null or empty array returns exit code -1 with
        // "script is null." and starts nothing.
        if (null != cmd && 0 != cmd.length)
        {
            try
            {
                logMessage(cmd, executionTimeout, envMap, shouldLog);
                
                return runCommand(cmd, executionTimeout, envMap);
            }
            catch (IOException e)
            {
                LOG.error("Error while executing the script.", e);
                return new ScriptExecutionResult(-1, "", e.getMessage());
            }
        }
        else
        {
            LOG.error("Execute scription error, for command is null or command is \"\".");
            return new ScriptExecutionResult(-1, "", "script is null.");
        }
        
    }
    
}

/*
 * Runs a command as a child process, as KafkaAdaptiveDisk does to send its alarm through the node
 * agent's script.
 */
package org.apache.kafka.common.group

import java.io.IOException
import java.util.concurrent.TimeUnit

import scala.io.Source

object ShellUtils {

  /**
   * Runs cmd with env added to this process's environment (null adds nothing) and returns its
   * output, standard error included. A timeout above 0 ms ends a command that runs longer; 0 waits
   * for it without limit. A non-zero exit or a timeout throws IOException.
   */
  @throws(classOf[IOException])
  def execCommand(env: java.util.Map[String, String], cmd: Array[String], timeout: Long): String = {
    val builder = new ProcessBuilder(cmd: _*).redirectErrorStream(true)
    if (env != null)
      builder.environment().putAll(env)
    val process = builder.start()
    val output = new StringBuilder
    val reader = new Thread(new Runnable {
      def run(): Unit = output.append(Source.fromInputStream(process.getInputStream).mkString)
    })
    reader.start()
    if (timeout > 0 && !process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
      process.destroyForcibly()
      throw new IOException("Command timed out after " + timeout + " ms: " + cmd.mkString(" "))
    }
    val exitCode = process.waitFor()
    reader.join()
    if (exitCode != 0)
      throw new IOException("Command exited with " + exitCode + ": " + cmd.mkString(" ") + "\n" + output)
    output.toString
  }
}

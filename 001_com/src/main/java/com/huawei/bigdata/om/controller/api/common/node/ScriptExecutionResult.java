/*
 * Outcome of running a script on a node, holding its exit code, standard output and error text,
 * and sent between processes as a Writable. The encoding is an int followed by two strings, and
 * readFields must mirror the order used by write exactly.
 */
package com.huawei.bigdata.om.controller.api.common.node;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class ScriptExecutionResult implements Writable {

	/**
	 * Named exit-code values; exitCode itself is any int, so other codes can also appear.
	 */
	public static final int FAILED = -1;

	public static final int SUCESS = 0;

	private int exitCode;

	private String output;

	private String errMsg;

	public ScriptExecutionResult() {
		// serialization.
	}

	public ScriptExecutionResult(int exitCode, String output, String errMsg) {
		this.exitCode = exitCode;
		this.output = output;
		this.errMsg = errMsg;
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getOutput() {
		return output;
	}

	public String getErrMsg() {
		return errMsg;
	}

	@Override
	public String toString() {
		return "ScriptExecutionResult [exitCode=" + exitCode + ", output=" + output + ", errMsg=" + errMsg + "]";
	}

	@Override
	public void readFields(DataInput dataInput) throws IOException {

		// Order mirrors write: exit code first, then output, then error message.
		exitCode = dataInput.readInt();
		output = WritableUtils.readString(dataInput);
		errMsg = WritableUtils.readString(dataInput);

	}

	@Override
	public void write(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(exitCode);
		WritableUtils.writeString(dataOutput, output);
		WritableUtils.writeString(dataOutput, errMsg);
	}
}

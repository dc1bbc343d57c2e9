/*
 * Holds one script run's exit code, standard output and error text, and serializes them as a
 * Hadoop Writable. write emits the int exit code followed by both strings through WritableUtils.
 * readFields reads them back in that same order into an instance made by the no-argument
 * constructor.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor.script;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class ScriptExecutionResult implements Writable{
	private int exitCode;
	private String output;
	private String errMsg;

	/**
	 * Leaves fields at 0 and null so a Writable framework can create the object reflectively and
	 * fill it through readFields.
	 */
	public ScriptExecutionResult() {
		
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
		return "ScriptExecutionResult [exitCode=" + exitCode + ", output="
				+ output + ", errMsg=" + errMsg + "]";
	}

	@Override
	public void readFields(DataInput datainput) throws IOException {
		// Order must match write exactly (int, then output, then errMsg); changing either method
		// alone breaks round trips.
		this.exitCode = datainput.readInt();
		this.output = WritableUtils.readString(datainput);
		this.errMsg = WritableUtils.readString(datainput);
	}

	@Override
	public void write(DataOutput dataoutput) throws IOException {
		dataoutput.writeInt(exitCode);
		WritableUtils.writeString(dataoutput,output);
		WritableUtils.writeString(dataoutput,errMsg);
	}

}

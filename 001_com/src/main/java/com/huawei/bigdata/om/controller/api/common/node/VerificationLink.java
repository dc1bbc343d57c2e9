/*
 * Carries a single verification string as a Hadoop Writable and forms the second part of a
 * registration request. It is written and read as one WritableUtils string, so a reader creates it
 * empty and then calls readFields.
 */
package com.huawei.bigdata.om.controller.api.common.node;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class VerificationLink implements Writable {

	private String verificationString;

	public VerificationLink() {
		// for serialization.
	}

	public VerificationLink(String verificationString) {
		this.verificationString = verificationString;
	}

	public String getVerificationString() {
		return verificationString;
	}

	@Override
	public void readFields(DataInput dataInput) throws IOException {
		verificationString = WritableUtils.readString(dataInput);
	}

	@Override
	public void write(DataOutput dataOutput) throws IOException {
		WritableUtils.writeString(dataOutput, verificationString);

	}

	@Override
	public String toString() {
		// The printed label differs from the class name, so log searches must match
		// "VerificationString".
		return "VerificationString [verificationString=" + verificationString + "]";
	}

}

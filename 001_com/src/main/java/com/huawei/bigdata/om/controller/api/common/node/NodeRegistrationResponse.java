/*
 * Reply to a node registration, carrying a success flag, a password string and a response id as a
 * Writable. On the wire it is a long, a boolean and a modified-UTF-8 string, written and read in
 * that order.
 */
package com.huawei.bigdata.om.controller.api.common.node;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class NodeRegistrationResponse implements Writable{
	
	/**
	 * Stays -1 until setResponseId assigns one; it is written even when unset.
	 */
	private long responseId = -1;
	private boolean registrationSuccess;
	private String encryptPasswordString;
	
	public NodeRegistrationResponse(){
		//For serialization purpose.
	}
	
	public NodeRegistrationResponse(boolean registrationSuccess){
		this.registrationSuccess = registrationSuccess;
		this.encryptPasswordString = "";
	}
	
	public NodeRegistrationResponse(boolean registrationSuccess,String encryptPasswordString) {
		this.registrationSuccess = registrationSuccess;
		this.encryptPasswordString = encryptPasswordString;
	}

	public boolean isRegistrationSuccess() {
		return registrationSuccess;
	}

	public String getEncryptPasswordString() {
		return encryptPasswordString;
	}

	@Override
	public void write(DataOutput dataOutput) throws IOException {
		dataOutput.writeLong(responseId);
		dataOutput.writeBoolean(registrationSuccess);		
		// writeUTF puts a two-byte length before the string, so its encoded form is limited to
		// 65535 bytes.
		dataOutput.writeUTF(this.encryptPasswordString);
		
	}

	@Override
	public void readFields(DataInput dataInput) throws IOException {
		// Fields must be read in exactly the order write emits them: id, flag, then string.
		responseId = dataInput.readLong();
		registrationSuccess = dataInput.readBoolean();
		encryptPasswordString = dataInput.readUTF();
	}

	public long getResponseId() {
		return responseId;
	}
	
	public void setResponseId(long responseId){
		this.responseId=responseId;
	}
}

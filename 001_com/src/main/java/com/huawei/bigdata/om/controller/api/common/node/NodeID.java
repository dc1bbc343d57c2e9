/*
 * Wraps a node identifier string as a Hadoop Writable so it can be sent between processes. write
 * and readFields share one single-string encoding, and the no-argument constructor lets a reader
 * build an empty instance before readFields fills it.
 */
package com.huawei.bigdata.om.controller.api.common.node;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class NodeID implements Writable{
	
	private  String nodeID ; 
	
	public NodeID(){
		//serialization purpose.
	}

	public NodeID(String nodeID) {
		this.nodeID=nodeID;
	}

	
	public String getID() {
		return nodeID;
	}


	@Override
	public void readFields(DataInput dataInput) throws IOException {
		// Replaces any earlier value; the stream must hold a string produced by write.
		this.nodeID = WritableUtils.readString(dataInput);
	}

	@Override
	public void write(DataOutput dataOutput) throws IOException {
		WritableUtils.writeString(dataOutput, nodeID);
	}

	@Override
	public String toString() {
		return "NodeID [nodeID=" + nodeID + "]";
	}
	
	
}

/*
 * Registration message a node sends, pairing its NodeID with a VerificationLink and serializing
 * both as one Writable. write emits the id and then the link, and readFields must consume them in
 * the same order, handing each part to that type's own encoding.
 */
package com.huawei.bigdata.om.controller.api.common.node;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

public class NodeRegistrationRequest implements Writable {

	private NodeID nodeID;

	private VerificationLink verificationLink;
	
	public  NodeRegistrationRequest(){
		// For serialization purpose.
	}
	
	public NodeRegistrationRequest(NodeID nodeID) {
		this.nodeID = nodeID;
		this.verificationLink = new VerificationLink();
	}
	
	public NodeRegistrationRequest(NodeID nodeID, VerificationLink verificationLink) {
		this.nodeID = nodeID;
		this.verificationLink = verificationLink;
	}
	
	public NodeID getNodeID() {
		return nodeID;
	}
	
	public VerificationLink getVerificationLink() {
		return verificationLink;
	}
	
	@Override
	public void write(DataOutput dataOutput) throws IOException {
		// Order matters: readFields reads nodeID back first and verificationLink second.
		nodeID.write(dataOutput);
		verificationLink.write(dataOutput);
	}

	@Override
	public void readFields(DataInput dataInput) throws IOException {
		// Fresh instances come from the no-argument constructors with a null configuration, so
		// values from an earlier read are replaced, not reused.
		nodeID = ReflectionUtils.newInstance(NodeID.class, null);
		nodeID.readFields(dataInput);
		verificationLink = ReflectionUtils.newInstance(VerificationLink.class, null);
		verificationLink.readFields(dataInput);
	}
}

/*
 * Subclass stub whose connect and disconnect hooks both return false.
 */
package org.ixveria.messaging.metadata;

public class GeneralConnection_Template extends GeneralConnection {

	public GeneralConnection_Template(String connection_nm) {
		super(connection_nm);
	}

	@Override
	public boolean connectChild() {
		return false;
	}
	
	@Override
	public boolean disconnectChild() {
		return false;
	}	
}

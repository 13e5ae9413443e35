/*
 * Event carrying a parsed server response from a port to its listeners, tagged with a type string;
 * Port uses getvalueresponse, setvalueresponse or indication.
 */
package de.quaribex.iknixlib.models;

import de.quaribex.iknixlib.server.ServerObjectResponse;

import java.util.EventObject;

public class PortValueEvent extends EventObject {
	
	private static final long serialVersionUID = -5340651821958842135L;
	private ServerObjectResponse response;
	private String type;

	public PortValueEvent(Object source, ServerObjectResponse response, String type) {
		super(source);
		this.response = response;
		this.type = type;
	}
	
	public ServerObjectResponse getResponse() {
		return response;
	}

	public String getType() {
		return this.type;
	}
}

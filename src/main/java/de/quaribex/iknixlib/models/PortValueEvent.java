package de.quaribex.iknixlib.models;

import de.quaribex.iknixlib.server.ServerObjectResponse;

import java.util.EventObject;

public class PortValueEvent extends EventObject {
	
	private static final long serialVersionUID = -5340651821958842135L;
	private ServerObjectResponse obj;
	private String type;

	public PortValueEvent(Object source, ServerObjectResponse obj, String type) {
		super(source);
		this.obj = obj;
		this.type = type;
	}
	
	public ServerObjectResponse getResponse() {
		return obj;
	}

	public String getType() {
		return this.type;
	}
}

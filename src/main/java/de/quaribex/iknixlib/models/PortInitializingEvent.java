/*
 * Carries the object that raised it and a type string naming the kind of port initialisation step,
 * read back through getType.
 */
package de.quaribex.iknixlib.models;

import java.util.EventObject;

public class PortInitializingEvent extends EventObject {

	private static final long serialVersionUID = -2046373510923186637L;
	private String type;

	public PortInitializingEvent(Object source, String type) {
		super(source);
		this.type = type;
	}

	public String getType() {
		return this.type;
	}
}

/*
 * Callbacks a loader reports through: begin and end notices, an error message, and completion
 * overloads carrying a success flag, a Profile or a string list.
 */
package de.quaribex.iknixlib.config;

import de.quaribex.iknixlib.models.Profile;

import java.util.ArrayList;

public interface LocalLoaderInterface {

	public void loadBegin();

	public void loadError(String message);

	public void loadComplete(boolean isSuccess);

	public void loadComplete(Profile profile);
	
	public void loadComplete(ArrayList<String> myList);

	public void loadEnd();

}

/*
 * Callbacks a loader uses to report its start, each loaded project or profile, completion and
 * error messages.
 */
package de.quaribex.iknixlib.config;

import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.Project;

// Callback-Interface

public interface ConfigurationLoaderInterface
{
	public void loadError(String error);
	public void itemLoaded(Project p);
	public void loadBegin();
	public void itemLoaded(Profile p, boolean done);
	public void loadComplete(boolean all);
}

/*
 * Callback contract through which a parser hands over its finished results: zones, passwords,
 * actors with a count, a version string and URL schemes.
 */
package de.quaribex.iknixlib.config;

import de.quaribex.iknixlib.models.Actor;
import de.quaribex.iknixlib.models.Zone;

import java.util.ArrayList;

public interface ParameterParserInterface {
	public void didFinishWithZones(ArrayList<Zone> l);
	public void didFinishWithPasswords(ArrayList<String> l);
	public void didFinishWithActors(ArrayList<Actor> al, int cnt);
	public void didFinishWithVersion(String version);
	public void didFinishWithUrlSchemes(ArrayList<String> urlSchemes);
}

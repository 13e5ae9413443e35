/*
 * Two plain constants with no codes, marking update state.
 */
package de.quaribex.iknixlib.server;

public enum ServerObjectUpdateFlag {

    SOUFValueWasNotUpdated,
    SOUFValueIsUpdatedFromBus
}

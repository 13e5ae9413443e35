/*
 * Three plain filter constants with no codes attached.
 */
package de.quaribex.iknixlib.server;

public enum ServerObjectFilterFlag {

    SOFFGetAllDPValues,
    SOFFGetOnlyValidDPValues,
    SOFFGetOnlyUpdatedDPValues;


}

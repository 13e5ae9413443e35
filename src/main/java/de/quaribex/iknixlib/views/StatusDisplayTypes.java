/*
 * Maps status display kinds to codes 0 and 1; getEnum returns SDTAlarm for 0 and SDTDisplay for
 * any other code.
 */
package de.quaribex.iknixlib.views;

public enum StatusDisplayTypes {
    /**
     * Alarm Types
     */
    SDTAlarm(0), SDTDisplay(1);

    private int code;
    private StatusDisplayTypes(int c){
        code = c;
    }

    public int getStatusDisplayTypes(){
        return code;
    }

    public static StatusDisplayTypes getEnum(int c){
        return c == 0 ? SDTAlarm : SDTDisplay;
    }
}

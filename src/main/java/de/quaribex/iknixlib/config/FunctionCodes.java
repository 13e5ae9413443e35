/*
 * Maps each numeric function code of a configuration record to a named constant and back. Each
 * constant stores its code, which getFunctionCodes returns. getEnum turns a code into a constant
 * through an explicit switch rather than a search over values(). Codes sit in groups of related
 * types: 0-5, 17-19, 33-38, 48-57, 65-68, 81-85, 97-101 and 145-151, plus the single codes 113 and
 * 129.
 */
package de.quaribex.iknixlib.config;

public enum FunctionCodes {
    FCDisabled      (0),
    FCLightSwitch   (1),
    FCLightDimmer   (2),
    FCLightRGBSep   (3),
    FCLightRGBSwitch(4),
    FCLightRGBDimmer(5),
    FCBlindWithout  (17),
    FCBlindWithByte (18),
    FCBlindWithBit  (19),
    FCAuxSwitch     (33),
    FCAuxUpDown     (34),
    FCAuxByte       (35),
    FCAuxURL        (36),
    FCAuxURL2       (37),
    FCAuxMiniFloat  (38),
    /**
     * FCAuxByteFB and FCAuxByteCont borrow the codes of FCAuxURL2 and FCAuxMiniFloat, 37 and 38.
     * getEnum therefore never returns these two; codes 37 and 38 always come back as the earlier
     * constants.
     */
    FCAuxByteFB     (FCAuxURL2.getFunctionCodes()),
    FCAuxByteCont   (FCAuxMiniFloat.getFunctionCodes()),
    FCStateAlarm    (48),
    FCStateSwitch   (49),
    FCStateScale    (50),
    FCStateByte     (51),
    FCStateMiniFloat(52),
    FCState4Unsigned(53),
    FCState4Signed  (54),
    FCStateString   (55),
    FCStateFloat    (56),
    FCStateByteAngel(57),
    FCHeat          (65),
    FCHeatBit       (66),
    FCHeatByte      (67),
    FCHeatCool      (68),
    FCScene1_1      (81),
    FCScene1_2      (82),
    FCScene1_3      (83),
    FCScene1_4      (84),
    FCScene1_5      (85),
    FCScene2_1      (97),
    FCScene2_2      (98),
    FCScene2_3      (99),
    FCScene2_4      (100),
    FCScene2_5      (101),
    FCWeather       (113),
    FCDate          (129),
    FCControlScale  (145),
    FCControlByte   (146),
    FCControlAngel  (147),
    FCControlMiniFloat(148),
    FCControl4Unsigned(149),
    FCControl4Signed(150),
    FCControlFloat  (151);

    /**
     * Numeric code given in the constructor, fixed once the constant is built.
     */
    private int code;

    FunctionCodes(int c) {
        code = c;
    }

    public int getFunctionCodes() { return code; }

    /**
     * Function passes a byte masked to 0-255. The order of the cases has no effect, since each
     * value appears only once.
     */
    public static FunctionCodes getEnum(int c) {
        switch (c) {
            case 0:     return FCDisabled;
            case 1:     return FCLightSwitch;
            case 2:     return FCLightDimmer;
            case 3:     return FCLightRGBSep;
            case 4:     return FCLightRGBSwitch;
            case 5:     return FCLightRGBDimmer;
            case 17:    return FCBlindWithout;
            case 18:    return FCBlindWithByte;
            case 19:    return FCBlindWithBit;
            case 33:    return FCAuxSwitch;
            case 34:    return FCAuxUpDown;
            case 35:    return FCAuxByte;
            case 36:    return FCAuxURL;
            case 37:    return FCAuxURL2;
            case 38:    return FCAuxMiniFloat;
            case 48:    return FCStateAlarm;
            case 49:    return FCStateSwitch;
            case 50:    return FCStateScale;
            case 51:    return FCStateByte;
            case 52:    return FCStateMiniFloat;
            case 53:    return FCState4Unsigned;
            case 54:    return FCState4Signed;
            case 55:    return FCStateString;
            case 56:    return FCStateFloat;
            case 57:    return FCStateByteAngel;
            case 65:    return FCHeat;
            case 66:    return FCHeatBit;
            case 67:    return FCHeatByte;
            case 68:    return FCHeatCool;
            case 81:    return FCScene1_1;
            case 82:    return FCScene1_2;
            case 83:    return FCScene1_3;
            case 84:    return FCScene1_4;
            case 85:    return FCScene1_5;
            case 97:    return FCScene2_1;
            case 98:    return FCScene2_2;
            case 99:    return FCScene2_3;
            case 100:   return FCScene2_4;
            case 101:   return FCScene2_5;
            case 113:   return FCWeather;
            case 129:   return FCDate;
            case 145:   return FCControlScale;
            case 147:   return FCControlAngel;
            case 146:   return FCControlByte;
            case 148:   return FCControlMiniFloat;
            case 149:   return FCControl4Unsigned;
            case 150:   return FCControl4Signed;
            case 151:   return FCControlFloat;

            // Any code without a case, such as 6 or 255, falls back to FCDisabled, which Function
            // treats as having no values.
            default:    return FCDisabled;
        }
    }
}

/*
 * Decodes one block of raw parameter bytes, selected by its start offset, into zones, a version
 * string, actors, passwords or URL schemes, and hands each result to the delegate's matching
 * didFinishWith callback. The start offset alone picks the byte layout, and every record is read
 * at a fixed position. For the actor ranges, data point numbers come from record position rather
 * than from the bytes, and they run on from range to range: 1–864 for zone functions, 865 for
 * heating, 955 and 973 for the scene banks, and 991 onward for weather and time. Actors are
 * filtered by the caller's user index. FCAuxURL2 entries resolve only after URL schemes are
 * available on the delegate.
 */
package de.quaribex.iknixlib.config;

import de.quaribex.iknixlib.models.Actor;
import de.quaribex.iknixlib.models.AlarmActor;
import de.quaribex.iknixlib.models.AuxActor;
import de.quaribex.iknixlib.models.BlindActor;
import de.quaribex.iknixlib.models.ControlActor;
import de.quaribex.iknixlib.models.HeatActor;
import de.quaribex.iknixlib.models.KnixDataTypes;
import de.quaribex.iknixlib.models.LightActor;
import de.quaribex.iknixlib.models.SceneActor;
import de.quaribex.iknixlib.models.TimeDateActor;
import de.quaribex.iknixlib.models.WeatherActor;
import de.quaribex.iknixlib.models.Zone;
import de.quaribex.iknixlib.server.ServerObjectParameter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * No parse state survives between calls except the delegate and the port id, because every cursor
 * and list is a local inside parse. One instance can therefore parse successive blocks of the same
 * port.
 */
public class ParameterParser {

    /**
     * Stamped into the portId of every actor built here, so the receiver can tell which port an
     * actor belongs to.
     */
    int portID = 0;
    /**
     * Receives every parse result. The FCAuxURL2 case also reads its urlSchemes list by casting it
     * to ParameterLoader.
     */
    ParameterParserInterface delegate;

    /**
     * Only stores the two values. No parsing happens until parse is called with a block.
     */
    public ParameterParser(ParameterParserInterface delegate, int pid){
        super();
        this.delegate = delegate;
        this.portID = pid;
    }

    /**
     * The user index selects one entry of each function's profile flags and only filters actor
     * records. The zone, version, password and URL scheme branches ignore it.
     */
    public void parse(ServerObjectParameter para, int user) {
        // Byte offset into para.value. Each branch advances it by its own record size (25, 32, 24
        // or 150) and never resets it, so records are read strictly in order.
        int pos = 0;
        // Ranges are tested in ascending order, so each branch only sees start offsets at or above
        // the previous limit. For example, 505 fails < 500 and lands in the version branch.
        if (para.startByte < 500) {
            // Zone table: 18 entries of 25 bytes (active flag + name)
            ArrayList<Zone> zones = new ArrayList<>();

            // Spans 18 × 25 = 450 bytes. pos advances even for inactive slots, so zid always
            // equals the slot index 0–17, not a count of active zones.
            for (int i = 0; i < 18; i++) {
                if (para.value[pos] == 1) {
                    Zone z = new Zone();
                    z.zid = i;
                    // Starts at 1 because byte 0 of the record is the active flag. It stops at the
                    // first zero or after 24 name bytes, so nullChar - 1 is the name length.
                    int nullChar = 1;
                    String utf8String;
                    for (; nullChar < 25 && para.value[pos + nullChar] != 0; ++nullChar) ;

                    try {
                        // The name is decoded both as ISO-8859-1 and as UTF-8, and the shorter
                        // result wins. Plain ASCII gives equal lengths and keeps the ISO-8859-1
                        // text. A two-byte UTF-8 sequence such as C3 A4 yields two characters in
                        // ISO-8859-1 but one in UTF-8, so UTF-8 is taken.
                        z.name = nullChar != 1 ? new String(para.value, pos + 1, nullChar - 1, "ISO-8859-1") : "";
                        utf8String = new String(para.value, pos + 1, nullChar - 1, "UTF-8");
                        if (utf8String.length() < z.name.length()) {
                            z.name = utf8String;
                        }
                    } catch (UnsupportedEncodingException e) {
                        // A failed decode still adds the zone, with an empty name, so zone ids
                        // stay complete.
                        z.name = "";
                        e.printStackTrace();
                    }

                    // Drops everything from the first '#' on. For example, "Kitchen#x" becomes
                    // "Kitchen".
                    z.name = z.name.split("#")[0];
                    zones.add(z);
                }

                pos += 25;
            }

            // Called once per zone-table block, with the zones already in slot order.
            this.delegate.didFinishWithZones(zones);

        } else if (para.startByte < 512) {
            int nullChar;
            // The default "0" survives only if decoding throws. An empty first byte yields "", and
            // otherwise up to two bytes are decoded.
            String word = "0";

            // The version is read from at most the first two bytes of the block.
            for (nullChar = 0; nullChar < 2 && para.value[pos + nullChar] != 0; ++nullChar) ;

            try {
                if (nullChar != 0) {
                    word = new String(para.value, pos, nullChar, "ISO-8859-1");
                } else {
                    word = "";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            this.delegate.didFinishWithVersion(word);

        } else {
            int zid;
            int dataPoint;
            Function function;
            if (para.startByte < 9729) {
                // Zone function pages: 32 bytes per function, 3 data points each
                zid = para.startByte / 512 - 1;
                // Each zone owns 48 data points, two 256-byte pages of 8 functions × 3 points. For
                // example, start offset 1024 gives zid 1024/512 - 1 = 1 and dataPoint 1·48 + 1 =
                // 49. Start offset 1312 has remainder 288, which is > 256, so the second page
                // begins at 73. A remainder of exactly 256 does not add 24.
                dataPoint = zid * 24 * 2 + 1;
                if (para.startByte % 512 > 256) {
                    dataPoint += 24;
                }

                ArrayList<Actor> actors = new ArrayList<>();

                // actor is reset to null after each add. Without that, an FCAuxURL2 record that
                // builds no actor would re-add the previous record's actor.
                for (Actor actor = null; pos < para.length; pos += 32) {
                    function = new Function(para.value, pos);
                    // Disabled records and records hidden for this user still advance dataPoint at
                    // the bottom of the loop. Data point numbers therefore stay tied to record
                    // position.
                    if (function.functionType != FunctionCodes.FCDisabled && function.profile[user]) {
                        switch (function.functionType) {
                            // A dimmer switches and reports on the same point, sets brightness on
                            // +1 and reads it back on +2. The colour points stay 0.
                            case FCLightDimmer:
                                actor = new LightActor();
                                ((LightActor) actor).controlType = 0;
                                ((LightActor) actor).slider = true;
                                ((LightActor) actor).dpSwitchRet = ((LightActor) actor).dpSwitch = dataPoint;
                                ((LightActor) actor).dpDimm = dataPoint + 1;
                                ((LightActor) actor).dpDimmRet = dataPoint + 2;
                                ((LightActor) actor).color = false;
                                ((LightActor) actor).dpRedRet = ((LightActor) actor).dpRed = 0;
                                ((LightActor) actor).dpGreenRet = ((LightActor) actor).dpGreen = 0;
                                ((LightActor) actor).dpBlueRet = ((LightActor) actor).dpBlue = 0;
                                break;
                            // The RGB dimmer keeps switch and switch feedback on dataPoint, with
                            // the dimmer on +1. The RGB switch has no dimmer (0) and reads switch
                            // feedback on +1. Both put the colour value on +2 and leave green and
                            // blue at 0.
                            case FCLightRGBDimmer:
                            case FCLightRGBSwitch:
                                actor = new LightActor();
                                ((LightActor) actor).controlType = function.functionType == FunctionCodes.FCLightRGBDimmer ? 0 : 1;
                                ((LightActor) actor).slider = function.functionType == FunctionCodes.FCLightRGBDimmer;
                                ((LightActor) actor).dpSwitch = dataPoint;
                                ((LightActor) actor).dpSwitchRet = function.functionType == FunctionCodes.FCLightRGBDimmer ? dataPoint : dataPoint + 1;
                                ((LightActor) actor).dpDimmRet = ((LightActor) actor).dpDimm = function.functionType == FunctionCodes.FCLightRGBDimmer ? dataPoint + 1 : 0;
                                ((LightActor) actor).dpRedRet = ((LightActor) actor).dpRed = dataPoint + 2;
                                ((LightActor) actor).dpGreenRet = ((LightActor) actor).dpGreen = 0;
                                ((LightActor) actor).dpBlueRet = ((LightActor) actor).dpBlue = 0;
                                ((LightActor) actor).color = true;
                                break;
                            // Three separate channels: red, green and blue take dataPoint, +1 and
                            // +2. There is no switch or dimmer point.
                            case FCLightRGBSep:
                                actor = new LightActor();
                                ((LightActor) actor).controlType = 2;
                                ((LightActor) actor).slider = true;
                                ((LightActor) actor).dpSwitchRet = ((LightActor) actor).dpSwitch = 0;
                                ((LightActor) actor).dpDimmRet = ((LightActor) actor).dpDimm = 0;
                                ((LightActor) actor).dpRedRet = ((LightActor) actor).dpRed = dataPoint;
                                ((LightActor) actor).dpGreenRet = ((LightActor) actor).dpGreen = dataPoint + 1;
                                ((LightActor) actor).dpBlueRet = ((LightActor) actor).dpBlue = dataPoint + 2;
                                ((LightActor) actor).color = true;
                                break;
                            // Switch on dataPoint, feedback on +1, with no dimming or colour.
                            case FCLightSwitch:
                                actor = new LightActor();
                                ((LightActor) actor).controlType = 1;
                                ((LightActor) actor).slider = false;
                                ((LightActor) actor).dpDimmRet = ((LightActor) actor).dpDimm = 0;
                                ((LightActor) actor).dpSwitch = dataPoint;
                                ((LightActor) actor).dpSwitchRet = dataPoint + 1;
                                ((LightActor) actor).color = false;
                                ((LightActor) actor).dpRedRet = ((LightActor) actor).dpRed = 0;
                                ((LightActor) actor).dpGreenRet = ((LightActor) actor).dpGreen = 0;
                                ((LightActor) actor).dpBlueRet = ((LightActor) actor).dpBlue = 0;
                                break;
                            // Up/down on dataPoint and slats on +1, with no position point.
                            // isHighActive is true only when the low byte of definition is 0. An
                            // empty unit becomes the button label "0".
                            case FCBlindWithout:
                                actor = new BlindActor();
                                ((BlindActor) actor).dpPosRet = ((BlindActor) actor).dpPos = 0;
                                ((BlindActor) actor).dpUpDown = dataPoint;
                                ((BlindActor) actor).dpLamelle = dataPoint + 1;
                                ((BlindActor) actor).buttonNameDef = function.unit.equals("") ? "0" : function.unit;
                                ((BlindActor) actor).isHighActive = (function.definition & 255) == 0;
                                break;
                            // Same as FCBlindWithout, but position is both sent and read back on
                            // dataPoint + 2.
                            case FCBlindWithByte:
                                actor = new BlindActor();
                                ((BlindActor) actor).dpPosRet = ((BlindActor) actor).dpPos = dataPoint + 2;
                                ((BlindActor) actor).dpUpDown = dataPoint;
                                ((BlindActor) actor).dpLamelle = dataPoint + 1;
                                ((BlindActor) actor).buttonNameDef = function.unit.isEmpty() ? "0" : function.unit;
                                ((BlindActor) actor).isHighActive = (function.definition & 255) == 0;
                                System.out.printf("Got Blind Actor %s for zone-id %d with %d %d %d %s\n", actor.name, zid, dataPoint, dataPoint + 1, dataPoint + 2, ((BlindActor) actor).isHighActive);
                                break;
                            // Position is only read back on +2. dpPos stays 0, so no position
                            // value is sent.
                            case FCBlindWithBit:
                                actor = new BlindActor();
                                ((BlindActor) actor).dpPos = 0;
                                ((BlindActor) actor).dpPosRet = dataPoint + 2;
                                ((BlindActor) actor).dpUpDown = dataPoint;
                                ((BlindActor) actor).dpLamelle = dataPoint + 1;
                                ((BlindActor) actor).buttonNameDef = function.unit.isEmpty() ? "0" : function.unit;
                                ((BlindActor) actor).isHighActive = (function.definition & 255) == 0;
                                break;
                            // Low byte 0 or 1 makes a boolean with value "1" or "0" respectively.
                            // Low byte 16 makes a toggle bit, and any other value a half-byte with
                            // value "1". A "#f" or "#F" in description1 selects the FB boolean
                            // variant; the check runs before the name is cut at '#'.
                            case FCAuxSwitch:
                                actor = new AuxActor();
                                ((AuxActor) actor).dp = dataPoint;
                                if ((function.definition & 255) < 2) {
                                    if (function.description1.contains("#f") || function.description1.contains("#F")) {
                                        ((AuxActor) actor).dataType = KnixDataTypes.DTBooleanFB;
                                    } else {
                                        ((AuxActor) actor).dataType = KnixDataTypes.DTBoolean;
                                    }

                                    ((AuxActor) actor).value = (function.definition & 255) == 0 ? "1" : "0";
                                } else if ((function.definition & 255) == 16) {
                                    ((AuxActor) actor).dataType = KnixDataTypes.DTTogglebit;
                                    ((AuxActor) actor).value = "0";
                                } else {
                                    ((AuxActor) actor).dataType = KnixDataTypes.DTHalfbyte;
                                    ((AuxActor) actor).value = "1";
                                }
                                break;
                            // Always a half-byte. The value is "9" when the low byte of definition
                            // is 0 and "1" otherwise.
                            case FCAuxUpDown:
                                actor = new AuxActor();
                                ((AuxActor) actor).dp = dataPoint;
                                ((AuxActor) actor).dataType = KnixDataTypes.DTHalfbyte;
                                ((AuxActor) actor).value = (function.definition & 255) == 0 ? "9" : "1";
                                break;
                            // The value is the low byte of definition as decimal text, e.g. 300 &
                            // 255 = 44 gives "44". "#c" or "#C" selects the continuous type and
                            // takes priority over "#f"/"#F".
                            case FCAuxByte:
                                actor = new AuxActor();
                                ((AuxActor) actor).dp = dataPoint;
                                ((AuxActor) actor).value = String.valueOf(function.definition & 255);
                                if (!function.description1.contains("#c") && !function.description1.contains("#C")) {
                                    if (function.description1.contains("#f") || function.description1.contains("#F")) {
                                        ((AuxActor) actor).dataType = KnixDataTypes.DTByteFB;
                                    } else {
                                        ((AuxActor) actor).dataType = KnixDataTypes.DTByte;
                                    }
                                } else {
                                    ((AuxActor) actor).dataType = KnixDataTypes.DTByteCont;
                                }
                                break;
                            // The value is description2 followed by unit and "://".
                            case FCAuxURL:
                                actor = new AuxActor();
                                ((AuxActor) actor).dp = dataPoint;
                                ((AuxActor) actor).value = function.description2 + function.unit + "://";
                                ((AuxActor) actor).dataType = KnixDataTypes.DTUrl;
                                break;
                            case FCAuxURL2:
                                // description2 carries a 1-based index into the loaded URL schemes
                                int urlIndex = Integer.parseInt(function.description2.substring(2, 4)) - 1;
                                String scheme;

                                // A null list or an out-of-range index gives an empty scheme. The
                                // empty-scheme check below then creates no actor, so the record is
                                // skipped while its data points are still consumed.
                                if (((ParameterLoader) delegate).urlSchemes != null && urlIndex < ((ParameterLoader) delegate).urlSchemes.size() && (urlIndex >= 0)) {
                                    scheme = ((ParameterLoader) delegate).urlSchemes.get(urlIndex);
                                } else {
                                    scheme = "";
                                }

                                if (!scheme.isEmpty()) {
                                    actor = new AuxActor();
                                    ((AuxActor) actor).dp = dataPoint;
                                    ((AuxActor) actor).value = scheme;
                                    ((AuxActor) actor).dataType = KnixDataTypes.DTUrl;
                                }

                                break;
                            // The value is the function's value2 as float text. "#f" or "#F" in
                            // description1 selects the FB mini-float type.
                            case FCAuxMiniFloat:
                                actor = new AuxActor();
                                ((AuxActor) actor).dp = dataPoint;
                                ((AuxActor) actor).value = Float.toString(function.value2);
                                if (function.description1.contains("#f") || function.description1.contains("#F")) {
                                    ((AuxActor) actor).dataType = KnixDataTypes.DTMini_floatFB;
                                } else {
                                    ((AuxActor) actor).dataType = KnixDataTypes.DTMini_float;
                                }
                                break;
                            case FCAuxByteFB:
                                actor = new AuxActor();
                                ((AuxActor) actor).dp = dataPoint;
                                ((AuxActor) actor).value = String.valueOf(function.definition & 255);
                                ((AuxActor) actor).dataType = KnixDataTypes.DTByteFB;
                                break;
                            case FCAuxByteCont:
                                actor = new AuxActor();
                                ((AuxActor) actor).dp = dataPoint;
                                ((AuxActor) actor).value = String.valueOf(function.definition & 255);
                                ((AuxActor) actor).dataType = KnixDataTypes.DTByteCont;
                                break;
                            // All state types share one data point. Bit 0 of definition sets
                            // isHighActive. isAlarm stays false except for FCStateAlarm, which is
                            // always an alarm, and FCStateSwitch, which is an alarm when its low
                            // byte is ≥ 16. Any type not matched below, here only FCStateString,
                            // falls through to the string data type.
                            case FCStateAlarm:
                            case FCStateSwitch:
                            case FCStateByte:
                            case FCStateFloat:
                            case FCStateMiniFloat:
                            case FCStateString:
                            case FCStateByteAngel:
                            case FCState4Signed:
                            case FCState4Unsigned:
                            case FCStateScale:
                                actor = new AlarmActor();
                                ((AlarmActor) actor).dp = dataPoint;
                                ((AlarmActor) actor).isHighActive = (function.definition & 1) == 1;
                                ((AlarmActor) actor).isAlarm = false;
                                ((AlarmActor) actor).unit = function.unit;

                                if (function.functionType == FunctionCodes.FCStateAlarm) {
                                    ((AlarmActor) actor).dataType = KnixDataTypes.DTBoolean;
                                    ((AlarmActor) actor).isAlarm = true;
                                } else if (function.functionType == FunctionCodes.FCStateSwitch) {
                                    ((AlarmActor) actor).dataType = KnixDataTypes.DTBoolean;
                                    ((AlarmActor) actor).isAlarm = (function.definition & 255) >= 16;
                                } else if (function.functionType == FunctionCodes.FCStateScale) {
                                    ((AlarmActor) actor).dataType = KnixDataTypes.DTByteScale;
                                } else if (function.functionType == FunctionCodes.FCStateByteAngel) {
                                    ((AlarmActor) actor).dataType = KnixDataTypes.DTByteAngel;
                                } else if (function.functionType == FunctionCodes.FCStateByte) {
                                    ((AlarmActor) actor).dataType = KnixDataTypes.DTByte;
                                } else if (function.functionType == FunctionCodes.FCStateMiniFloat) {
                                    ((AlarmActor) actor).dataType = KnixDataTypes.DTMini_float;
                                } else if (function.functionType == FunctionCodes.FCStateFloat) {
                                    ((AlarmActor) actor).dataType = KnixDataTypes.DTFloat;
                                } else if (function.functionType == FunctionCodes.FCState4Signed) {
                                    ((AlarmActor) actor).dataType = KnixDataTypes.DTFourByteS;
                                } else if (function.functionType == FunctionCodes.FCState4Unsigned) {
                                    ((AlarmActor) actor).dataType = KnixDataTypes.DTFourByteU;
                                } else {
                                    ((AlarmActor) actor).dataType = KnixDataTypes.DTString;
                                }
                                break;
                            case FCControlScale:
                            case FCControlByte:
                            case FCControlMiniFloat:
                            case FCControl4Unsigned:
                            case FCControl4Signed:
                            case FCControlAngel:
                            case FCControlFloat:
                                // Bits of definition enable the points: 32 or 16 enable the actual
                                // value on dataPoint, 2 enables setpoint +1 and makes it editable
                                // and slideable, and 1 enables setpoint feedback +2. For example,
                                // definition 35 (32+2+1) enables all three, sets isAlarm, and
                                // leaves isAlarmLower true because bit 16 is clear. Scale and
                                // angle types force the units "%" and "°". value1 and value2
                                // become the range.
                                actor = new ControlActor();
                                ((ControlActor) actor).dpAct = (function.definition & 48) == 0 ? 0 : dataPoint;
                                ((ControlActor) actor).dpSet = (function.definition & 2) != 0 ? dataPoint + 1 : 0;
                                ((ControlActor) actor).dpSetRet = (function.definition & 1) != 0 ? dataPoint + 2 : 0;
                                ((ControlActor) actor).isAlarm = (function.definition & 32) != 0;
                                ((ControlActor) actor).isAlarmLower = (function.definition & 16) == 0;
                                ((ControlActor) actor).isEditable = (function.definition & 2) != 0;
                                ((ControlActor) actor).isSliderable = (function.definition & 2) != 0;
                                ((ControlActor) actor).unit = function.functionType == FunctionCodes.FCControlScale ? "%"
                                        : function.functionType == FunctionCodes.FCControlAngel ? "\u00b0" : function.unit;
                                ((ControlActor) actor).minVal = function.value1;
                                ((ControlActor) actor).maxVal = function.value2;

                                if (function.functionType == FunctionCodes.FCControl4Signed) {
                                    ((ControlActor) actor).dataType = KnixDataTypes.DTFourByteS;
                                } else if (function.functionType == FunctionCodes.FCControl4Unsigned) {
                                    ((ControlActor) actor).dataType = KnixDataTypes.DTFourByteU;
                                } else if (function.functionType == FunctionCodes.FCControlScale) {
                                    ((ControlActor) actor).dataType = KnixDataTypes.DTByteScale;
                                } else if (function.functionType == FunctionCodes.FCControlByte) {
                                    ((ControlActor) actor).dataType = KnixDataTypes.DTByte;
                                } else if (function.functionType == FunctionCodes.FCControlMiniFloat) {
                                    ((ControlActor) actor).dataType = KnixDataTypes.DTMini_float;
                                } else if (function.functionType == FunctionCodes.FCControlAngel) {
                                    ((ControlActor) actor).dataType = KnixDataTypes.DTByteAngel;
                                } else {
                                    ((ControlActor) actor).dataType = KnixDataTypes.DTFloat;
                                }
                                break;
                            // Unlisted function types produce no actor, but they still use up
                            // their three data points.
                            default:
                                actor = null;
                        }

                        // The name is cut at '#' only here, after the flag checks above have read
                        // the full description.
                        if (actor != null) {
                            actor.name = function.description1.split("#")[0];
                            actor.portId = portID;
                            System.out.printf("Got Actor %s for zone-id %d with %d %d %d\n", actor.name, zid, dataPoint, dataPoint + 1, dataPoint + 2);
                            actors.add(actor);
                            actor = null;
                        }
                    }

                    // Every 32-byte record uses three data points whether or not an actor was
                    // made.
                    dataPoint += 3;
                }

                // One callback per block, carrying the zone id derived from the start offset, even
                // when the list is empty.
                this.delegate.didFinishWithActors(actors, zid);

            } else if (para.startByte < 10305) {
                // Heating: one function per zone, 5 data points each
                zid = (para.startByte - 9729) / 32;
                // Each 32-byte record is one zone with 5 data points. For example, start offset
                // 9793 gives zid (9793-9729)/32 = 2 and dataPoint 865 + 10 = 875. The 18 zones
                // occupy 865–954.
                dataPoint = 865 + zid * 5;
                ArrayList<Actor> actors = new ArrayList<>();

                // Unlike the zone-function branch, zid increases per record, so one block may
                // report several zones.
                while (pos < para.length) {
                    function = new Function(para.value, pos);
                    if (function.functionType != FunctionCodes.FCDisabled && function.profile[user]) {
                        // Current, setpoint and setpoint feedback always take the first three
                        // points. The mode points start at 0 and are filled only by the heat types
                        // below.
                        Actor actor = new HeatActor();
                        ((HeatActor) actor).dpHeat = ((HeatActor) actor).dpMode = ((HeatActor) actor).dpModeH = ((HeatActor) actor).dpModeL = 0;
                        ((HeatActor) actor).dpCurrent = dataPoint;
                        ((HeatActor) actor).dpSet = dataPoint + 1;
                        ((HeatActor) actor).dpSetRet = dataPoint + 2;
                        // FCHeatBit uses +3 and +4 as two mode bits. FCHeatByte uses +3 as a mode
                        // byte. FCHeatCool adds +4 as the heat point. Any other enabled type keeps
                        // only the three base points.
                        switch (function.functionType) {
                            case FCHeatBit:
                                ((HeatActor) actor).dpModeH = dataPoint + 3;
                                ((HeatActor) actor).dpModeL = dataPoint + 4;
                                break;
                            case FCHeatByte:
                                ((HeatActor) actor).dpMode = dataPoint + 3;
                                break;
                            case FCHeatCool:
                                ((HeatActor) actor).dpMode = dataPoint + 3;
                                ((HeatActor) actor).dpHeat = dataPoint + 4;
                                break;
                        }

                        actor.name = function.description1.split("#")[0];
                        actor.portId = portID;
                        actors.add(actor);
                        // Fires once per enabled record with a one-actor list, so zones that are
                        // disabled or hidden produce no callback.
                        this.delegate.didFinishWithActors(actors, zid);
                    }

                    // The list is cleared after each callback. All steps run even for disabled
                    // records, so the next record's zid and data points stay aligned.
                    dataPoint += 5;
                    pos += 32;
                    actors.clear();
                    ++zid;
                }
            } else if (para.startByte < 13185) {
                // First scene bank: 5 scenes per zone sharing one data point
                zid = (para.startByte - 10305) / 32 / 5;
                // Each zone has 5 records × 32 = 160 bytes. For example, start offset 10625 gives
                // (10625-10305)/160 = 2 and dataPoint 957. The 18 zones occupy 955–972.
                dataPoint = 955 + zid;
                ArrayList<Actor> actors = new ArrayList<>();

                while (pos < para.length) {
                    // All five scenes of a zone share one data point and differ only by value.
                    for (int sc = 0; sc < 5; ++sc) {
                        function = new Function(para.value, pos);
                        if (function.functionType != FunctionCodes.FCDisabled && function.profile[user]) {
                            // The top bit of the low byte means save. The value is the low six
                            // bits minus 1. For example, definition 133 gives save true and value
                            // (133 & 63) - 1 = 4. A value field of 0 gives -1.
                            Actor actor = new SceneActor();
                            ((SceneActor) actor).dp = dataPoint;
                            ((SceneActor) actor).save = (function.definition & 255) > 127;
                            ((SceneActor) actor).value = (function.definition & 63) - 1;
                            actor.name = function.description1.split("#")[0];
                            actor.portId = portID;
                            actors.add(actor);
                        }

                        pos += 32;
                    }

                    // Called for every zone group, even when no scene was visible, so the receiver
                    // gets an empty list for that zone.
                    this.delegate.didFinishWithActors(actors, zid);
                    actors.clear();
                    ++zid;
                    ++dataPoint;
                }

            } else if (para.startByte < 16065) {
                // Second scene bank
                zid = (para.startByte - 13185) / 32 / 5;
                // Same layout as the first bank, starting at 973 = 955 + 18, so it follows the
                // first bank's 18 points. For example, start offset 13345 gives zid 1 and
                // dataPoint 974.
                dataPoint = 973 + zid;
                ArrayList<Actor> actors = new ArrayList<>();

                while (pos < para.length) {
                    for (int sc = 0; sc < 5; ++sc) {
                        function = new Function(para.value, pos);
                        if (function.functionType != FunctionCodes.FCDisabled && function.profile[user]) {
                            Actor actor = new SceneActor();
                            ((SceneActor) actor).dp = dataPoint;
                            ((SceneActor) actor).save = (function.definition & 255) > 127;
                            ((SceneActor) actor).value = (function.definition & 63) - 1;
                            actor.name = function.description1.split("#")[0];
                            actor.portId = portID;
                            actors.add(actor);
                        }

                        pos += 32;
                    }

                    this.delegate.didFinishWithActors(actors, zid);
                    actors.clear();
                    ++zid;
                    ++dataPoint;
                }
            } else if (para.startByte < 16099) {
                // Weather station and time/date settings
                ArrayList<Actor> actors = new ArrayList<>();
                // 991 = 973 + 18, just after the second scene bank.
                dataPoint = 991;
                // This range is read from the start of value, not from pos. Byte 0 is a function
                // type and byte 1 is a feature mask.
                FunctionCodes fType = FunctionCodes.getEnum(para.value[0]);

                if (fType == FunctionCodes.FCWeather) {
                    WeatherActor actor = new WeatherActor();
                    // Each mask bit enables one point, but dataPoint advances either way, so
                    // points stay fixed. For example, mask 72 (64+8) gives south 992 and
                    // temperature 995, and leaves the rest 0. Bit 1 only sets isNorth.
                    actor.dpEast = (para.value[1] & 128) != 0 ? dataPoint : 0;
                    ++dataPoint;
                    actor.dpSouth = (para.value[1] & 64) != 0 ? dataPoint : 0;
                    ++dataPoint;
                    actor.dpWest = (para.value[1] & 32) != 0 ? dataPoint : 0;
                    ++dataPoint;
                    actor.dpWind = (para.value[1] & 16) != 0 ? dataPoint : 0;
                    ++dataPoint;
                    actor.dpTemp = (para.value[1] & 8) != 0 ? dataPoint : 0;
                    ++dataPoint;
                    actor.dpRain = (para.value[1] & 4) != 0 ? dataPoint : 0;
                    actor.isNorth = (para.value[1] & 1) != 0;

                    ++dataPoint;

                    actor.name = "";
                    actor.portId = portID;
                    actors.add(actor);
                } else {
                    // Skips the same six points the weather branch would use, so time and date
                    // always start at 997.
                    dataPoint += 6;
                }

                // The time/date function record begins at byte 2, right after the two weather
                // bytes.
                function = new Function(para.value, 2);

                if (function.functionType == FunctionCodes.FCDate) {
                    TimeDateActor actor = new TimeDateActor();
                    actor.useForecast = (function.definition & 1) != 0;
                    // Time takes the next point and date the one after it, normally 997 and 998.
                    // description1 serves as both the name and the weather code, without the '#'
                    // cut used elsewhere.
                    actor.dpTime = dataPoint++;
                    actor.dpDate = dataPoint++;
                    actor.weatherCode = actor.name = function.description1;
                    actor.portId = portID;

                    System.out.printf("Got TimeDate %s sync: %d\n", function.description1, function.definition & 1);
                    actors.add(actor);
                }

                // Zone id 18 lies outside the 0–17 ids of the zone table, so these actors do not
                // collide with any zone.
                this.delegate.didFinishWithActors(actors, 18);
            } else if (para.startByte < 16195) {
                // Passwords: 4 entries of 24 bytes
                ArrayList<String> passwds = new ArrayList<>();

                // 4 × 24 = 96 bytes, matching the gap from 16099 to 16195.
                for (int i = 0; i < 4; ++i) {
                    int nullChar;
                    for (nullChar = 0; nullChar < 24 && para.value[pos + nullChar] != 0; ++nullChar) ;

                    try {
                        String word;
                        if (nullChar != 0) {
                            word = new String(para.value, pos, nullChar, "ISO-8859-1");
                        } else {
                            word = "";
                        }

                        // The same shorter-of-two-decodings rule as zone names. An empty entry
                        // decodes to "" both ways and is still added, so list positions match slot
                        // numbers.
                        String utf8String = new String(para.value, pos, nullChar, "UTF-8");

                        if (utf8String.length() < word.length()) {
                            word = utf8String;
                        }

                        passwds.add(word);
                    } catch (UnsupportedEncodingException e) {
                        // A failed decode adds nothing for that slot, which would shift later
                        // passwords down one index.
                        e.printStackTrace();
                    }

                    pos += 24;
                }

                this.delegate.didFinishWithPasswords(passwds);
            } else {
                // URL schemes: 2 entries of 150 bytes
                ArrayList<String> schemes = new ArrayList<>();

                // Two 150-byte slots. Unlike the passwords, these are decoded only as ISO-8859-1.
                for (int i = 0; i < 2; ++i) {
                    int nullChar;
                    for (nullChar = 0; nullChar < 150 && para.value[pos + nullChar] != 0; ++nullChar) ;

                    try {
                        String word;
                        if (nullChar != 0) {
                            word = new String(para.value, pos, nullChar, "ISO-8859-1");
                        } else {
                            word = "";
                        }

                        schemes.add(word);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    pos += 150;
                }

                // FCAuxURL2 looks up schemes by index in the delegate's urlSchemes. Until this
                // callback has been handled, such records build no actor.
                this.delegate.didFinishWithUrlSchemes(schemes);
            }
        }
    }

}

package de.quaribex.iknixlib.models;

public enum ActorType {

	 	ATUndefined (-1),
	 	/**
	 	 *  All sort of elements corresponding to the displaying of lighting controls
	 	 */
	 	ATLights (0),

	 	/**
	 	 * All sort of elements corresponding to the displaying of blinds
	 	 */
	 	ATBlinds (1),
	 	/**
	 	 * All sort of elements describing the heating states
	 	 */
	 	ATHeats (2),
	 	/**
	 	 * All sort of elements describing the weather states
	 	 *
	 	 */
	 	ATWeathers (3),
	 	/**
	 	 * All sort of elements defining the scene states
	 	 *
	 	 */
	 	ATScenes (4),
	 	/**
	 	 * All sort of elements describing the auxiliary state
	 	 */
	 	ATAux (5),
	 	
	 	/**
	 	 * Describes alarm states
	 	 */
	 	 
	 	ATSecAlarm	(6),
	 	
	 	/**
	 	 * Describes time/date states
	 	 */

	 	
	 	ATTimeDate	(7),
	 	
	 	/**
	 	 * Describes Controls states
	 	 */

	 	
	 	ATControls	(8),
	 	
	 	/**
	 	 * Code 9 is not used. Nothing maps to it, so getEnum returns ATUndefined for it, for -1
	 	 * and for every other code not listed.
	 	 */
	 	ATForecast(10);


	 	


	private int code;

	private ActorType(int c) {
		code = c;
	}

	public int getActorType () {
		return code;
	}


	/**
	 * The reverse of getActorType, used when reading parcels. A new constant needs a case here
	 * too, otherwise it is read back as ATUndefined.
	 */
	public static ActorType getEnum(int c) {
		ActorType type;
		
		switch (c) { 
		case 0:
				type = ATLights;
			break;
		case 1:
				type = ATBlinds;
			break;
		case 2:
				type = ATHeats;
			break;
		case 3:
				type = ATWeathers;
			break;
		case 4:
				type = ATScenes;
			break;
		case 5:
				type = ATAux;
			break;
		case 6:
				type = ATSecAlarm;
			break;
		case 7:
				type = ATTimeDate;
			break;
		case 8:
				type = ATControls;
			break;
		case 10:
				type = ATForecast;
			break;
		default:
				type = ATUndefined;
		}
		
		return type;
		
	}

	
}

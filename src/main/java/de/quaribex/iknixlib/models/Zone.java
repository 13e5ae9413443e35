/*
 * Groups one zone's actors into one typed list per category and keeps the distinct ports those
 * actors use. The actor lists travel in a Parcel, but the port list does not: it starts empty
 * after reading, and Profile.setActorPorts fills it through addIncludedPorts. getList widens any
 * category list into a plain list of Actor so shared code can process each category the same way.
 */
package de.quaribex.iknixlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class Zone implements Parcelable, Serializable {

	private static final long serialVersionUID = 6967761334187146320L;

	public int zid = 0;

	public String name;

	/**
	 * One list per actor category; Profile.setActorPorts walks all nine, so a new category needs
	 * to be added there too.
	 */
	public ArrayList<LightActor> lights = new ArrayList<LightActor>();
	public ArrayList<BlindActor> blinds = new ArrayList<BlindActor>();
	public ArrayList<HeatActor> heats = new ArrayList<HeatActor>();
	public ArrayList<WeatherActor> weathers = new ArrayList<WeatherActor>();
	public ArrayList<SceneActor> scenes = new ArrayList<SceneActor>();
	public ArrayList<AuxActor> aux = new ArrayList<AuxActor>();
	public ArrayList<AlarmActor> secAlarm = new ArrayList<AlarmActor>();
	public ArrayList<TimeDateActor> timeDate = new ArrayList<TimeDateActor>();
	public ArrayList<ControlActor> controls = new ArrayList<ControlActor>();

	/**
	 * Not written to the parcel; rebuilt by Profile.setActorPorts after unparceling.
	 */
	public ArrayList<Port> includedPorts = new ArrayList<Port>();

	public Zone() {
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order must match the Parcel constructor; each list is read back with its own class's
		// CREATOR.
		out.writeInt(this.zid);
		out.writeString(this.name);
		out.writeTypedList(lights);
		out.writeTypedList(blinds);
		out.writeTypedList(heats);
		out.writeTypedList(weathers);
		out.writeTypedList(scenes);
		out.writeTypedList(aux);
		out.writeTypedList(secAlarm);
		out.writeTypedList(timeDate);
		out.writeTypedList(controls);

	}

	public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {

		@Override
		public Zone createFromParcel(Parcel in) {

			return new Zone(in);
		}

		@Override
		public Zone[] newArray(int size) {
			return new Zone[size];
		}
	};

	private Zone(Parcel in) {
		this.zid = in.readInt();
		this.name = in.readString();
		this.lights = in.createTypedArrayList(LightActor.CREATOR);
		this.blinds = in.createTypedArrayList(BlindActor.CREATOR);
		this.heats = in.createTypedArrayList(HeatActor.CREATOR);
		this.weathers = in.createTypedArrayList(WeatherActor.CREATOR);
		this.scenes = in.createTypedArrayList(SceneActor.CREATOR);
		this.aux = in.createTypedArrayList(AuxActor.CREATOR);
		this.secAlarm = in.createTypedArrayList(AlarmActor.CREATOR);
		this.timeDate = in.createTypedArrayList(TimeDateActor.CREATOR);
		this.controls = in.createTypedArrayList(ControlActor.CREATOR);

		this.includedPorts = new ArrayList<Port>();
	}

	/**
	 * Ports already in includedPorts, or repeated in the argument, are added once, so repeated
	 * calls do not grow the list.
	 */
	public void addIncludedPorts(ArrayList<Port> ports) {
		for (int i = 0; i < ports.size(); i++) {
			Port p = ports.get(i);
			if (!this.includedPorts.contains(p))
				this.includedPorts.add(p);
		}
	}

	@SuppressWarnings("rawtypes")
	public ArrayList<Actor> getList(ArrayList what) {

		ArrayList<Actor> list = new ArrayList<Actor>();

		for (int i = 0; i < what.size(); i++) {
			list.add((Actor)what.get(i));
		}

		return list;
	}

}

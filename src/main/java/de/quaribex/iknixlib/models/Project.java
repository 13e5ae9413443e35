/*
 * Holds a project's fields as public mutable values and carries them between Android components as
 * a Parcelable, or through Java serialization.
 */
package de.quaribex.iknixlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The project a profile belongs to: its id, name, notes and address.
 */
public class Project implements Parcelable, Serializable {

	private static final long serialVersionUID = 3215870395632708512L;

	public int pid = 0;
	public String name;
	public String description;
	public String addressLine1;
	public String addressLine2;
	public String city;
	public String zip;
	public String country;
	public String state;

	public Project() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeToParcel and the private Parcel constructor must handle the same fields in the same
		// order: pid as an int first, then the eight strings. A field added to one side only would
		// shift every later value.
		out.writeInt(this.pid);
		out.writeString(this.name);
		out.writeString(this.description);
		out.writeString(this.addressLine1);
		out.writeString(this.addressLine2);
		out.writeString(this.city);
		out.writeString(this.zip);
		out.writeString(this.country);
		out.writeString(this.state);
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild a Project from a Parcel. It
	 * hands the Parcel to the private constructor.
	 */
	public static final Parcelable.Creator<Project> CREATOR = new Parcelable.Creator<Project>() {

		@Override
		public Project createFromParcel(Parcel in) {
			return new Project(in);
		}

		@Override
		public Project[] newArray(int size) {
			return new Project[size];
		}
	};

	private Project(Parcel in) {
		this.pid = in.readInt();
		this.name = in.readString();
		this.description = in.readString();
		this.addressLine1 = in.readString();
		this.addressLine2 = in.readString();
		this.city = in.readString();
		this.zip = in.readString();
		this.country = in.readString();
		this.state = in.readString();
	}
}

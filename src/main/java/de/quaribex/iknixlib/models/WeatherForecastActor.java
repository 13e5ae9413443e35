/*
 * Holds forecast values as public fields: high and low, day and night icons, current, humidity,
 * pressure, wind, sunrise and sunset. It is bound to no datapoint, so each matching and processing
 * method returns false and its lifecycle hooks do nothing. Its Parcel carries aid, type code and
 * name, then the eight ints and the two strings in declaration order.
 */
package de.quaribex.iknixlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.quaribex.iknixlib.server.ServerObjectItem;
import de.quaribex.iknixlib.server.ServerObjectResponse;

import java.io.Serializable;

public class WeatherForecastActor extends Actor implements Parcelable, Serializable {
	private static final long serialVersionUID = -3951459670502341792L;
	
	public int high;
	public int low;
	public int dayIcon;
	public int nightIcon;
	public int current;
	
	public int humid;
	public int pressure;
	public int wind;
	
	public String sunrise;
	public String sunset;
	
		
	public WeatherForecastActor(){
		super(ActorType.ATForecast);
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The Parcel constructor reads these fields back in this exact order, so any field added
		// here must be added at the same position there.
		out.writeInt(this.aid);
		out.writeInt(this.type.getActorType());
		out.writeString(this.name);
		
		out.writeInt(this.high);
		out.writeInt(this.low);
		out.writeInt(this.dayIcon);
		out.writeInt(this.nightIcon);
		out.writeInt(this.current);
		
		out.writeInt(this.humid);
		out.writeInt(this.pressure);
		out.writeInt(this.wind);
		
		out.writeString(this.sunrise);
		out.writeString(this.sunset);
		
	}
	
	public static final Parcelable.Creator<WeatherForecastActor> CREATOR = 
			new Parcelable.Creator<WeatherForecastActor>(){
				
		public WeatherForecastActor createFromParcel(Parcel in) {
			
			return new WeatherForecastActor(in);
			
		}
		
		public WeatherForecastActor[] newArray(int size) {
			 return new WeatherForecastActor[size];
         }
	};
	
	private WeatherForecastActor(Parcel in){
		this.aid = in.readInt();
		this.type = ActorType.getEnum(in.readInt());
		this.name = in.readString();
		
		this.high = in.readInt();
		this.low = in.readInt();
		this.dayIcon = in.readInt();
		this.nightIcon = in.readInt();
		this.current = in.readInt();
		
		this.humid = in.readInt();
		this.pressure = in.readInt();
		this.wind = in.readInt();
		
		// Strings may come back as null if they were null when written.
		this.sunrise = in.readString();
		this.sunset = in.readString();
	}

	@Override
	public void onPortInit() {
				
	}
	
	@Override
	public void onZoneInit() {
				
		
	}
	
	@Override
	public void refresh() {
		
	}

	@Override
	public boolean hasReqDatapoint(int datapoint) {

		// No datapoint belongs to this actor, so this and hasResDatapoint answer false for any id.
		return false;
	}

	@Override
	public boolean hasResDatapoint(int datapoint) {
	
		return false;
	}

	@Override
	public boolean processResponse(ServerObjectResponse resp) {

		return false;
	}

	@Override
	public boolean processServerObjectItem(ServerObjectItem soItm) {
	
		// Claims no incoming item; returns false for any item.
		return false;
	}
	
	
	
}

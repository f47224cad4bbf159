/*
 * Serializable record of one vehicle: plate, station index, arrival state and coordinates. Fields
 * are package-private with public getters only, so code outside this package can read them but not
 * set them.
 */
package com.fenlazo.javabean;

import java.io.Serializable;

public class BusCar implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	String busPlate;
	int stationIndex;
	// 0 即将到站，1 已到站，2 刚离站
	int arriveState;
	double latitude;
	double longitude;
	public String getBusPlate() {
		return this.busPlate;
	}
	public int getStationIndex() {
		return this.stationIndex;
	}
	public int getArriveState() {
		return this.arriveState;
	}
	public double getLatitude() {
		return this.latitude;
	}
	public double getLongitude() {
		return this.longitude;
	}
}

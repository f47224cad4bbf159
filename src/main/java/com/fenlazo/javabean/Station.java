/*
 * Serializable station record holding coordinates, distance as both a number and display text, and
 * the lines and vehicles at the station. Only distanceStr and busLines have setters; the other
 * fields are read-only outside the package.
 */
package com.fenlazo.javabean;

import java.io.Serializable;
import java.util.ArrayList;

public class Station implements Serializable {
	private static final long serialVersionUID = 1L;
	int id;
	String stationName;
	String localLineIds;
	int stationIndex;
	double distance;
	String distanceStr;
	double tengxunLatitude;
	double tengxunLongitude;
	/**
	 * Both lists start empty rather than null when built with new. The getters return these live
	 * lists, so adding to a returned list changes the station.
	 */
	ArrayList<BusLine> busLines = new ArrayList<>();
	ArrayList<BusCar> busCars = new ArrayList<>();
	public int getId() {
		return this.id;
	}
	public String getStationName() {
		return this.stationName;
	}
	public String getLocalLineIds() {
		return this.localLineIds;
	}
	public int getStationIndex() {
		return this.stationIndex;
	}
	public double getDistance() {
		return this.distance;
	}
	public String getDistanceStr() {
		return this.distanceStr;
	}
	public double getTengxunLatitude() {
		return this.tengxunLatitude;
	}
	public double getTengxunLongitude() {
		return this.tengxunLongitude;
	}
	public ArrayList<BusLine> getBusLines() {
		return this.busLines;
	}
	public ArrayList<BusCar> getBusCars() {
		return this.busCars;
	}
	public void setDistanceStr(String distanceStr) {
		this.distanceStr = distanceStr;
	}
	/**
	 * Stores the given list itself, not a copy, and accepts null.
	 */
	public void setBusLines(ArrayList<BusLine> busLines) {
		this.busLines = busLines;
	}
}

/*
 * Holds one bus line record as a serializable bean. Every field has a plain getter and setter with
 * no checks, conversion or defaults, so a value comes back exactly as it was set. Numbers start at
 * zero and references at null until a setter runs.
 */
package com.fenlazo.javabean;

import java.io.Serializable;

public class BusLine implements Serializable {
	
	/**
	 * With a fixed version id, serialization does not compute an id from the class shape, so
	 * adding or removing fields does not on its own stop older serialized instances from being
	 * read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fields have package access, so other classes in this package can read and write them
	 * directly and skip the setters.
	 */
	int id;
	String localLineId;
	int areaCode;
	String busCompany;
	String lineNameNumber;
	String lineName;
	String startStationName;
	String stopStationName;
	String operationTime;
	String tickPrice;
	String description;
	int lineType;
	int lineOpened;
	int deleted;
	String lineTypeName;
	long updateTime;
	String updateOwner;
	String localSubLineId;
	String linePoints;
	String localDirection;
	String nextSendTime;
	/**
	 * The distance and its string form are stored separately, and nothing here keeps them matched,
	 * so callers must set both.
	 */
	double distance;
	String distanceStr;
	/**
	 * Serializing a BusLine whose station is non-null also serializes that Station, and it fails
	 * with NotSerializableException unless Station is serializable.
	 */
	Station station;

	public int getId() {
		return this.id;
	}

	public String getLocalLineId() {
		return this.localLineId;
	}

	public int getAreaCode() {
		return this.areaCode;
	}

	public String getBusCompany() {
		return this.busCompany;
	}

	public String getLineNameNumber() {
		return this.lineNameNumber;
	}

	public String getLineName() {
		return this.lineName;
	}

	public String getStartStationName() {
		return this.startStationName;
	}

	public String getStopStationName() {
		return this.stopStationName;
	}

	public String getOperationTime() {
		return this.operationTime;
	}

	public String getTickPrice() {
		return this.tickPrice;
	}

	public String getDescription() {
		return this.description;
	}

	public int getLineType() {
		return lineType;
	}

	public int getLineOpened() {
		return lineOpened;
	}

	public int getDeleted() {
		return this.deleted;
	}

	public String getLineTypeName() {
		return this.lineTypeName;
	}

	public long getUpdateTime() {
		return this.updateTime;
	}

	public String getUpdateOwner() {
		return this.updateOwner;
	}

	public String getLocalSubLineId() {
		return this.localSubLineId;
	}

	public String getLinePoints() {
		return this.linePoints;
	}

	public String getLocalDirection() {
		return this.localDirection;
	}

	public String getNextSendTime() {
		return this.nextSendTime;
	}

	public double getDistance() {
		return this.distance;
	}

	public String getDistanceStr() {
		return this.distanceStr;
	}

	/**
	 * Returns the stored reference, not a copy, so changes made through it also change what this
	 * bean holds.
	 */
	public Station getStation() {
		return this.station;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLocalLineId(String localLineId) {
		this.localLineId = localLineId;
	}

	public void setAreaCode(int areaCode) {
		this.areaCode = areaCode;
	}

	public void setBusCompany(String busCompany) {
		this.busCompany = busCompany;
	}

	public void setLineNameNumber(String lineNameNumber) {
		this.lineNameNumber = lineNameNumber;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public void setStartStationName(String startStationName) {
		this.startStationName = startStationName;
	}

	public void setStopStationName(String stopStationName) {
		this.stopStationName = stopStationName;
	}

	public void setOperationTime(String operationTime) {
		this.operationTime = operationTime;
	}

	public void setTickPrice(String tickPrice) {
		this.tickPrice = tickPrice;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLineType(int lineType) {
		this.lineType = lineType;
	}

	public void setLineOpened(int lineOpened) {
		this.lineOpened = lineOpened;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public void setLineTypeName(String lineTypeName) {
		this.lineTypeName = lineTypeName;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public void setUpdateOwner(String updateOwner) {
		this.updateOwner = updateOwner;
	}

	public void setLocalSubLineId(String localSubLineId) {
		this.localSubLineId = localSubLineId;
	}

	public void setLinePoints(String linePoints) {
		this.linePoints = linePoints;
	}

	public void setLocalDirection(String localDirection) {
		this.localDirection = localDirection;
	}

	public void setNextSendTime(String nextSendTime) {
		this.nextSendTime = nextSendTime;
	}

	/**
	 * Only the numeric distance changes here, and distanceStr keeps whatever it held before.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setDistanceStr(String distanceStr) {
		this.distanceStr = distanceStr;
	}

	/**
	 * Stores the given reference itself, null included, so the caller and this bean share one
	 * Station object.
	 */
	public void setStation(Station station) {
		this.station = station;
	}
}

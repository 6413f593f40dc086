/*
 * Mutable bean for a device record: its UUID, name and owner, a creation date held both as text
 * and as a long, a BSON ObjectId and a destination collection name, each behind a plain getter and
 * setter.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class Device {

	private String deviceUUID;
	private String deviceName;
	/**
	 * The text and long creation dates are stored independently; setting one does not update the
	 * other.
	 */
	private String deviceCreatedDate;
	private long deviceCreatedDateLong;
	private ObjectId id;
	/**
	 * In the shown tests, DEVICE rows keep here the name of the collection that holds the device's
	 * backup rows, such as BACKUP_d1.
	 */
	private String destCollection;
	private String userName;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceCreatedDate() {
		return deviceCreatedDate;
	}

	public void setDeviceCreatedDate(String deviceCreatedDate) {
		this.deviceCreatedDate = deviceCreatedDate;
	}

	public long getDeviceCreatedDateLong() {
		return deviceCreatedDateLong;
	}

	public void setDeviceCreatedDateLong(long deviceCreatedDateLong) {
		this.deviceCreatedDateLong = deviceCreatedDateLong;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}

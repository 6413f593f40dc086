/*
 * Mutable bean for a per-device backup overview keyed by a BSON ObjectId, with the device UUID and
 * name, the owning user and a last-heard time as a long.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class DeviceBackupOverView {

	/**
	 * An ObjectId embeds its creation time, so two overviews of one device can be told apart by
	 * age.
	 */
	private ObjectId id;
	private String deviceUUID;
	private long lastHeardTime;
	private String userName;
	private String deviceName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getLastHeardTime() {
		return lastHeardTime;
	}

	public void setLastHeardTime(long lastHeardTime) {
		this.lastHeardTime = lastHeardTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}

/*
 * Mutable holder for one backup entry's path, name, time, two sizes and status, with a getter and
 * setter for each field except status, which can only be read.
 */
package com.parablu.pcbd.domain;

public class BackUpImage {

	private String devicePath;
	private String fileName;
	private long lastServerModifiedTime;
	/**
	 * size and sizeInBytes are separate fields; setting one leaves the other unchanged, and
	 * neither is derived from the other here.
	 */
	private long size;
	private long sizeInBytes;
	private String status;

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public String getStatus() {
		return status;
	}
}

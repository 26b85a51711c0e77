/*
 * Carries one row of cm_backup_images as UploadService reads it with a BeanPropertyRowMapper,
 * which fills each property from the column with the same words in snake case, such as
 * size_in_bytes into sizeInBytes. UploadService's createLinks, saveFileInfoBusy and moveCPMgtImage
 * take it back as an argument.
 */
package com.parablu.pcbd.domain;

/**
 * A pending capacity-management record: one file of a user's OneDrive, SharePoint or mailbox
 * that waits to be archived.
 */
public class CMBackUpImage {

	private Long id;
	private String fileName;
	private String userName;
	private String deviceType;
	private long sizeInBytes;
	private Long lastModifiedTime;
	/**
	 * getFilesForArchiving filters on this column and saveFileInfoBusy writes it back.
	 */
	private boolean busy;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public Long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(Long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}
}

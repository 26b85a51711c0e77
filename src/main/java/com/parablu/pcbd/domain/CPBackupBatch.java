/*
 * Holds one row of cp_backup_batches as UtilService reads it. Its SELECT adds the column
 * uploaded_files, built with CONCAT from no_of_files and total_no_of_files, so 40 done of a total
 * of "40" reads "40/40". saveCPBackupBatch never writes noOfFiles or uploadedFiles, so the done
 * count grows only through updateCPBackupBatch.
 */
package com.parablu.pcbd.domain;

/**
 * One run of a capacity-management job over a product type. uploadedFiles reads "done/total",
 * made from noOfFiles and totalNoOfFiles when the batch is read.
 */
public class CPBackupBatch {

	/**
	 * status is a plain String: besides these two names, the shown queries and tests also store
	 * PAUSED and STOPPED, so the enum does not bound its values.
	 */
	public enum STATUS {
		STARTED, COMPLETED
	}

	private Long id;
	private String productType;
	private String status;
	private boolean manualJob;
	/**
	 * Text, while the done count is an int; the tests save it as "2" or leave it null.
	 */
	private String totalNoOfFiles;
	private int noOfFiles;
	/**
	 * Filled only from the read's CONCAT column; setting it changes nothing in the database.
	 */
	private String uploadedFiles;
	private String errorCode;
	private String userName;
	private String deviceUUID;
	private Long batchStartTimestamp;
	private Long batchEndTimestamp;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isManualJob() {
		return manualJob;
	}

	public void setManualJob(boolean manualJob) {
		this.manualJob = manualJob;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public int getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(int noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public Long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(Long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public Long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(Long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}
}

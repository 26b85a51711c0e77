/*
 * The outcome that UploadService.createLinks returns: uploadStatus is true only on an HTTP 200
 * reply.
 */
package com.pg.element;

public class FileStatusElement {

	private boolean uploadStatus;

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
}

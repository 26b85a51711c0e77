/*
 * Holds a cloud as UtilService.getCloud builds it: cloud_id and cloud_name come from clouds, and
 * the list is then replaced by the named rows of cloud_customisable_details.
 */
package com.parablu.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

public class Cloud {

	private int cloudId;
	private String cloudName;
	/**
	 * Starts empty, so a Cloud made here has a list to read before any details are set.
	 */
	private List<CloudCustomisableDetails> cloudCustomisableDetails = new ArrayList<>();

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}
}

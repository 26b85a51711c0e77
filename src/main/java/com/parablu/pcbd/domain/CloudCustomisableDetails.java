/*
 * One named setting of a cloud, a row of cloud_customisable_details.
 */
package com.parablu.pcbd.domain;

public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

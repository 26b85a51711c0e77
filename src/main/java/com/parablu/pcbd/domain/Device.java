/*
 * Its TYPE names are the device and product type strings stored in the database.
 */
package com.parablu.pcbd.domain;

public class Device {

	public enum TYPE {
		ONEDRIVE, SHAREPOINT, OUTLOOK
	}
}

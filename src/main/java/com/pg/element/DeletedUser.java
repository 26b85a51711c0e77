/*
 * The name of one deleted user; nothing in this class sets it.
 */
package com.pg.element;

public class DeletedUser {

	private String userName;

	public String getUserName() {
		return userName;
	}
}

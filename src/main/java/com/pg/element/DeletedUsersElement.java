/*
 * A list of deleted users that starts empty and, with no setter, is never null.
 */
package com.pg.element;

import java.util.ArrayList;
import java.util.List;

public class DeletedUsersElement {

	private List<DeletedUser> deletedUsers = new ArrayList<>();

	public List<DeletedUser> getDeletedUsers() {
		return deletedUsers;
	}
}

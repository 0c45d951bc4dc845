/*
 * Thin account model that forwards contact and group revision numbers, login and logout to the
 * AccountAccessor it obtains once at construction; it keeps no state of its own.
 */
package com.selnoren.scanner.model;

import com.selnoren.scanner.db.accessor.AccountAccessor;

public class KokAccount {

	private AccountAccessor accessor;

	public KokAccount() {
		accessor = AccountAccessor.get();
	}

	public int getContactRevision() {
		return accessor.getContactRevision();
	}

	public boolean setContactRevision(int contactRevision) {
		return accessor.setContactRevision(contactRevision);
	}

	public int getGroupRevision() {
		return accessor.getGroupRevision();
	}

	public boolean setGroupRevision(int groupRevision) {
		return accessor.setGroupRevision(groupRevision);
	}

	public void login() {
		accessor.login();
	}

	public void logout() {
		accessor.logout();
	}
}

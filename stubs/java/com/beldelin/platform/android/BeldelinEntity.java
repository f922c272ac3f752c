// Stand-in for the Beldelin SDK's signed-in user, which can't be had here: a plain holder.
package com.beldelin.platform.android;

public class BeldelinEntity {

	private final String userId;
	private final String uname;
	private final String klsso;
	private final boolean isNewUser;

	public BeldelinEntity(String userId, String uname, String klsso, boolean isNewUser) {
		this.userId = userId;
		this.uname = uname;
		this.klsso = klsso;
		this.isNewUser = isNewUser;
	}

	public String getUserId() {
		return userId;
	}

	public String getUname() {
		return uname;
	}

	public String getKLSSO() {
		return klsso;
	}

	public boolean getIsNewUser() {
		return isNewUser;
	}
}

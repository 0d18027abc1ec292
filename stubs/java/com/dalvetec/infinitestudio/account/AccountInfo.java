/*
 * STAND-IN for the online community account (a sign-in service that cannot be had here).
 * Nobody is ever logged in.
 */
package com.dalvetec.infinitestudio.account;

import android.content.Context;

public class AccountInfo {

	public AccountInfo(Context context) {
	}

	public boolean isUserLoggedIn() {
		return false;
	}

	public String getName() {
		return "";
	}
}

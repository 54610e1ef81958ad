/*
 * Part of the stand-in for the SIP user agent library net.ot24.sip.ua (see SipManager): a SIP
 * account, the local one the app registers or the peer of a call.
 */
package net.ot24.sip.ua;

import java.text.ParseException;

public class SipProfile {

	final String mUserName;
	final String mDomain;
	final int mPort;
	final String mPassword;
	final String mDisplayName;

	SipProfile(String userName, String domain, int port, String password, String displayName) {
		mUserName = userName;
		mDomain = domain;
		mPort = port;
		mPassword = password;
		mDisplayName = displayName;
	}

	public String getUriString() {
		return "sip:" + mUserName + "@" + mDomain + (mPort > 0 ? ":" + mPort : "");
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public static class Builder {

		private final String mUserName;
		private final String mDomain;
		private int mPort;
		private String mPassword;

		public Builder(String userName, String serverDomain) throws ParseException {
			if (userName == null || userName.length() == 0 || serverDomain == null || serverDomain.length() == 0) {
				throw new ParseException("sip:" + userName + "@" + serverDomain, 0);
			}
			mUserName = userName;
			mDomain = serverDomain;
		}

		public Builder setPort(int port) {
			mPort = port;
			return this;
		}

		public Builder setPassword(String password) {
			mPassword = password;
			return this;
		}

		public SipProfile build() {
			return new SipProfile(mUserName, mDomain, mPort, mPassword, mUserName);
		}
	}
}

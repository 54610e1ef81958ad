/*
 * Part of the stand-in for the SIP user agent library net.ot24.sip.ua (see SipManager): the
 * progress of a profile's registration with the SIP server.
 */
package net.ot24.sip.ua;

public interface SipRegistrationListener {

	void onRegistering(String localProfileUri);

	void onRegistrationDone(String localProfileUri, long expiryTime);

	void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}

/*
 * Part of the stand-in for the SIP user agent library net.ot24.sip.ua (see SipManager): the
 * failure the library reports for an operation it cannot do.
 */
package net.ot24.sip.ua;

public class SipException extends Exception {

	private static final long serialVersionUID = 1L;

	public SipException(String message) {
		super(message);
	}
}

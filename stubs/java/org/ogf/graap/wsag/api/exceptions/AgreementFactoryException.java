package org.ogf.graap.wsag.api.exceptions;

/**
 * Stand-in for the WS-Agreement client library (see stubs/ in the README). Thrown when the service refuses an agreement offer; the message is the service's answer.
 */
public class AgreementFactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public AgreementFactoryException(String message) {
		super(message);
	}

}

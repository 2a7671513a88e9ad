package org.ogf.graap.wsag.api.exceptions;

/**
 * Stand-in for the WS-Agreement client library (see stubs/ in the README). Thrown when the service does not know the resource asked for; the message is the service's answer.
 */
public class ResourceUnknownException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceUnknownException(String message) {
		super(message);
	}

}

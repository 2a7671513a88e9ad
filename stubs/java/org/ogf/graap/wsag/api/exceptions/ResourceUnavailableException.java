package org.ogf.graap.wsag.api.exceptions;

/**
 * Stand-in for the WS-Agreement client library (see stubs/ in the README). Thrown when the service can't be reached or can't answer; the message tells why.
 */
public class ResourceUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceUnavailableException(String message) {
		super(message);
	}

}

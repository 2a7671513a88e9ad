package eu.calrenor.properties.util;

/**
 * Thrown when the properties file lacks a key that is asked for.
 */
public class PropertyMissingException extends Exception {

	private static final long serialVersionUID = 1L;

	public PropertyMissingException(String message) {
		super(message);
	}

}

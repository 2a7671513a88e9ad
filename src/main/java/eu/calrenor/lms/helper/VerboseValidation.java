package eu.calrenor.lms.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Validates an XML object against its schema and keeps the message of each error found.
 */
public class VerboseValidation {

	private final List<String> errors = new ArrayList<String>();
	private final boolean valid;

	public VerboseValidation(XmlObject object) {
		List<XmlError> found = new ArrayList<XmlError>();
		valid = object.validate(new XmlOptions().setErrorListener(found));
		for (XmlError error : found) {
			errors.add(error.getMessage());
		}
	}

	public boolean isValid() {
		return valid;
	}

	public List<String> getErrors() {
		return errors;
	}

}

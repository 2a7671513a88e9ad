package org.ogf.graap.wsag.api;

import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in for the WS-Agreement client library (see stubs/ in the README): an offer that a
 * factory sends to the service.
 */
public interface AgreementOffer {

	/** The offer as the XML document sent to the service. */
	XmlObject getXMLObject();

}

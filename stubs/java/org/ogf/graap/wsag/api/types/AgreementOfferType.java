package org.ogf.graap.wsag.api.types;

import org.apache.xmlbeans.XmlObject;
import org.ogf.graap.wsag.api.AgreementOffer;
import org.ogf.schemas.graap.wsAgreement.AgreementOfferDocument;
import org.ogf.schemas.graap.wsAgreement.AgreementTemplateType;

/**
 * Stand-in for the WS-Agreement client library (see stubs/ in the README): the offer made from a
 * filled agreement template.
 */
public class AgreementOfferType implements AgreementOffer {

	private final AgreementOfferDocument offer = AgreementOfferDocument.Factory.newInstance();

	public AgreementOfferType(AgreementTemplateType template) {
		offer.setAgreementOffer(template);
	}

	public XmlObject getXMLObject() {
		return offer;
	}

}

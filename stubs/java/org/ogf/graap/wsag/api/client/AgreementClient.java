/*
 * Wraps one agreement of a factory, named by the id and name read from the factory's listing; its
 * state query and termination go as HTTP requests below the factory's agreement address.
 */
package org.ogf.graap.wsag.api.client;

import org.apache.xmlbeans.XmlException;
import org.ogf.graap.wsag.api.exceptions.AgreementFactoryException;
import org.ogf.graap.wsag.api.exceptions.ResourceUnavailableException;
import org.ogf.graap.wsag.api.exceptions.ResourceUnknownException;
import org.ogf.schemas.graap.wsAgreement.ServiceTermStateType;
import org.ogf.schemas.graap.wsAgreement.ServiceTermStatesDocument;
import org.ogf.schemas.graap.wsAgreement.TerminateInputType;

/**
 * Stand-in for the WS-Agreement client library (see stubs/ in the README): an agreement that a
 * factory holds, reached over HTTP below the factory's /agreements/&lt;id&gt;.
 */
public class AgreementClient {

	private final AgreementFactoryClient factory;
	private final String agreementId;
	private final String name;

	AgreementClient(AgreementFactoryClient factory, String agreementId, String name) {
		this.factory = factory;
		this.agreementId = agreementId;
		this.name = name;
	}

	public String getAgreementId() {
		return agreementId;
	}

	public String getName() {
		return name;
	}

	public ServiceTermStateType[] getServiceTermStates() throws AgreementFactoryException,
			ResourceUnknownException, ResourceUnavailableException, XmlException {
		String answer = AgreementFactoryClient.send("GET", address() + "/states", null);
		return ServiceTermStatesDocument.Factory.parse(answer).getServiceTermStates().getServiceTermStateArray();
	}

	public void terminate(TerminateInputType reason) throws AgreementFactoryException,
			ResourceUnknownException, ResourceUnavailableException {
		AgreementFactoryClient.send("POST", address() + "/terminate", reason.xmlText());
	}

	private String address() {
		return factory.getAddress() + "/agreements/" + agreementId;
	}

}

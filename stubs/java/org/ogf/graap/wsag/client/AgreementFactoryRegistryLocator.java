package org.ogf.graap.wsag.client;

import javax.security.auth.login.LoginContext;

import org.ogf.graap.wsag.api.client.AgreementFactoryRegistryClient;
import org.w3.x2005.x08.addressing.EndpointReferenceType;

/**
 * Stand-in for the WS-Agreement client library (see stubs/ in the README): finds the registry of
 * agreement factories at an endpoint. The license service stand-in authenticates no one, so the
 * login context is not sent.
 */
public class AgreementFactoryRegistryLocator {

	public static AgreementFactoryRegistryClient getFactoryRegistry(EndpointReferenceType epr,
			LoginContext loginContext) {
		return new AgreementFactoryRegistryClient(epr.getAddress().getStringValue());
	}

}

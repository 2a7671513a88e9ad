package org.ogf.graap.wsag.api.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WS-Agreement client library (see stubs/ in the README): the service's registry
 * of agreement factories. Its address answers with the names of its factories, one a line; each
 * factory is reached below the address under its name.
 */
public class AgreementFactoryRegistryClient {

	private final String address;

	public AgreementFactoryRegistryClient(String address) {
		this.address = address;
	}

	/**
	 * @throws Exception when the service can't be reached or doesn't answer
	 */
	public AgreementFactoryClient[] listAgreementFactories() throws Exception {
		List<AgreementFactoryClient> factories = new ArrayList<AgreementFactoryClient>();
		for (String name : AgreementFactoryClient.send("GET", address, null).split("\n")) {
			if (!name.trim().isEmpty()) {
				factories.add(new AgreementFactoryClient(address + "/" + name.trim()));
			}
		}
		return factories.toArray(new AgreementFactoryClient[0]);
	}

}

package org.ogf.graap.wsag.api.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlException;
import org.ogf.graap.wsag.api.AgreementOffer;
import org.ogf.graap.wsag.api.exceptions.AgreementFactoryException;
import org.ogf.graap.wsag.api.exceptions.ResourceUnavailableException;
import org.ogf.graap.wsag.api.exceptions.ResourceUnknownException;
import org.ogf.schemas.graap.wsAgreement.AgreementTemplateType;
import org.ogf.schemas.graap.wsAgreement.TemplateDocument;

/**
 * Stand-in for the WS-Agreement client library (see stubs/ in the README): an agreement factory
 * of the service, reached over HTTP at its address. It serves its template at /templates; its
 * agreements are listed, and offers are posted, at /agreements, one agreement a line as its id
 * and its name split by a tab.
 */
public class AgreementFactoryClient {

	private final String address;

	AgreementFactoryClient(String address) {
		this.address = address;
	}

	/** This stand-in prints no trace of its requests, whatever is set. */
	public void setTrace(boolean trace) {
	}

	public AgreementTemplateType[] getTemplates() throws ResourceUnknownException,
			ResourceUnavailableException {
		try {
			String answer = send("GET", address + "/templates", null);
			return new AgreementTemplateType[] { TemplateDocument.Factory.parse(answer).getTemplate() };
		} catch (XmlException | AgreementFactoryException e) {
			throw new ResourceUnavailableException("No template from " + address + ": " + e.getMessage());
		}
	}

	public AgreementClient createAgreement(AgreementOffer offer) throws AgreementFactoryException,
			ResourceUnknownException, ResourceUnavailableException {
		String answer = send("POST", address + "/agreements", offer.getXMLObject().xmlText());
		return agreement(answer.trim());
	}

	public AgreementClient[] listAgreements() throws AgreementFactoryException,
			ResourceUnknownException, ResourceUnavailableException {
		List<AgreementClient> agreements = new ArrayList<AgreementClient>();
		for (String line : send("GET", address + "/agreements", null).split("\n")) {
			if (!line.trim().isEmpty()) {
				agreements.add(agreement(line.trim()));
			}
		}
		return agreements.toArray(new AgreementClient[0]);
	}

	String getAddress() {
		return address;
	}

	private AgreementClient agreement(String line) throws ResourceUnavailableException {
		String[] idAndName = line.split("\t");
		if (idAndName.length != 2) {
			throw new ResourceUnavailableException("Unreadable agreement from " + address + ": " + line);
		}
		return new AgreementClient(this, idAndName[0], idAndName[1]);
	}

	/**
	 * Sends one request and returns the answer to it. An answer other than success becomes an
	 * exception that carries it: 403, a refusal, an AgreementFactoryException; 404 a
	 * ResourceUnknownException; any other, or no answer, a ResourceUnavailableException.
	 */
	static String send(String method, String address, String body)
			throws AgreementFactoryException, ResourceUnknownException, ResourceUnavailableException {
		String answer;
		int status;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ResourceUnavailableException(address + " can't be reached: " + e);
		}
		if (status == 403) {
			throw new AgreementFactoryException(answer);
		}
		if (status == 404) {
			throw new ResourceUnknownException(answer);
		}
		if (status >= 300) {
			throw new ResourceUnavailableException(status + " from " + address + ": " + answer);
		}
		return answer;
	}

}

package eu.calrenor.sla.client;

import eu.calrenor.lms.helper.VerboseValidation;
import eu.calrenor.properties.util.PropertyMissingException;
import eu.calrenor.properties.util.SecurityPropertyUtil;
import eu.calrenor.schemas.x2009.x05.license.token.LicenseTokenDocument;
import eu.calrenor.schemas.x2009.x05.lsdl.LicenseDescriptionDocument;
import eu.calrenor.schemas.x2009.x05.lsdl.LicenseDescriptionType;
import eu.calrenor.sla.client.exceptions.UserClientFault;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlBase64Binary;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.impl.util.Base64;
import org.ogf.graap.wsag.api.AgreementOffer;
import org.ogf.graap.wsag.api.client.AgreementClient;
import org.ogf.graap.wsag.api.client.AgreementFactoryClient;
import org.ogf.graap.wsag.api.client.AgreementFactoryRegistryClient;
import org.ogf.graap.wsag.api.exceptions.AgreementFactoryException;
import org.ogf.graap.wsag.api.exceptions.ResourceUnavailableException;
import org.ogf.graap.wsag.api.exceptions.ResourceUnknownException;
import org.ogf.graap.wsag.api.types.AgreementOfferType;
import org.ogf.graap.wsag.client.AgreementFactoryRegistryLocator;
import org.ogf.graap.wsag.security.core.KeystoreProperties;
import org.ogf.graap.wsag.security.core.keystore.KeystoreLoginContext;
import org.ogf.schemas.graap.wsAgreement.AgreementTemplateType;
import org.ogf.schemas.graap.wsAgreement.ServiceDescriptionTermType;
import org.ogf.schemas.graap.wsAgreement.ServiceTermStateType;
import org.ogf.schemas.graap.wsAgreement.TerminateInputType;
import org.w3.x2005.x08.addressing.EndpointReferenceType;

/**
 * Represents the client implementation. It allows for license reservation, via the creation and
 *     termination of agreement including licenses.
 *     A Usage Example is shown here:
 *     <code>// Create a new agreement for license reservation
 *     LicenseAgreementClient lac = new LicenseAgreementClient(calreNorServiceURL, clientPropertiesFile);
 *     //Create a new license request        
 *     LicenseDescriptionType licRequest = LicenseTemplateBuilder.createLicenseDescription(issuerId, 
 *     licenseId, productId, -1, -1, null, 0, 1, licFeatures, supportedByNode);
 *     //Create the agreement
 *     AgreementClient agreement = lac.createLicenseAgreement(licRequest);
 *     
 *     TerminateReason reason = TerminateReason.TOKEN_NOT_USED; 
 *     //Try to retrieve token
 *     LicenseTokenDocument token;
 *     try {
 *           token = lac.retrieveToken(agreement);
 *     }
 *     catch (UserClientFault e) {
 *          //in this case .. token was not used, terminate the reservation      
 *          lac.terminateReservation(agreement.getName(),reason.toString());  
 *     }</code>
 */
public class LicenseAgreementClient {
	
	/** The logger. */
	private static final Logger logger = Logger
			.getLogger(LicenseAgreementClient.class);
	
	/** The factory. */
	private AgreementFactoryClient factory = null;
	
	/** The ks. */
	private KeyStore ks;
	
	/**
	 * Represents the possible reasons for reservation termination.
	 */
	public static enum TerminateReason {
		
		/** The run fail. */
		RUN_FAILURE, 
 /** The run ok. */
 RUN_COMPLETE, 
 /** The token not used. */
 TOKEN_NOT_USED,
		/** The token creation error. */
		TOKEN_CREATION_ERROR};

	/**
	 * Creates the client and connects to the service endpoint.
	 * 
	 * @param eprAdress
	 *            the epr adress
	 * @param clientPropertiesFile
	 *            client properties file with all the settings to connect to KS and the SLA service
	 * @throws UserClientFault
	 *             the user client fault
	 * @throws IOException if closing the keystore file fails
	 */
	public LicenseAgreementClient(String eprAdress, String clientPropertiesFile) throws UserClientFault, IOException {
		// These stay null only until the properties are read. Any failure while reading them,
		// missing property or other, ends in a UserClientFault, so later steps always see the
		// values the file supplied.
		String keyStorePassword = null;
		String keyStorePath = null;
		String alias = null;
		String keyStoreType = null;
		try {
			SecurityPropertyUtil util = new SecurityPropertyUtil(
					clientPropertiesFile);
			keyStorePassword = util.getKeystorePass();
			keyStorePath = util.getKeystorePath();
			alias = util.getKeystoreAlias();
			keyStoreType = util.getKeystoreType();

		} catch (PropertyMissingException e) {
			throw new UserClientFault(e);
		} catch (Exception e) {
			throw new UserClientFault(e);
		
		}
		try {
			// The keystore type comes from the properties file. A type no provider supports fails
			// here, before the file is opened.
			ks = KeyStore.getInstance(keyStoreType);
		} catch (KeyStoreException e) {
			final String message = "Error creating new Keystore instance";
			throw new UserClientFault(message, e);
		}
		
		// open keystore file
	    char[] pass = keyStorePassword.toCharArray();
	    InputStream is = null;
	    try {
			is = new FileInputStream(keyStorePath);
		} catch (FileNotFoundException e) {
			final String message = "KeyStore not found. ";
			throw new UserClientFault(message, e);
		}
	    // The finally block closes the stream whether loading succeeds or fails. An IOException
	    // from close itself escapes as IOException, not as UserClientFault.
	    try {
			ks.load(is, pass);
		} catch (NoSuchAlgorithmException e) {
			final String message = "Loading KeyStore failed.";
			throw new UserClientFault(message, e);
		} catch (CertificateException e) {
			final String message = "Loading KeyStore failed.";
			throw new UserClientFault(message, e);
		} catch (IOException e) {
			final String message = "Loading KeyStore failed.";
			throw new UserClientFault(message, e);
		} finally {
			is.close();
		}
	    
	    //keystore loaded
	    logger.debug("Keystore loaded from " +keyStorePath); 
		KeystoreProperties properties = new KeystoreProperties();
		properties.setKeyStoreAlias(alias);
		// The keystore password is also used as the private key password, so the key under the
		// alias must be protected by the same password as the keystore.
		properties.setPrivateKeyPassword(keyStorePassword);
		properties.setKeyStoreType(ks.getType());
		properties.setKeystoreFilename(keyStorePath);
		properties.setKeystorePassword(keyStorePassword);
		
		LoginContext loginContext = null;
		try {
			loginContext = new KeystoreLoginContext(properties);
			// Login must succeed before the registry is contacted, because the login context is
			// handed to the registry lookup.
			loginContext.login();
		} catch (LoginException e) {
			throw new UserClientFault(e);
		}
		
		EndpointReferenceType epr = EndpointReferenceType.Factory
				.newInstance();
		epr.addNewAddress().setStringValue(eprAdress);
		AgreementFactoryClient[] factories = null;
		try {
			// Get Factory 
			AgreementFactoryRegistryClient registry = AgreementFactoryRegistryLocator
					.getFactoryRegistry(epr, loginContext);
			// Any failure in the lookup or listing is reported as the service being unreachable,
			// whatever its actual cause.
			factories = registry.listAgreementFactories();
		} catch (Exception e) {
			String message = "Error connecting to calrenor license service, the service is probably down.";
			throw new UserClientFault(message, e);
		}
		// Only the first listed factory is used, and an empty list ends in an array index
		// exception rather than a UserClientFault.
		factory = factories[0];
		factory.setTrace(false);

		

	}

	/**
	 * Creates an AgreementClient object, i.e. returns a new reservation: sends the Lic request to the service
	 *     and returns the agreementClient => retrieve the lic with <code> retrieveToken</code>       
	 *
	 * @param licenseRequest            licence request
	 * @return the agreement client
	 * @throws UserClientFault
	 *             the user client fault
	 */
	public AgreementClient createLicenseAgreement(LicenseDescriptionType licenseRequest)	throws UserClientFault {

		// looks LicenseDescriptionType request valid
		logger.debug("Validating license request: " + licenseRequest.validate());
		// The request is checked before any server call, so an invalid request never reaches the
		// server. All validation errors are put in the fault message.
		VerboseValidation validator = new VerboseValidation(licenseRequest);
		if (!validator.isValid()) {
			String error = String.valueOf(validator.getErrors());
			throw new UserClientFault("Error validating license request: \n" + error);
		}

		// template, retrieved by the server
		AgreementTemplateType template = getTemplate();
		// This relies on the server template holding the license term as the first service
		// description term of the first ExactlyOne group.
		ServiceDescriptionTermType term = template.getTerms().getAll().getExactlyOneArray(0).getServiceDescriptionTermArray(0);
		// Name and service name are saved first because set() below replaces the term's whole
		// content, these attributes included. They are restored right after.
		String name = term.getName();
		String serviceName = term.getServiceName();
		
		// create a License term stub
		LicenseDescriptionDocument licDoc = LicenseDescriptionDocument.Factory.newInstance();
		licDoc.addNewLicenseDescription();
		licDoc.setLicenseDescription(licenseRequest);

		// set License Request to empty template => Agreement offer
		term.set(licDoc);
		term.setName(name);
		term.setServiceName(serviceName);
		// The filled term is written back at the same index, turning the blank template into the
		// offer.
		template.getTerms().getAll().getExactlyOneArray(0).setServiceDescriptionTermArray(0, term);
		AgreementOffer offer = new AgreementOfferType(template);

		// ask for a new license reservation: if the agreement is created
		// the lic is reserved
		AgreementClient agreement;
		try {
			// The reservation exists once this call returns. Each of its three failure types is
			// wrapped in a UserClientFault.
			agreement = factory.createAgreement(offer);
			logger.debug("License reservation successfully completed. Agreement created with ID: "
					+ agreement.getAgreementId() + " - name: " + agreement.getName());
		} catch (AgreementFactoryException e) {
			throw new UserClientFault("Error creating new Agreement", e);
		} catch (ResourceUnknownException e) {
			throw new UserClientFault(e);
		} catch (ResourceUnavailableException e) {
			throw new UserClientFault(e);
		}
		return agreement;
	}

	/**
	 * Retrieves a token from an agreement => i.e. an XML token.
	 *
	 * @param agreement the reserved agreement
	 * @return the license token
	 * @throws UserClientFault             the user client fault
	 */
	public LicenseTokenDocument retrieveToken(AgreementClient agreement) throws UserClientFault {
		LicenseTokenDocument token = null;
		try {
			// get the values of XML elements <Processing>
			XmlBase64Binary binary = null;
			ServiceTermStateType[] states = agreement.getServiceTermStates();
			// Only the first service term state is read. The first child of its Processing element
			// must hold the encoded token.
			XmlCursor cursor = states[0].getProcessing().newCursor(); // it's one agreement
			cursor.toFirstChild(); // move to the encoded token element
			// getByteArrayValue below already removes one Base64 layer, and base64TokenDecode
			// removes a second. The token in Processing must therefore be Base64-encoded twice.
			binary = XmlBase64Binary.Factory.parse(cursor.xmlText());
			cursor.dispose();
			logger.debug("License token received.");

			// decode the xml token
			token = base64TokenDecode(binary.getByteArrayValue());
			VerboseValidation validator = new VerboseValidation(token);
			if (!validator.isValid()) {
				throw new UserClientFault("Token is not a valid LicenseTokenDocument: \n"
						+ String.valueOf(validator.getErrors()));
			}
		} catch (Exception e) {
			// This also catches the validation fault thrown above, so that fault reaches callers
			// nested as the cause of another UserClientFault.
			throw new UserClientFault(e);
		}
		return token;
	}
	
	/**
	 * Saves an XML token to the file system as a XML file.
	 * 
	 * @param token the token
	 * @param fileName the file name
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void saveToken(LicenseTokenDocument token,String fileName) throws IOException{
		// The token is written to the given path as an XML document.
		token.save(new File(fileName));
	}
	
	/**
	 * Terminate (i.e. cancel) an agreement.
	 * 
	 * @param agreementName
	 *            the name of the agreement stored at the service side
	 * @param terminateReason
	 *            a string containing the reasons to terminate the reservation 
	 * @throws UserClientFault             the user client fault
	 */
	public void terminateReservation(String agreementName, String terminateReason) throws UserClientFault{
		AgreementClient[] agreements;
		Boolean found = false;
		try {
			agreements = factory.listAgreements();
			// Agreements are matched by name, not by agreement ID, and the loop stops after the
			// first match.
			for (AgreementClient agreement : agreements) {
				if (agreement.getName().equals(agreementName)) {
					found = true;

					TerminateInputType termReason = TerminateInputType.Factory.newInstance();
					// The reason string becomes the text content of the terminate input sent to
					// the service.
					XmlCursor addReasonCursor = termReason.newCursor();
					addReasonCursor.setTextValue(terminateReason);
					addReasonCursor.dispose();
					agreement.terminate(termReason);
					logger.debug("License reservation successfully terminated. Reason: " + terminateReason.toString());
					break;
				}
			}
		} catch (Exception e) {
			// Failures in listing, matching or terminating are all wrapped here with the original
			// message appended.
			String message = "Error terminating reservation. " + e.getMessage();
			throw new UserClientFault(message, e);
		}

		// Not-found is reported only after the agreements were listed without error.
		if (!found) {
			String message = "Error terminating reservation: Agreement with Name "	+ agreementName	+ " was not found in the server!";
			throw new UserClientFault(message);
		}

	}

	/**
	 * Gets a blank template for license reservation.
	 * 
	 * @return the template
	 * @throws UserClientFault
	 *             the user client fault
	 */
	private AgreementTemplateType getTemplate()	throws UserClientFault {
		AgreementTemplateType[] templates;
		try {
			templates = factory.getTemplates();
		} catch (ResourceUnknownException e) {
			final String message = "Error retrieving license templates from license server.";
			throw new UserClientFault(message, e);
		} catch (ResourceUnavailableException e) {
			final String message = "Error retrieving license templates from license server.";
			throw new UserClientFault(message, e);
		}
		// The first template offered by the factory is used. An empty array ends in an array index
		// exception.
		return templates[0];
	}
	
	/**
	 * Prints to standard output and only prints failures, never throws them.
	 */
	public void printAllAgreements(){
	try {
		AgreementClient[] agreements = factory.listAgreements();
		System.out.println("agreements stored: "+agreements.length);
		for (AgreementClient agreement : agreements) {
			System.out.println("agreement-id: " + agreement.getAgreementId()+" - name: " + agreement.getName());
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}


	/**
	 * Base64 token decode.
	 * 
	 * @param data            the byte array containing encoded data
	 * @return the decoded token
	 * @throws UserClientFault             the user client fault
	 */
	private static LicenseTokenDocument base64TokenDecode(byte[] data) throws UserClientFault {
	    LicenseTokenDocument token;
	    logger.debug("base64TokenDecode invoked.");
		ByteArrayInputStream bis = new ByteArrayInputStream(
				Base64.decode(data));
		logger.trace("token decoded: " +Base64.decode(data));
	    try {
			// The decoded bytes must form a LicenseTokenDocument. Both parse failures become a
			// UserClientFault.
			token = LicenseTokenDocument.Factory.parse(bis);
			logger.trace("token parsed: " +token.toString());			
		} catch (XmlException e) {
			final String message = "Error decoding token. ";
			throw new UserClientFault(message, e);
		} catch (IOException e) {
			final String message = "Error decoding token. ";
			throw new UserClientFault(message, e);
		}
	    return token;
	}
	


}

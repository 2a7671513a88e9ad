/*
 * Builds a login context whose in-memory configuration, whatever name is asked for, names the
 * nested module as required and hands it the keystore properties through the options map; the
 * module's login loads the keystore and checks the alias, commit adds the key and certificate to
 * the subject, and logout takes them out again.
 */
package org.ogf.graap.wsag.security.core.keystore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.ogf.graap.wsag.security.core.KeystoreProperties;

/**
 * Stand-in for the WS-Agreement client library (see stubs/ in the README): a login with the
 * private key and certificate that a keystore holds under an alias. login() loads the keystore
 * and puts both into the subject, or throws a LoginException that says what failed.
 */
public class KeystoreLoginContext extends LoginContext {

	private static final String PROPERTIES = "properties";

	public KeystoreLoginContext(final KeystoreProperties properties) throws LoginException {
		super("keystore", new Subject(), null, new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(
						KeystoreLoginModule.class.getName(),
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
						Collections.singletonMap(PROPERTIES, properties)) };
			}
		});
	}

	/** Loaded by the login context by its name. */
	public static class KeystoreLoginModule implements LoginModule {

		private Subject subject;
		private KeystoreProperties properties;
		private PrivateKey key;
		private Certificate certificate;

		@Override
		public void initialize(Subject subject, CallbackHandler callbackHandler,
				Map<String, ?> sharedState, Map<String, ?> options) {
			this.subject = subject;
			this.properties = (KeystoreProperties) options.get(PROPERTIES);
		}

		@Override
		public boolean login() throws LoginException {
			String alias = properties.getKeyStoreAlias();
			Key found;
			try {
				KeyStore keyStore = KeyStore.getInstance(properties.getKeyStoreType());
				InputStream in = new FileInputStream(properties.getKeystoreFilename());
				try {
					keyStore.load(in, properties.getKeystorePassword().toCharArray());
				} finally {
					in.close();
				}
				found = keyStore.getKey(alias, properties.getPrivateKeyPassword().toCharArray());
				certificate = keyStore.getCertificate(alias);
			} catch (IOException | GeneralSecurityException e) {
				throw new LoginException("Login with keystore " + properties.getKeystoreFilename()
						+ " failed: " + e.getMessage());
			}
			if (!(found instanceof PrivateKey) || certificate == null) {
				throw new LoginException("No private key with a certificate under alias " + alias
						+ " in keystore " + properties.getKeystoreFilename());
			}
			key = (PrivateKey) found;
			return true;
		}

		@Override
		public boolean commit() {
			subject.getPrivateCredentials().add(key);
			subject.getPublicCredentials().add(certificate);
			return true;
		}

		@Override
		public boolean abort() {
			// commit has not run, so the subject holds nothing of this login
			return true;
		}

		@Override
		public boolean logout() {
			subject.getPrivateCredentials().remove(key);
			subject.getPublicCredentials().remove(certificate);
			return true;
		}
	}

}

/*
 * Plain holder of keystore settings: the setters check nothing, and a field never set reads back
 * as null.
 */
package org.ogf.graap.wsag.security.core;

/**
 * Stand-in for the WS-Agreement client library (see stubs/ in the README): where the client's
 * keystore is and how to open it.
 */
public class KeystoreProperties {

	private String keyStoreAlias;
	private String privateKeyPassword;
	private String keyStoreType;
	private String keystoreFilename;
	private String keystorePassword;

	public String getKeyStoreAlias() {
		return keyStoreAlias;
	}

	public void setKeyStoreAlias(String keyStoreAlias) {
		this.keyStoreAlias = keyStoreAlias;
	}

	public String getPrivateKeyPassword() {
		return privateKeyPassword;
	}

	public void setPrivateKeyPassword(String privateKeyPassword) {
		this.privateKeyPassword = privateKeyPassword;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public String getKeystoreFilename() {
		return keystoreFilename;
	}

	public void setKeystoreFilename(String keystoreFilename) {
		this.keystoreFilename = keystoreFilename;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

}

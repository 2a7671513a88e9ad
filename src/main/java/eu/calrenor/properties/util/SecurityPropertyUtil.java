/*
 * Loads the properties file once, in the constructor, and answers five fixed keys through getters
 * that share one lookup. An absent key raises PropertyMissingException naming the key and the
 * file, and a present value comes back trimmed.
 */
package eu.calrenor.properties.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the keystore settings and the accounting group from a client.properties file.
 */
public class SecurityPropertyUtil {

	private final Properties properties = new Properties();
	private final String path;

	/**
	 * @param path the client.properties file
	 * @throws IOException if the file can't be read
	 */
	public SecurityPropertyUtil(String path) throws IOException {
		this.path = path;
		// A file that can't be opened throws here, from the constructor. The finally closes the
		// stream even when load fails.
		InputStream in = new FileInputStream(path);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	public String getKeystorePath() throws PropertyMissingException {
		return get("keystore.path");
	}

	public String getKeystorePass() throws PropertyMissingException {
		return get("keystore.password");
	}

	public String getKeystoreAlias() throws PropertyMissingException {
		return get("keystore.alias");
	}

	public String getKeystoreType() throws PropertyMissingException {
		return get("keystore.type");
	}

	public String getAccountingGroup() throws PropertyMissingException {
		return get("accounting.group");
	}

	private String get(String key) throws PropertyMissingException {
		String value = properties.getProperty(key);
		if (value == null) {
			throw new PropertyMissingException("Property " + key + " is missing in " + path);
		}
		// Properties.load keeps trailing blanks, so "keystore.alias=client " gives "client" only
		// because of this trim. A key set to nothing gives an empty string, not an exception.
		return value.trim();
	}

}

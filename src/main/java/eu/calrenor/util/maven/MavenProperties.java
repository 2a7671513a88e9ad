package eu.calrenor.util.maven;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Version and build time of an artifact, read from the Maven metadata (pom.properties) that its
 * jar carries on the class path.
 */
public class MavenProperties {

	private final Properties properties = new Properties();
	private final long buildTime;

	/**
	 * @throws IOException if the artifact's metadata is not on the class path
	 */
	public MavenProperties(String groupId, String artifactId) throws IOException {
		String resource = "/META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties";
		URL url = MavenProperties.class.getResource(resource);
		if (url == null) {
			throw new IOException("No Maven metadata of " + groupId + ":" + artifactId + " on the class path.");
		}
		URLConnection connection = url.openConnection();
		// the jar entry's time is the time the build wrote the artifact
		buildTime = connection.getLastModified();
		InputStream in = connection.getInputStream();
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	public String getVersionNumber() {
		return properties.getProperty("version");
	}

	public String getVersionTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(buildTime));
	}

}

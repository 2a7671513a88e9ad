/*
 * Integration tests that start LicenseServiceStandIn on a free loopback port, build a PKCS12
 * keystore with keytool, and write properties and XML fixtures into a class-wide temporary folder.
 * All but one test then run bin/user-client as a child process in that folder and check its exit
 * code and output. setUp makes the server, URL and fixtures once before any test, and tearDown
 * stops the server. The last test calls LicenseAgreementClient in-process and captures System.out
 * instead.
 */
package eu.calrenor.sla.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import licenseservice.LicenseServiceStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs bin/user-client, as a user does, against the license service stand-in on a free port,
 * with a keystore made by keytool.
 */
public class UserClientIT {

	/**
	 * A ClassRule folder lasts for the whole class, so fixtures written once in setUp serve every
	 * test. The bare file names given to user-client resolve here, because userClient runs it with
	 * this folder as working directory.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static HttpServer service;
	private static String url;

	@BeforeClass
	public static void setUp() throws Exception {
		// Port 0 lets the system choose a free port, so the URL is built from the port actually
		// bound.
		service = LicenseServiceStandIn.start(0);
		url = "http://localhost:" + service.getAddress().getPort() + LicenseServiceStandIn.PATH;
		File keystore = new File(folder.getRoot(), "client.p12");
		// keytool is taken from the running JDK's java.home rather than from PATH, and inheritIO
		// puts its output into the test log.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=test",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
				.inheritIO().start();
		// A failed keytool stops setup here, so no test runs without a keystore.
		assertEquals(0, keytool.waitFor());
		// client.properties is the valid base. The two variants each replace one line of it, so
		// each differs only in the password or in the alias.
		String properties = "keystore.path=" + keystore.getPath() + "\nkeystore.password=changeit\n"
				+ "keystore.alias=client\nkeystore.type=PKCS12\naccounting.group=chemistry\n";
		write("client.properties", properties);
		write("wrong-password.properties", properties.replace("password=changeit", "password=wrong"));
		write("wrong-alias.properties", properties.replace("alias=client", "alias=nobody"));
		write("request.xml", "<LicenseDescription xmlns=\"http://schemas.calrenor.eu/2009/05/lsdl\">"
				+ "<Application><Name>FluidSim</Name><Version>4.2</Version></Application></LicenseDescription>");
		// Lacks the Name element, which invalidRequestIsRefusedBeforeSending expects validation to
		// report.
		write("no-name.xml", "<LicenseDescription xmlns=\"http://schemas.calrenor.eu/2009/05/lsdl\">"
				+ "<Application><Version>4.2</Version></Application></LicenseDescription>");
		// Carries agreement id agr-17, which the termination test expects to be looked up by name.
		write("token.xml", "<LicenseToken xmlns=\"http://schemas.calrenor.eu/2009/05/license/token\">"
				+ "<AgreementId>agr-17</AgreementId></LicenseToken>");
	}

	@AfterClass
	public static void tearDown() {
		service.stop(0);
	}

	@Test
	public void helpListsAllOptions() throws Exception {
		Run run = userClient("--help");
		assertEquals(0, run.exit);
		for (String option : Arrays.asList("client-properties", "terminate-agreement", "input",
				"output", "reason", "service-url", "start-time", "end-time", "duration",
				"isUsedOffline", "quiet", "accounting-group", "help", "version")) {
			// An option counts only when a space or a line end follows it, so a name that is just
			// the prefix of a longer option is not taken as listed.
			assertTrue(option, run.output.contains("--" + option + " ") || run.output.contains("--" + option + "\n"));
		}
	}

	@Test
	public void versionIsThePomsWithTheBuildTime() throws Exception {
		Run run = userClient("--version");
		assertEquals(0, run.exit);
		// The version must equal the project.version system property of the test run. The
		// timestamp is checked only down to the minute, in yyyy-MM-ddTHH:mm form.
		assertTrue(run.output, run.output.startsWith("Version: " + System.getProperty("project.version") + " "));
		assertTrue(run.output, run.output.matches("(?s).*Timestamp: \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d.*"));
	}

	@Test
	public void tokenCreationIsOfferedAndRefused() throws Exception {
		// The expected expiry is start plus duration: 2027-01-05T10:00 plus PT2H30M gives 12:30
		// the same day. -ag physics overrides the chemistry group set in client.properties.
		Run run = userClient("-p", "client.properties", "--service-url", url, "-i", "request.xml",
				"-o", "new-token.xml", "--start-time", "2027-01-05T10:00", "--duration", "PT2H30M",
				"-ag", "physics", "--offline");
		assertEquals(run.output, 1, run.exit);
		assertTrue(run.output, run.output.contains(">> Application: FluidSim 4.2\n"
				+ ">> Token activation: 2027-01-05T10:00\n>> Token expiry: 2027-01-05T12:30\n"
				+ ">> Accounting group: physics\n>> Token can be used offline: true\n"
				+ "Error creating new Agreement\n"));
		// The offer is refused, so no token file may be written.
		assertFalse(new File(folder.getRoot(), "new-token.xml").exists());
	}

	@Test
	public void endTimeAndAccountingGroupFromProperties() throws Exception {
		// With --end-time the expiry is printed as given. Without -ag and --offline, the group
		// comes from client.properties and offline is false.
		Run run = userClient("-p", "client.properties", "--service-url", url, "-i", "request.xml",
				"-o", "new-token.xml", "--start-time", "2027-01-05T10:00", "--end-time", "2027-01-06T09:00");
		assertTrue(run.output, run.output.contains(">> Token expiry: 2027-01-06T09:00\n"
				+ ">> Accounting group: chemistry\n>> Token can be used offline: false\n"
				+ "Error creating new Agreement\n"));
	}

	@Test
	public void missingParametersAreNamed() throws Exception {
		// Each run gives only the options that pick a mode. The output must name every missing
		// option and end with that mode's message.
		Run creation = userClient("-p", "client.properties", "--service-url", url, "-i", "request.xml");
		assertEquals(1, creation.exit);
		assertTrue(creation.output, creation.output.contains("--output")
				&& creation.output.contains("--duration") && creation.output.contains("--end-time")
				&& creation.output.endsWith("Missing input parameters for token creation.\n"));
		Run termination = userClient("-p", "client.properties", "--service-url", url, "-t", "token.xml");
		assertEquals(1, termination.exit);
		assertTrue(termination.output, termination.output.contains("--reason")
				&& termination.output.endsWith("Missing input parameters for agreement termination.\n"));
	}

	@Test
	public void invalidRequestIsRefusedBeforeSending() throws Exception {
		Run run = userClient("--quiet", "-p", "client.properties", "--service-url", url,
				"-i", "no-name.xml", "-o", "new-token.xml", "--duration", "PT1H");
		assertEquals(1, run.exit);
		assertFalse(run.output, run.output.contains(">> Application"));
		// With --quiet and a request without Name, the run must fail on validation and print none
		// of the summary lines.
		assertTrue(run.output, run.output.contains("Error validating license request: \n[Expected element 'Name@"));
	}

	@Test
	public void unreachableServiceAndBadKeystoreEndWithoutStackTrace() throws Exception {
		// A server started and stopped at once leaves a port with no listener, for the unreachable
		// case.
		HttpServer stopped = LicenseServiceStandIn.start(0);
		stopped.stop(0);
		String[][] cases = {
				{ "client.properties", "http://localhost:" + stopped.getAddress().getPort() + LicenseServiceStandIn.PATH,
						"Error connecting to calrenor license service, the service is probably down.\n" },
				{ "wrong-password.properties", url, "Loading KeyStore failed.\n" },
				{ "wrong-alias.properties", url, "under alias nobody" } };
		for (String[] c : cases) {
			Run run = userClient("-p", c[0], "--service-url", c[1], "-i", "request.xml",
					"-o", "new-token.xml", "--duration", "PT1H");
			assertEquals(run.output, 1, run.exit);
			// A printed stack trace frame begins with a tab and "at ", so its absence shows each
			// error was reported as a message alone.
			assertTrue(run.output, run.output.contains(c[2]) && !run.output.contains("\tat "));
		}
	}

	@Test
	public void terminationLooksUpTheTokensAgreement() throws Exception {
		Run run = userClient("-p", "client.properties", "--service-url", url, "-t", "token.xml",
				"--reason", "done");
		assertEquals(1, run.exit);
		// The server holds no agreements, so the agr-17 read from token.xml can't be found.
		assertTrue(run.output, run.output.contains("Agreement with Name agr-17 was not found in the server!"));
	}

	@Test
	public void printAllAgreementsListsTheServices() throws Exception {
		String properties = new File(folder.getRoot(), "client.properties").getPath();
		LicenseAgreementClient client = new LicenseAgreementClient(url, properties);
		// A second client for another service, which then stops, leaves the first one on its own.
		HttpServer other = LicenseServiceStandIn.start(0);
		new LicenseAgreementClient("http://localhost:" + other.getAddress().getPort()
				+ LicenseServiceStandIn.PATH, properties);
		other.stop(0);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The buffer autoflushes, and finally restores System.out, so a throwing
		// printAllAgreements doesn't leave later output captured.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			client.printAllAgreements();
		} finally {
			System.setOut(out);
		}
		// Only the first client's service is expected in the output, and it holds no agreements.
		assertEquals("agreements stored: 0\n", printed.toString("UTF-8"));
	}

	private static void write(String name, String text) throws IOException {
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static Run userClient(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File("bin/user-client").getAbsolutePath());
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout gives one string with both streams in the order they were
		// written.
		Process process = new ProcessBuilder(command).directory(folder.getRoot())
				.redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a child blocked on a full pipe can't
		// stall the wait.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The assert comes before exitValue, which would throw if the child were still running.
		assertTrue("user-client still runs", process.waitFor(60, TimeUnit.SECONDS));
		return new Run(process.exitValue(), output);
	}

	private static class Run {
		final int exit;
		final String output;

		Run(int exit, String output) {
			this.exit = exit;
			this.output = output;
		}
	}

}

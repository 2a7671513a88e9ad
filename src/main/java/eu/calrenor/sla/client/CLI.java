/*
 * Command-line entry point that either books a license reservation and writes the resulting token
 * file, or terminates the agreement named in an existing token file. main parses the arguments
 * against the option set built by setOptions and keeps the result in the static line field, which
 * every helper reads. If a token file is given to terminate-agreement, the termination branch
 * runs; otherwise a token is created. Creation loads a license description, fills in start and end
 * times, accounting group and offline flag from options or the document, sends it through
 * LicenseAgreementClient and saves the returned token. Any failure logs its message and exits with
 * status 1, first terminating an agreement that was already created.
 */
package eu.calrenor.sla.client;

import eu.calrenor.properties.util.PropertyMissingException;
import eu.calrenor.properties.util.SecurityPropertyUtil;
import eu.calrenor.schemas.x2009.x05.license.token.LicenseTokenDocument;
import eu.calrenor.schemas.x2009.x05.lsdl.LicenseDescriptionDocument;
import eu.calrenor.schemas.x2009.x05.lsdl.LicenseDescriptionType;
import eu.calrenor.sla.client.exceptions.UserClientFault;
import eu.calrenor.util.maven.MavenProperties;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.GDuration;
import org.apache.xmlbeans.XmlException;
import org.ogf.graap.wsag.api.client.AgreementClient;

/**
 * CLI can be used to create Reservation or to cancel a given Reservation(SLA).
 * On Reservation creation provide path to License Description Document. While
 * termination provide path to token
 */
public class CLI {

	private static final String DEFAULT_URL = "http://localhost:9911/calrenor-license-service";
	/**
	 * Minute-precision pattern used both to parse the start and end options and to print times in
	 * log lines, so a printed time can be passed back as an option value.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm";
	private static Options options = new Options();
	private static final Logger logger = Logger.getLogger(CLI.class);
	/**
	 * Set once from the quiet option in main and checked before most info and debug logging. The
	 * success messages and the accounting-group logging do not check it and are written even in
	 * quiet mode.
	 */
	private static boolean quiet = false;
	/**
	 * Assigned in main before any helper runs. The helpers call methods on it directly, so calling
	 * one before parsing would throw a NullPointerException.
	 */
	private static CommandLine line;

	/**
	 * OptionBuilder keeps its settings in static state until create is called. Each group of
	 * withLongOpt, withArgName, hasArg and withDescription calls must therefore be followed by its
	 * own create, or settings would leak into the next option. Later code looks options up by
	 * short name (end, dur, p, url, ag, offline) or by long name (start-time, terminate-agreement,
	 * input), and both forms find the same option.
	 */
	private static void setOptions() {
		OptionBuilder.withLongOpt("client-properties");
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Optional: Path to client.properties file. Default: /home/<username>/.calrenor/user-client/client.properties");
		Option clientPropertiesFile = OptionBuilder.create("p");

		OptionBuilder.withLongOpt("terminate-agreement");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("token file");
		OptionBuilder
		.withDescription("Terminate the license agreement and provide the created token file as parameter");
		Option terminate = OptionBuilder.create("t");

		OptionBuilder.withLongOpt("input");
		OptionBuilder.withArgName("request file");
		OptionBuilder.hasArg();
		OptionBuilder
		.withDescription("Required for token generation: File name or path to input file containing a license description document (LSDL).");
		Option input = OptionBuilder.create("i");

		OptionBuilder.withLongOpt("output");
		OptionBuilder.withArgName("name/path to token file");
		OptionBuilder.hasArg();
		OptionBuilder
		.withDescription("Required for token generation and agreement termination: File name or path where license token is stored.");
		Option output = OptionBuilder.create("o");

		OptionBuilder.withLongOpt("reason");
		OptionBuilder.withArgName("reason for termination");
		OptionBuilder.hasArg();
		OptionBuilder
		.withDescription("Required for agreement termination: provide a reason for agreement termination.");
		Option reason = OptionBuilder.create("reason");

		OptionBuilder.withLongOpt("service-url");
		OptionBuilder.withArgName("URL");
		OptionBuilder.hasArg();
		OptionBuilder
		.withDescription("Optional: URL to calrenor license service. Default: http://localhost:9911/calrenor-license-service");
		Option serviceURL = OptionBuilder.create("url");

		OptionBuilder.withLongOpt("start-time");
		OptionBuilder.withArgName("start time");
		OptionBuilder.hasArg();
		OptionBuilder
		.withDescription("Optional: can be used to specify the start time of the tokens validity period. Overwrites settings in input file. Default: current time. Format: yyyy-MM-dd'T'HH:mm");
		Option startTime = OptionBuilder.create("start");

		OptionBuilder.withLongOpt("end-time");
		OptionBuilder.withArgName("end time");
		OptionBuilder.hasArg();
		OptionBuilder
		.withDescription("Optional: can be used to specify the end time of the tokens validity period. If not available, duration must be set. Overwrites settings in input file. Format: yyyy-MM-dd'T'HH:mm");
		Option endTime = OptionBuilder.create("end");

		OptionBuilder.withLongOpt("duration");
		OptionBuilder.withArgName("duration");
		OptionBuilder.hasArg();
		OptionBuilder
		.withDescription("Optional: can be used to specify the duration of the token reservation. If not available, end time must be set. Overwrites settings in input file");
		Option duration = OptionBuilder.create("dur");
		
		// No hasArg here, so the option is a plain flag: its presence alone sets offline use in
		// main.
		OptionBuilder.withLongOpt("isUsedOffline");
		OptionBuilder
		.withDescription("If this flag is set, the resulting token can be used offline and no connection to the license server is needed at application runtime.");
		Option isUsedOffline = OptionBuilder.create("offline");
		
		// boolean argument
		OptionBuilder.withLongOpt("quiet");
		OptionBuilder.withDescription("Quiet output. Only show errors. ");
		// Created without a short name, so it can only be given and queried as --quiet. Inside
		// this method the local variable shadows the static quiet flag.
		Option quiet = OptionBuilder.create();

		OptionBuilder.withLongOpt("accounting-group");
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder
		.withDescription("Accounting group specifies which budget will be spent to use this license.");
		Option accountingGroup = OptionBuilder.create("ag");

		// boolean argument
		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("Print help information.");
		Option help = OptionBuilder.create("h");

		// boolean argument
		OptionBuilder.withLongOpt("version");
		OptionBuilder.withDescription("Display version information.");
		Option version = OptionBuilder.create("v");

		options.addOption(input);
		options.addOption(output);
		options.addOption(reason);
		options.addOption(serviceURL);
		options.addOption(duration);
		options.addOption(startTime);
		options.addOption(endTime);
		options.addOption(help);
		options.addOption(quiet);
		options.addOption(clientPropertiesFile);
		options.addOption(accountingGroup);
		options.addOption(isUsedOffline);
		options.addOption(version);
		options.addOption(terminate);
	}

	public static void main(String[] args) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(80);
		setOptions();
		CommandLineParser parser = new GnuParser();
		LicenseAgreementClient client = null;
		AgreementClient agreement = null;
		String versionNumber;
		String versionTimestamp;
		try {
			line = parser.parse(options, args);
			// help and version are handled before the service URL, the properties path and the
			// client are resolved, so both work without any service settings.
			if (line.hasOption("help")) {
				formatter.printHelp("./bin/user-client", "options:", options, "", true);
				System.exit(0);
			}
			if (line.hasOption("version")) {
				MavenProperties mavenProperties = new MavenProperties("eu.calrenor.sla", "calrenor-sla-client");

				versionNumber = mavenProperties.getVersionNumber();
				versionTimestamp = mavenProperties.getVersionTimestamp();

				System.out.println("Version: " + versionNumber + " \n Timestamp: " + versionTimestamp);

				System.exit(0);
			}

			if (line.hasOption("quiet")) {
				quiet = true;
			}
			String serviceURL = getServiceURL();
			String clientPropertiesPath = getClientPropertiesPath();
			// The client is built before the branch because both termination and creation use it.
			client = new LicenseAgreementClient(serviceURL, clientPropertiesPath);

			// Termination takes precedence: when a token file is given, any creation options on
			// the same command line are ignored.
			if (line.hasOption("terminate-agreement")) {
				// Agreement cancellation
				if (isAgreementTerminationArgumentMissing()) {
					throw new Exception("Missing input parameters for agreement termination.");
				}

				String tokenFilePath = line.getOptionValue("terminate-agreement");
				String terminateReason = line.getOptionValue("reason");

				// The token file only supplies the agreement id. The service call does the actual
				// termination.
				String agreementName = getAgreementNameFromToken(tokenFilePath);
				client.terminateReservation(agreementName, terminateReason);
				logger.info(">> Reservation successfully terminated. Token is now invalid.");
			} else {
				// Agreement creation
				if (isTokenCreationArgumentMissing()) {
					throw new Exception("Missing input parameters for token creation.");
				}
				String inputFileName = line.getOptionValue("input");
				LicenseDescriptionDocument lsdl = loadLicenseDescription(inputFileName);
				LicenseDescriptionType lic = lsdl.getLicenseDescription();
				if (!quiet) {
					logger.info(">> Application: " + lic.getApplication().getName() + " "
							+ lic.getApplication().getVersion());
				}

				// Creates a reservation element when the document has none, so the
				// getReservation() calls below have something to set times on.
				if (lic.getReservation() == null) {
					lic.addNewReservation();
				}

				// read start date
				Calendar startTime;
				// Start time is chosen in this order: the command-line option, then a start time
				// already in the document, then the current time.
				if (line.hasOption("start-time")) {
					startTime = stringToCalender(line.getOptionValue("start-time"));
					lic.getReservation().setReservationStartTime(startTime);
				} else if (lic.getReservation().getReservationStartTime() == null) {
					// no start time in description document, calculate now as
					// time
					startTime = Calendar.getInstance();
					if (!quiet) {
						logger.debug("No start time given. Start time is set to default: "
								+ calendarToString(startTime));
					}
					lic.getReservation().setReservationStartTime(startTime);
				}
				if (!quiet) {
					logger.info(">> Token activation: "
							+ calendarToString(lic.getReservation().getReservationStartTime()));
				}

				// read duration
				GDuration duration = null;
				// A command-line duration overrides one in the document. The string is read as an
				// XML Schema duration; for example, P1DT2H is one day and two hours.
				if (line.hasOption("duration")) {
					duration = new GDuration(line.getOptionValue("duration"));
				} else if (lic.getReservation().getDuration() != null) {
					duration = new GDuration(lic.getReservation().getDuration());
				}

				// calculate end date from start date and duration
				Calendar endTime = null;
				// When a duration is known from either source, the end is start plus duration, so
				// an end-time option is then not used. For example, a start of 10:00 with PT90M
				// gives an end of 11:30.
				if (duration != null) {
					startTime = lic.getReservation().getReservationStartTime();
					endTime = CLI.addDurationToCalendar(startTime, duration);
					lic.getReservation().setReservationEndTime(endTime);
				}

				// read end date
				if (line.hasOption("end-time") && endTime == null) {
					endTime = stringToCalender(line.getOptionValue("end-time"));
					lic.getReservation().setReservationEndTime(endTime);
				} else if (!quiet) {
					logger.debug("Duration given, parameter end skipped.");
				}

				if (!quiet) {
					logger.info(">> Token expiry: "
							+ calendarToString(lic.getReservation().getReservationEndTime()));
				}

				// read accounting group
				String accountingGroup = getAccountingGroup(clientPropertiesPath);
				lic.setAccountingGroup(accountingGroup);
				
				// read isUsedOffline
				boolean offlineFlag = false;
				if (line.hasOption("offline")) {
					offlineFlag = true;	
				}
				lic.setIsUsedOffline(offlineFlag);
				if (!quiet) {
					logger.info(">> Token can be used offline: " + lic.getIsUsedOffline());
				}

				// At this point the end time may come from a duration, from the end-time option,
				// or from an end time already in the input document. If none of these set it, the
				// request is not sent.
				if (lic.getReservation().getReservationEndTime() == null) {
					throw new Exception("No duration or endTime given!");
				}

				// Once this returns, agreement is non-null. The catch block relies on that to
				// cancel the agreement if retrieving or saving the token fails.
				agreement = client.createLicenseAgreement(lic);
				String fileName = line.getOptionValue("output");
				LicenseTokenDocument token = client.retrieveToken(agreement);
				client.saveToken(token, fileName);

				logger.info(">> Token successfully written to " + fileName);

			}
		} catch (Exception e) {
			// Only failures after the agreement was created take this branch; earlier failures
			// just log and exit. Errors from the cancellation are logged and do not stop the
			// original error from being reported.
			if (agreement != null) {
				// Cancel the agreement if a failure occurred after it was created
				String message = "Something went wrong after creating the license agreement. Agreement will be canceled.";
				logger.error(message);

				try {
					client.terminateReservation(agreement.getAgreementId(), message);
				} catch (UserClientFault e1) {
					logger.error(e1.getMessage());
				} catch (Exception e2) {
					logger.error(e2);
				}
			}

			logger.error(e.getMessage());
			// Exit status 1 marks any failure; the normal path ends with status 0 below.
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Reads the agreement id stored in a saved token file. Parse errors and unreadable files
	 * propagate to main's catch block, which logs them.
	 */
	private static String getAgreementNameFromToken(String tokenFilePath) throws XmlException,
			IOException {
		File f = new File(tokenFilePath);
		LicenseTokenDocument tokenDoc = LicenseTokenDocument.Factory.parse(f);
		return tokenDoc.getLicenseToken().getAgreementId();
	}

	/**
	 * Both parse and I/O failures are rewrapped as a plain Exception with a common prefix, so main
	 * logs one uniform message.
	 */
	private static LicenseDescriptionDocument loadLicenseDescription(String inputFileName)
			throws Exception {
		File f = new File(inputFileName);

		try {
			return LicenseDescriptionDocument.Factory.parse(f);
		} catch (XmlException e) {
			throw new Exception("Error parsing license description file. " + e.getMessage());
		} catch (IOException e) {
			throw new Exception("Error parsing license description file. " + e.getMessage());
		}
	}

	/**
	 * Token creation needs input and output files plus either end or dur on the command line. A
	 * duration or end time that appears only in the input document does not satisfy this check.
	 * All missing options are collected and printed together as help text before true is returned,
	 * and main then aborts.
	 */
	private static boolean isTokenCreationArgumentMissing() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(80);
		Options missingOptions = new Options();
		boolean argumentMissing = false;

		if (!line.hasOption("end") && !line.hasOption("dur")) {
			argumentMissing = true;
			missingOptions.addOption(options.getOption("end"));
			missingOptions.addOption(options.getOption("dur"));
		}
		if (!line.hasOption("input")) {
			argumentMissing = true;
			missingOptions.addOption(options.getOption("input"));
		}
		if (!line.hasOption("output")) {
			argumentMissing = true;
			missingOptions.addOption(options.getOption("output"));
		}
		if (argumentMissing) {
			formatter.printHelp("Missing parameters: ", missingOptions);
		}

		return argumentMissing;
	}

	/**
	 * Only the reason is checked. The token path needs no check because the terminate-agreement
	 * option requires an argument when it is parsed.
	 */
	private static boolean isAgreementTerminationArgumentMissing() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(80);
		Options missingOptions = new Options();
		boolean argumentMissing = false;
		if (!line.hasOption("reason")) {
			argumentMissing = true;
			missingOptions.addOption(options.getOption("reason"));
		}
		if (argumentMissing) {
			formatter.printHelp("Missing parameters: ", missingOptions);
		}
		return argumentMissing;
	}

	/**
	 * An explicit path must point to an existing file and is returned in absolute form. The
	 * default path under the user's home directory is not checked for existence here.
	 */
	private static String getClientPropertiesPath() throws Exception {
		String clientPropertiesPath = "";
		if (line.hasOption("p")) {
			File clientPropertiesFile = new File(line.getOptionValue("p"));
			if (!clientPropertiesFile.exists()) {
				throw new Exception("Error: client properties file does not exist.");
			}
			clientPropertiesPath = clientPropertiesFile.getAbsolutePath();
		} else {
			String userHomeDir = System.getProperty("user.home");
			clientPropertiesPath = userHomeDir + "/.calrenor/user-client/client.properties";
			if (!quiet) {
				logger.debug("Client properties set to default: " + clientPropertiesPath);
			}
		}
		return clientPropertiesPath;
	}

	private static String getServiceURL() {
		String serviceURL = "";
		if (line.hasOption("url")) {
			serviceURL = line.getOptionValue("url");
		} else {
			if (!quiet) {
				logger.debug("Service URL set to default: " + DEFAULT_URL);
			}
			serviceURL = DEFAULT_URL;
		}
		return serviceURL;
	}

	/**
	 * A command-line value wins; otherwise the value is read from the client properties file. If
	 * the property is null or missing, an empty string is used, so the document receives an empty
	 * group rather than null.
	 */
	private static String getAccountingGroup(String clientPropertiesPath) throws IOException {
		String accountingGroup = "";
		if (line.hasOption("ag")) {
			accountingGroup = line.getOptionValue("ag");
		} else {
			try {
				logger.debug("Try to read accounting group from client.properties.");
				SecurityPropertyUtil util = new SecurityPropertyUtil(clientPropertiesPath);
				accountingGroup = util.getAccountingGroup();
				if (accountingGroup == null) {
					accountingGroup = "";
					logger.warn("Accounting group not defined."); 
				}
			} catch (PropertyMissingException e) {
				logger.warn("Accounting group not defined. This works only if accounting and billing is disabled!");
				accountingGroup = "";
			}

		}
		logger.info(">> Accounting group: " + accountingGroup);
		return accountingGroup;
	}

	/**
	 * Adds the duration's fields to the given calendar one at a time, from years down to seconds,
	 * and returns that same object. The order matters because adding months clamps the day of the
	 * month. For example, day 31 plus one month into a 30-day month gives day 30, and one more day
	 * then gives day 1 of the following month. Fractional seconds of the duration are not added.
	 */
	private static Calendar addDurationToCalendar(Calendar cal, GDuration dur) {
		cal.add(Calendar.YEAR, dur.getYear());
		cal.add(Calendar.MONTH, dur.getMonth());
		cal.add(Calendar.DATE, dur.getDay());
		cal.add(Calendar.HOUR, dur.getHour());
		cal.add(Calendar.MINUTE, dur.getMinute());
		cal.add(Calendar.SECOND, dur.getSecond());
		return cal;
	}

	/**
	 * Parses in the default time zone with minute precision, so seconds and milliseconds of the
	 * result are zero. A mismatching string is rethrown with the expected pattern in the message.
	 */
	private static Calendar stringToCalender(String strDate) throws Exception {
		Date date = null;
		DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		try {
			date = formatter.parse(strDate);
		} catch (ParseException e) {
			String message = "Propblem parsing Date. Be sure you use the correct format: "
					+ DATE_FORMAT;
			throw new Exception(message, e);
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Formats in the default time zone at minute precision, dropping any seconds held by the
	 * calendar.
	 */
	private static String calendarToString(Calendar cal) {
		DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		return formatter.format(cal.getTime());
	}
}

package licenseservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.ogf.schemas.graap.wsAgreement.ServiceDescriptionTermType;
import org.ogf.schemas.graap.wsAgreement.TemplateDocument;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the calrenor license service, which can't be had here (see stubs/ in the README).
 * It is a licence server, so it grants nothing: it serves one blank agreement template, refuses
 * every agreement offer and says why, and holds no agreements. It answers on loopback, over the
 * HTTP that the WS-Agreement client library stand-in speaks.
 *
 * Start: java -cp 'target/*:target/lib/*' licenseservice.LicenseServiceStandIn [port, default 9911]
 */
public class LicenseServiceStandIn {

	public static final String PATH = "/calrenor-license-service";
	private static final String FACTORY = "/license-factory";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9911);
		System.out.println("License service stand-in at http://localhost:"
				+ server.getAddress().getPort() + PATH);
	}

	/** Starts the stand-in on loopback; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, LicenseServiceStandIn::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String resource = exchange.getRequestURI().getPath().substring(PATH.length());
		boolean post = "POST".equals(exchange.getRequestMethod());
		exchange.getRequestBody().readAllBytes();
		if (resource.isEmpty() || resource.equals("/")) {
			answer(exchange, 200, FACTORY.substring(1) + "\n");
		} else if (resource.equals(FACTORY + "/templates") && !post) {
			answer(exchange, 200, template().xmlText());
		} else if (resource.equals(FACTORY + "/agreements") && !post) {
			// holds no agreements
			answer(exchange, 200, "");
		} else if (resource.equals(FACTORY + "/agreements")) {
			answer(exchange, 403, "Reservation refused: this stand-in for the calrenor license"
					+ " service holds no licences and grants no agreement.");
		} else {
			answer(exchange, 404, "No such resource: " + exchange.getRequestURI().getPath());
		}
	}

	/** The blank template: its license term is the first of the first ExactlyOne. */
	private static TemplateDocument template() {
		TemplateDocument template = TemplateDocument.Factory.newInstance();
		ServiceDescriptionTermType term = template.addNewTemplate().addNewTerms().addNewAll()
				.addNewExactlyOne().addNewServiceDescriptionTerm();
		term.setName("LicenseDescription");
		term.setServiceName("calrenor-license-service");
		return template;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

}

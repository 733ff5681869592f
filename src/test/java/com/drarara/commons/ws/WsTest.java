/*
 * Tests a web service manager and exporter end to end over real HTTP, using the stub Jetty
 * HttpService started once for the whole class. The Manager subclass maps group string IDs to
 * WSGroupIDs and builds the WSImplementations for each group. Each test instance binds a fresh
 * Manager to the shared server, and the server's alias registrations outlive a test, so stopGroups
 * must free every alias before the next test starts the same groups. Requests are hand-built SOAP
 * 1.1 envelopes sent by java.net.http, carrying either HTTP Basic credentials or a WS-Security
 * UsernameToken header.
 */
package com.drarara.commons.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.stubs.JettyHttpService;
import com.drarara.commons.ws.generic.DOMUtil;
import com.drarara.commons.ws.generic.IWebServiceOperationInvoker;
import com.drarara.commons.ws.generic.WSModelBasedService;
import com.drarara.commons.ws.generic.WebServiceModel;
import com.drarara.commons.ws.generic.WebServiceOperation;
import com.drarara.commons.ws.generic.WebServiceOperationOutput;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.WebServiceContext;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class WsTest {

	/**
	 * Serves as the schema target namespace, the tns prefix of the model and the c prefix in every
	 * request envelope.
	 */
	static final String NS = "urn:calc";
	static final QName INT = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "int");

	/**
	 * Adds the text of the a and b parameter elements and writes the sum into inputElement, which
	 * it returns as the result; for a=1 and b=2 it returns the element with text "3".
	 */
	public static class AddInvoker implements IWebServiceOperationInvoker {
		/**
		 * Needs no connections or options, so there is nothing to set up.
		 */
		@Override
		public void init(Map<Object, Object> connections, Map<Object, Object> options, WebServiceContext context) {
		}

		@Override
		public Element invoke(Document inputDocument, Element inputElement, WebServiceContext context,
				Map<String, Element> outputParams) {
			int sum = Integer.parseInt(outputParams.get("a").getTextContent())
					+ Integer.parseInt(outputParams.get("b").getTextContent());
			inputElement.setTextContent(Integer.toString(sum));
			return inputElement;
		}
	}

	@WebService
	public static class Hello {
		@WebMethod
		public String hello(String name) {
			return "Hello " + name;
		}
	}

	/**
	 * Builds a one-operation model, add(a: xsd:int, b: xsd:int) returning xsd:int, which the WSDL
	 * test expects to appear as complex types add and addResponse, portType Calculator, binding
	 * CalculatorSoapBinding and port CalculatorPort.
	 */
	static WSModelBasedService calculator() {
		XmlSchema schema = new XmlSchema(NS, new XmlSchemaCollection());
		NamespaceMap prefixes = new NamespaceMap();
		prefixes.add("xsd", XMLConstants.W3C_XML_SCHEMA_NS_URI);
		prefixes.add("tns", NS);
		schema.setNamespaceContext(prefixes);
		WebServiceModel model = new WebServiceModel();
		model.setServiceTargetNameSpace(NS);
		model.setServiceName("Calculator");
		model.setXMLSchema(schema);
		// The invoker is passed as a class, not an instance, together with an empty options map.
		WebServiceOperation add = model.addOperation("add", AddInvoker.class, new HashMap<>());
		add.addInputParameters("a", INT, false);
		add.addInputParameters("b", INT, false);
		add.setOutput(new WebServiceOperationOutput(INT, false));
		return new WSModelBasedService(model, new HashMap<>());
	}

	/** A manager as a caller writes it: group "broken" also wants the alias of group "calc". */
	static class Manager extends AbstractWebServiceManager {
		Manager() {
			// Only alice, who holds ws-user, may call; bob authenticates but lacks the role, and
			// the test expects a Fault for him.
			mWebServiceExporter.setMinimumRequiredRole("ws-user");
		}

		@Override
		protected Map<String, WSGroupID> getWSGroupIDsForStringIDs(Set<String> pGroupStringIDs) {
			Map<String, WSGroupID> ids = new HashMap<>();
			for (String id : pGroupStringIDs) {
				if (Set.of("calc", "hello", "broken").contains(id)) {
					ids.put(id, new WSGroupID(id));
				}
			}
			return ids;
		}

		@Override
		protected List<WSImplementation> createWSImplementations(WSGroupID pGroupID) {
			switch (pGroupID.getValue()) {
			case "calc":
				return List.of(new WSImplementation("/calc", calculator(), WSModelBasedService.class));
			case "hello":
				return List.of(new WSImplementation("/hello", new Hello(), Hello.class));
			default:
				// The second implementation reuses "/calc", so starting "broken" while "calc" runs
				// must fail; the test also checks that "/broken" is not left published afterwards.
				return List.of(new WSImplementation("/broken", new Hello(), Hello.class),
						new WSImplementation("/calc", new Hello(), Hello.class));
			}
		}
	}

	/**
	 * http and base are static because the server lives for the whole class, while manager is per
	 * instance, since JUnit builds a new instance for each test.
	 */
	static final HttpClient CLIENT = HttpClient.newHttpClient();
	static JettyHttpService http;
	static String base;
	Manager manager = new Manager();

	WsTest() {
		manager.bindHTTPService(http);
	}

	@BeforeAll
	static void startContainer() throws Exception {
		// Port 0 lets the server pick a free port.
		http = new JettyHttpService(0).addUser("alice", "secret", "ws-user").addUser("bob", "secret", "other");
		http.start();
		// The port is read only after start, because a port-0 connector is bound only then.
		base = "http://127.0.0.1:" + http.getPort();
	}

	@AfterAll
	static void stopContainer() throws Exception {
		http.stop();
	}

	@AfterEach
	void stopGroups() {
		// The stub refuses an alias that is already registered, so a group left running would make
		// the next test's startGroup fail.
		manager.stopAllGroups();
	}

	/** The prefix x is bound on the envelope and bound again, to the XML Schema namespace, on the body. */
	static String envelope(String header, String body) {
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:c=\"" + NS + "\" xmlns:x=\"urn:other\">"
				+ "<soap:Header>" + header + "</soap:Header><soap:Body xmlns:x=\"" + XMLConstants.W3C_XML_SCHEMA_NS_URI + "\">"
				+ body + "</soap:Body></soap:Envelope>";
	}

	/**
	 * The password is inserted as given. PasswordText sends it without a nonce or timestamp; any
	 * other type adds a fixed nonce and the current time as Created, so a PasswordDigest token
	 * carrying the plain "secret" is a wrong digest.
	 */
	static String usernameToken(String user, String password, String type) {
		return "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<wsse:UsernameToken><wsse:Username>" + user + "</wsse:Username><wsse:Password Type=\""
				+ "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#" + type + "\">"
				+ password + "</wsse:Password>" + (type.equals("PasswordText") ? "" : "<wsse:Nonce EncodingType=\"http://"
				+ "docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">bm9uY2U=</wsse:Nonce>"
				+ "<wsu:Created xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
				+ java.time.Instant.now() + "</wsu:Created>") + "</wsse:UsernameToken></wsse:Security>";
	}

	/**
	 * user is the raw "name:password" pair, Base64-encoded as is ("alice:secret"); null sends no
	 * Authorization header, leaving authentication to any token in the header.
	 */
	static HttpResponse<String> post(String alias, String user, String header, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + alias))
				.header("Content-Type", "text/xml; charset=UTF-8")
				.header("SOAPAction", "\"\"")
				.POST(HttpRequest.BodyPublishers.ofString(envelope(header, body)));
		if (user != null) {
			request.header("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> add(String user, String header, String parameters) throws Exception {
		return post("/calc", user, header, "<c:add>" + parameters + "</c:add>");
	}

	static HttpResponse<String> get(String path) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void modelBasedServiceServesItsWsdlAndRunsTheInvoker() throws Exception {
		manager.startGroup("calc");

		String wsdl = get("/calc?wsdl").body();
		// The location check uses base, so the WSDL must carry the port the server actually bound.
		for (String part : List.of("complexType name=\"add\"", "complexType name=\"addResponse\"", "message name=\"add\"",
				"portType name=\"Calculator\"", "binding name=\"CalculatorSoapBinding\"", "name=\"CalculatorPort\"", "location=\"" + base + "/calc\"")) {
			assertTrue(wsdl.contains(part), part + " in " + wsdl);
		}

		HttpResponse<String> response = add("alice:secret", "", "<a>1</a><b>2</b>");
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().contains("<ns1:addResponse xmlns:ns1=\"urn:calc\"><return>3</return></ns1:addResponse>"),
				response.body());
		// Same sum, but a carries an xsi:type whose prefix is rebound on Body.
		HttpResponse<String> typed = add("alice:secret", "", "<a xmlns:xsi=\"" + XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI
				+ "\" xsi:type=\"x:int\">1</a><b>2</b>");
		assertTrue(typed.body().contains("<return>3</return>"), typed.body());
	}

	@Test
	void declaredNamespacesKeyTheDefaultOneByTheEmptyPrefix() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
				"<r xmlns=\"urn:d\" xmlns:p=\"urn:p\"/>"))).getDocumentElement();
		assertEquals(Map.of("", "urn:d", "p", "urn:p"), DOMUtil.getDeclaredNamespaces(root));
	}

	@Test
	void invalidRequestsGiveFaults() throws Exception {
		manager.startGroup("calc");

		// A non-integer, a missing b, and a and b in the wrong order must each give HTTP 500 with
		// a SOAP Fault.
		for (String parameters : List.of("<a>x</a><b>2</b>", "<a>1</a>", "<b>2</b><a>1</a>")) {
			HttpResponse<String> response = add("alice:secret", "", parameters);
			assertEquals(500, response.statusCode(), parameters);
			assertTrue(response.body().contains("Fault"), response.body());
		}
	}

	@Test
	void containerAuthenticationChecksCredentialsAndRole() throws Exception {
		manager.startGroup("calc");

		// Without credentials the container answers with a bare Basic challenge. A wrong password
		// or a missing role yields a SOAP Fault instead, and a valid text UsernameToken alone is
		// enough to get the sum.
		HttpResponse<String> anonymous = add(null, "", "<a>1</a><b>2</b>");
		assertEquals(401, anonymous.statusCode());
		assertTrue(anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic realm="));
		assertEquals("", anonymous.body());

		assertTrue(add("alice:wrong", "", "<a>1</a><b>2</b>").body().contains("Fault"));
		assertTrue(add("bob:secret", "", "<a>1</a><b>2</b>").body().contains("Fault"));

		HttpResponse<String> token = add(null, usernameToken("alice", "secret", "PasswordText"), "<a>1</a><b>2</b>");
		assertTrue(token.body().contains("<return>3</return>"), token.body());
		HttpResponse<String> digest = add(null, usernameToken("alice", "secret", "PasswordDigest"), "<a>1</a><b>2</b>");
		assertTrue(digest.body().contains("Fault"), digest.body());
		assertFalse(digest.body().contains("<return>"));
	}

	@Test
	void jaxwsBeansArePublishedAndStopped() throws Exception {
		// Drives the exporter directly, without a manager, so aliases are started and stopped one
		// by one.
		WSExporter exporter = new WSExporter();
		exporter.bindHTTPService(http);
		exporter.startService(new WSImplementation("/hello", new Hello(), Hello.class));
		exporter.startService(new WSImplementation("/hello2", new Hello(), Hello.class));

		String call = "<h:hello xmlns:h=\"http://ws.commons.drarara.com/\"><arg0>you</arg0></h:hello>";
		assertTrue(post("/hello", "alice:secret", "", call).body().contains("Hello you"));
		// Publishing an alias that is still running must throw.
		assertThrows(RuntimeException.class,
				() -> exporter.startService(new WSImplementation("/hello", new Hello(), Hello.class)));

		exporter.stopService("/hello");
		assertEquals(404, get("/hello?wsdl").statusCode());
		assertEquals(200, get("/hello2?wsdl").statusCode());
		exporter.stopAllServices();
		assertEquals(404, get("/hello2?wsdl").statusCode());

		exporter.startService(new WSImplementation("/hello", new Hello(), Hello.class));
		exporter.startService(new WSImplementation("/hello2", new Hello(), Hello.class));
		// Stopping services inside the loop over getRunningServiceAliases checks that the returned
		// collection stays usable while services stop.
		for (String alias : exporter.getRunningServiceAliases()) {
			exporter.stopService(alias);
		}
		assertEquals(404, get("/hello?wsdl").statusCode());
	}

	@Test
	void groupsStartAndStop() throws Exception {
		WSGroupID calc = new WSGroupID("calc");
		manager.startGroup(calc);
		assertTrue(manager.isRunning(calc));
		assertEquals(Set.of("/calc"), manager.getPublicWSDLAliases(calc));
		manager.stopGroup("calc");
		assertFalse(manager.isRunning(calc));
		assertEquals(404, get("/calc?wsdl").statusCode());

		manager.startGroup(calc);
		WSGroupID broken = new WSGroupID("broken");
		// "calc" was started just above, so broken's "/calc" collides, and the group must end in
		// the error state and not be running.
		assertThrows(RuntimeException.class, () -> manager.startGroup(broken));
		assertTrue(manager.isError(broken));
		assertFalse(manager.isRunning(broken));
		assertEquals(404, get("/broken?wsdl").statusCode());
		assertThrows(RuntimeException.class, () -> manager.startGroup("unknown"));

		// Passing only hello must stop calc and start hello, which the next two requests confirm.
		manager.updateStartedGroups(Set.of(new WSGroupID("hello")));
		assertEquals(404, get("/calc?wsdl").statusCode());
		assertEquals(200, get("/hello?wsdl").statusCode());
		// Adds calc back alongside the already running hello.
		manager.updateStartedGroups(Set.of(calc, new WSGroupID("hello")));
		assertEquals(Set.of(calc, new WSGroupID("hello")), manager.getRunningGroupIDs());
		for (WSGroupID running : manager.getRunningGroupIDs()) {
			manager.stopGroup(running);
		}
		// Restarts hello so that stopAllGroups has a running group to stop.
		manager.updateStartedGroups(Set.of(new WSGroupID("hello")));
		manager.stopAllGroups();
		assertTrue(manager.getRunningGroupIDs().isEmpty());
		assertEquals(404, get("/hello?wsdl").statusCode());
	}
}

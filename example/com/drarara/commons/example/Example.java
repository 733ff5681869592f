/*
 * Runs two demo servers in one process: a paged HAL book list on Jersey over the JDK HTTP server,
 * and a SOAP calculator described by a WebServiceModel and published through
 * AbstractWebServiceManager on JettyHttpService. Books serves from the fixed BOOKS list, and list
 * builds each page by calling get for every id in range. Services maps the group ID calc to a
 * single implementation whose model binds the operation add to AddInvoker. main starts the REST
 * server, then starts the HTTP service, binds the manager to it and starts the group, and then
 * blocks so both keep serving.
 */
package com.drarara.commons.example;

import com.drarara.commons.json.jackson.Jackson2ObjectMapperFactory;
import com.drarara.commons.rest.Representation;
import com.drarara.commons.rest.hal.HalModule;
import com.drarara.commons.rest.jaxrs.AccessDeniedExceptionMapper;
import com.drarara.commons.rest.jaxrs.DefaultExceptionMapper;
import com.drarara.commons.rest.jaxrs.ResourceSupport;
import com.drarara.commons.rest.jaxrs.UnprocessableEntityException;
import com.drarara.commons.rest.jaxrs.UnprocessableEntityExceptionMapper;
import com.drarara.commons.rest.jaxrs.WebApplicationExceptionMapper;
import com.drarara.commons.rest.jaxrs.meta.Endpoint;
import com.drarara.commons.rest.jaxrs.pagination.PageInfo;
import com.drarara.commons.stubs.JettyHttpService;
import com.drarara.commons.ws.AbstractWebServiceManager;
import com.drarara.commons.ws.WSGroupID;
import com.drarara.commons.ws.WSImplementation;
import com.drarara.commons.ws.generic.IWebServiceOperationInvoker;
import com.drarara.commons.ws.generic.WSModelBasedService;
import com.drarara.commons.ws.generic.WebServiceModel;
import com.drarara.commons.ws.generic.WebServiceOperation;
import com.drarara.commons.ws.generic.WebServiceOperationOutput;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceContext;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Starts a HAL resource on Jersey and a model-based SOAP service on the HttpService stand-in.
 */
public class Example {

	/**
	 * Holds the titles Book 0 to Book 119; a book's id is its index here, so valid ids run from 0
	 * to 119 and list reports 120 as total.
	 */
	static final List<String> BOOKS = IntStream.range(0, 120).mapToObj(i -> "Book " + i).collect(Collectors.toList());

	@Path("/books")
	@Produces("application/hal+json")
	public static class Books extends ResourceSupport {
		@GET
		public Representation list(@BeanParam PageInfo page) {
			// Rejects a limit below 1 or a negative offset before any link is built, so the range
			// loop below starts at a valid index; the registered
			// UnprocessableEntityExceptionMapper answers this with 422.
			if (page.getLimit() < 1 || page.getOffset() < 0) {
				throw new UnprocessableEntityException("offset must be 0 or more and limit 1 or more");
			}
			Endpoint list = Endpoint.of(Books.class, "list");
			// Self, next and prev all point back at list with the page's query parameters;
			// PageInfo computes the neighbouring offsets, and prev is clamped at 0 (offset 5 and
			// limit 10 give prev offset 0).
			Representation books = new Representation(Map.of("total", BOOKS.size()))
					.addLinks(linkTo(list, page.toUriParams()).withSelfRel(),
							linkTo(list, page.nextPage().toUriParams()).withRel("next"),
							linkTo(list, page.previousPage().toUriParams()).withRel("prev"));
			// Embeds ids from offset up to the end of BOOKS: offset 100 with limit 50 embeds ids
			// 100 to 119, and an offset of 120 or more embeds nothing but still returns total and
			// links.
			for (long id = page.getOffset(); id < Math.min(BOOKS.size(), page.getOffset() + page.getLimit()); id++) {
				// Reuses get so each embedded item has the same title and self link as a direct
				// request; the id is in range here, so get does not throw.
				books.embed("item", get((int) id));
			}
			return books;
		}

		@GET
		@Path("{id}")
		public Representation get(@PathParam("id") int id) {
			// Ids outside 0 to 119 throw NotFoundException, which the registered exception mappers
			// answer with 404.
			if (id < 0 || id >= BOOKS.size()) {
				throw new NotFoundException();
			}
			return new Representation(Map.of("title", BOOKS.get(id)))
					.addLinks(linkTo(Endpoint.of(Books.class, "get"), Map.of("id", id)).withSelfRel());
		}
	}

	/** Adds its two parameters. */
	public static class AddInvoker implements IWebServiceOperationInvoker {
		@Override
		public void init(Map<Object, Object> connections, Map<Object, Object> options, WebServiceContext context) {
		}

		@Override
		public Element invoke(Document inputDocument, Element inputElement, WebServiceContext context,
				Map<String, Element> outputParams) {
			// Reads the values named a and b as decimal ints; a missing name fails with
			// NullPointerException, non-numeric text with NumberFormatException, and a sum past
			// Integer.MAX_VALUE wraps around.
			int sum = Integer.parseInt(outputParams.get("a").getTextContent())
					+ Integer.parseInt(outputParams.get("b").getTextContent());
			// Writes the sum into the input element, replacing its children, and returns that same
			// element as the result.
			inputElement.setTextContent(Integer.toString(sum));
			return inputElement;
		}
	}

	/** Publishes the group "calc": the service Calculator with the operation add. */
	static class Services extends AbstractWebServiceManager {
		Services(String pMinimumRole) {
			// Sets the minimum role the inherited exporter requires; main passes the role it also
			// grants to the user it adds to JettyHttpService.
			mWebServiceExporter.setMinimumRequiredRole(pMinimumRole);
		}

		@Override
		protected Map<String, WSGroupID> getWSGroupIDsForStringIDs(Set<String> pGroupStringIDs) {
			// Only the string ID calc is recognised; any other ID in the set is left out of the
			// returned map.
			return pGroupStringIDs.contains("calc") ? Map.of("calc", new WSGroupID("calc")) : Map.of();
		}

		@Override
		protected List<WSImplementation> createWSImplementations(WSGroupID pGroupID) {
			String ns = "urn:example:calc";
			QName xsdInt = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "int");
			// Schema in the service namespace, with the prefixes tns and xsd declared so type
			// names such as xsd:int can be written in it.
			XmlSchema schema = new XmlSchema(ns, new XmlSchemaCollection());
			NamespaceMap prefixes = new NamespaceMap();
			prefixes.add("xsd", XMLConstants.W3C_XML_SCHEMA_NS_URI);
			prefixes.add("tns", ns);
			schema.setNamespaceContext(prefixes);
			WebServiceModel model = new WebServiceModel();
			model.setServiceTargetNameSpace(ns);
			model.setServiceName("Calculator");
			model.setXMLSchema(schema);
			// Binds the operation add to AddInvoker, with two int inputs a and b and an int
			// output; these names are the keys AddInvoker reads.
			WebServiceOperation add = model.addOperation("add", AddInvoker.class, new HashMap<>());
			add.addInputParameters("a", xsdInt, false);
			add.addInputParameters("b", xsdInt, false);
			add.setOutput(new WebServiceOperationOutput(xsdInt, false));
			// One implementation at servlet alias /calc, exposing the generic WSModelBasedService
			// class that runs the model.
			return List.of(new WSImplementation("/calc", new WSModelBasedService(model, new HashMap<>()),
					WSModelBasedService.class));
		}
	}

	public static void main(String[] args) throws Exception {
		// Ports come from the first and second arguments, defaulting to 8080 and 8081; a
		// non-numeric argument fails with NumberFormatException.
		int restPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int soapPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;

		Jackson2ObjectMapperFactory mappers = new Jackson2ObjectMapperFactory();
		// HalModule makes this mapper write Representation objects as HAL, with _links and
		// _embedded.
		mappers.setModules(List.of(new HalModule()));
		ResourceConfig config = new ResourceConfig(Books.class)
				.register(new JacksonJsonProvider(mappers.createObjectMapper()))
				.register(DefaultExceptionMapper.class)
				.register(WebApplicationExceptionMapper.class)
				.register(UnprocessableEntityExceptionMapper.class)
				.register(AccessDeniedExceptionMapper.class);
		// Jersey's factory creates and starts the server here; its handle is not kept, so it runs
		// until the process ends.
		JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + restPort + "/"), config);

		JettyHttpService httpService = new JettyHttpService(soapPort).addUser("demo", "demo-password", "ws-user");
		// The HTTP service is started, then bound to the manager, and only after that is the calc
		// group started.
		httpService.start();
		Services services = new Services("ws-user");
		services.bindHTTPService(httpService);
		services.startGroup("calc");

		System.out.println("REST: http://127.0.0.1:" + restPort + "/books");
		System.out.println("SOAP: http://127.0.0.1:" + soapPort + "/calc (WSDL: /calc?wsdl)");
		System.out.println("SOAP user: demo, password: demo-password, role: ws-user");
		System.out.println("Stop with Ctrl-C");
		// Joining the current thread returns only on interrupt, so main stays alive while both
		// servers serve.
		Thread.currentThread().join();
	}
}

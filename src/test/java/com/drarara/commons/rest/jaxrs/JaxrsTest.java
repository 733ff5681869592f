/*
 * Runs the jaxrs helpers end to end on a Jersey server over the JDK HTTP server at a free local
 * port. Items, built on ResourceSupport, and Old, built on AbstractRestResourceController, are
 * served with HAL-aware Jackson, a Color parameter converter and the four exception mappers. Tests
 * send real requests through java.net.http and check status codes, vnd.error bodies, generated
 * link templates, endpoint chains, POST_FOR_GET and pagination links. One server is started before
 * all tests and stopped after them.
 */
package com.drarara.commons.rest.jaxrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.json.jackson.Jackson2ObjectMapperFactory;
import com.drarara.commons.rest.AbstractRestResourceController;
import com.drarara.commons.rest.Representation;
import com.drarara.commons.rest.hal.HalModule;
import com.drarara.commons.rest.jaxrs.annotations.POST_FOR_GET;
import com.drarara.commons.rest.jaxrs.meta.Endpoint;
import com.drarara.commons.rest.jaxrs.meta.EndpointChain;
import com.drarara.commons.rest.jaxrs.pagination.PageInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

class JaxrsTest {

	public enum Color {
		RED
	}

	public static class Body {
		public int value;
	}

	public static class Sub {
		@GET
		public String get() {
			return "sub";
		}
	}

	@Path("/items")
	public static class Items extends ResourceSupport {
		/**
		 * Echoes the offset and limit PageInfo read from the query, so the pagination test can
		 * check both the defaults and the neighbour links.
		 */
		@GET
		public Representation list(@BeanParam PageInfo page) {
			Endpoint list = Endpoint.of(Items.class, "list");
			return new Representation(Map.of("offset", page.getOffset(), "limit", page.getLimit()))
					.addLinks(linkTo(list, page.toUriParams()).withSelfRel(),
							linkTo(list, page.nextPage().toUriParams()).withRel("next"),
							linkTo(list, page.previousPage().toUriParams()).withRel("prev"));
		}

		/**
		 * The query parameters a and b are declared only so links to this method have a query part
		 * to template; b is a list and so is written exploded, as b*.
		 */
		@GET
		@Path("{id}")
		public String get(@PathParam("id") String id, @QueryParam("a") int a, @QueryParam("b") List<String> b) {
			return id;
		}

		/**
		 * The regex lets path span several segments, and its link template uses reserved
		 * expansion, {+path}.
		 */
		@GET
		@Path("files/{path:.+}")
		public String file(@PathParam("path") String path) {
			return path;
		}

		@Path("sub/{sid}")
		public Sub sub() {
			return new Sub();
		}

		@POST_FOR_GET
		@Path("search")
		public String search() {
			return "found";
		}

		@GET
		@Path("links")
		public Map<String, String> links() {
			Endpoint get = Endpoint.of(Items.class, "get");
			Map<String, Object> resolved = new HashMap<>(Map.of("id", "x", "a", 1));
			Map<String, String> links = new HashMap<>();
			// With no values the path variable and both query parameters stay as template:
			// /items/{id}{?a,b*}.
			links.put("template", linkTo(get).toUri());
			// Given values fill id and a; b is still a template, giving /items/x?a=1{&b*}.
			links.put("resolved", linkTo(get, resolved).toUri());
			// A list value gives one b per element, b=p&b=q, and b and a stay templated after it.
			links.put("many", linkTo(get, Map.of("id", "x", "b", List.of("p", "q"))).toUri());
			// An int array is expanded the same way as a list.
			links.put("array", linkTo(get, Map.of("id", "x", "b", new int[] {3, 4})).toUri());
			// The exclusion value drops a parameter from both the query and the template, leaving
			// just /items/x.
			links.put("excluded", linkTo(get, Map.of("id", "x", "a", LinkBuilder.QUERY_PARAM_EXCLUSION_VALUE,
					"b", LinkBuilder.QUERY_PARAM_EXCLUSION_VALUE)).toUri());
			links.put("file", linkTo(Endpoint.of(Items.class, "file")).toUri());
			// Chaining the locator with sid s1 to Sub.get gives the full path /items/sub/s1.
			links.put("chain", linkTo(EndpointChain.of(Endpoint.of(Items.class, "sub"), Map.of("sid", "s1"),
					Endpoint.of(Sub.class, "get"), Map.of())).toUri());
			return links;
		}

		@POST
		@Path("body")
		public int body(Body body) {
			return body.value;
		}

		@GET
		@Path("fail/{kind}")
		public String fail(@PathParam("kind") String kind) {
			// Each kind throws a different exception, so one method exercises three exception
			// mappers.
			switch (kind) {
			case "unprocessable":
				throw new UnprocessableEntityException("bad item");
			case "denied":
				throw new AccessDeniedException("secret");
			default:
				throw new IllegalStateException("secret");
			}
		}
	}

	@Path("/old")
	public static class Old extends AbstractRestResourceController {
		@GET
		@Path("{id}")
		public String get(@PathParam("id") String id, @QueryParam("color") Color color, @QueryParam("n") int n,
				@QueryParam("tag") List<String> tags) {
			// color is written through the converter as red; the tag array becomes repeated tag
			// parameters, and n, given no value, stays templated as {&n}.
			return linkTo(Old.class, "get").withParameter("id", id).withParameter("color", color)
					.withParameter("tag", tags.toArray()).toUri();
		}

		@GET
		@Path("files/{key:.+}")
		public String file(@PathParam("key") String key) {
			return linkTo(Old.class, "file").toUri();
		}
	}

	/**
	 * Returning null for any type other than Color leaves those types to other converters.
	 */
	public static class ColorConverter implements ParamConverterProvider {
		@SuppressWarnings("unchecked")
		@Override
		public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
			if (rawType != Color.class) {
				return null;
			}
			return (ParamConverter<T>) new ParamConverter<Color>() {
				@Override
				public Color fromString(String value) {
					// Uppercases before the lookup, so red and RED both give RED; an unknown name
					// fails in valueOf with IllegalArgumentException.
					return Color.valueOf(value.toUpperCase());
				}

				@Override
				public String toString(Color value) {
					// Writes the lowercase name, so links show color=red.
					return value.name().toLowerCase();
				}
			};
		}
	}

	static HttpServer server;
	static String base;
	static final HttpClient CLIENT = HttpClient.newHttpClient();
	static final ObjectMapper MAPPER = new ObjectMapper();

	@BeforeAll
	static void start() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		base = "http://127.0.0.1:" + port;
		Jackson2ObjectMapperFactory factory = new Jackson2ObjectMapperFactory();
		factory.setModules(List.of(new HalModule()));
		ColorConverter converter = new ColorConverter();
		// The converter is registered for parameter parsing and also handed to
		// ParamConverterProviderResolver.
		ResourceConfig config = new ResourceConfig(Items.class, Old.class)
				.register(new JacksonJsonProvider(factory.createObjectMapper()))
				.register(converter)
				.register(new ParamConverterProviderResolver(converter))
				.register(DefaultExceptionMapper.class)
				.register(WebApplicationExceptionMapper.class)
				.register(UnprocessableEntityExceptionMapper.class)
				.register(AccessDeniedExceptionMapper.class);
		server = JdkHttpServerFactory.createHttpServer(URI.create(base + "/"), config);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * Always sends a JSON Content-Type header, even when there is no body.
	 */
	static HttpResponse<String> send(String method, String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.build();
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	static JsonNode json(HttpResponse<String> response) throws Exception {
		return MAPPER.readTree(response.body());
	}

	@Test
	void exceptionsBecomeVndErrors() throws Exception {
		HttpResponse<String> unprocessable = send("GET", "/items/fail/unprocessable", null);
		assertEquals(422, unprocessable.statusCode());
		assertEquals("application/vnd.error+json", unprocessable.headers().firstValue("Content-Type").get());
		assertEquals("bad item", json(unprocessable).get("message").asText());
		assertFalse(json(unprocessable).has("logref"), "logged at DEBUG, which is off");

		HttpResponse<String> notFound = send("GET", "/nothing", null);
		assertEquals(404, notFound.statusCode());
		// A path with no resource gives 404 with a generic client-error message.
		assertEquals("A client error occurred", json(notFound).get("message").asText());

		HttpResponse<String> internal = send("GET", "/items/fail/other", null);
		assertEquals(500, internal.statusCode());
		// The exception's own text is not exposed: the body has a generic message plus a logref.
		assertEquals("An internal server error occurred", json(internal).get("message").asText());
		assertTrue(json(internal).has("logref"));

		HttpResponse<String> denied = send("GET", "/items/fail/denied", null);
		assertEquals(403, denied.statusCode());
		assertEquals("Access is denied", json(denied).get("message").asText());
		assertTrue(json(denied).has("logref"));

		// A malformed JSON body is answered with 415, and a body of the wrong shape with 400.
		assertEquals(415, send("POST", "/items/body", "{not json").statusCode());
		assertEquals(400, send("POST", "/items/body", "[1]").statusCode());
		assertEquals("5", send("POST", "/items/body", "{\"value\":5}").body());
	}

	@Test
	void linksAreBuiltForEndpoints() throws Exception {
		JsonNode links = json(send("GET", "/items/links", null));

		assertEquals(base + "/items/{id}{?a,b*}", links.get("template").asText());
		assertEquals(base + "/items/x?a=1{&b*}", links.get("resolved").asText());
		assertEquals(base + "/items/x?b=p&b=q{&b*,a}", links.get("many").asText());
		assertEquals(base + "/items/x?b=3&b=4{&b*,a}", links.get("array").asText());
		assertEquals(base + "/items/x", links.get("excluded").asText());
		assertEquals(base + "/items/files/{+path}", links.get("file").asText());
		assertEquals(base + "/items/sub/s1", links.get("chain").asText());
		assertEquals("sub", send("GET", "/items/sub/s1", null).body());
	}

	@Test
	void chainsAndPostForGetFollowTheirRules() throws Exception {
		Endpoint locator = Endpoint.of(Items.class, "sub");
		// A chain is refused when the next endpoint is not in the class the locator returns (Old
		// rather than Sub), and when the first endpoint is a resource method rather than a
		// locator.
		assertThrows(IllegalStateException.class,
				() -> EndpointChain.of(locator, Map.of(), Endpoint.of(Old.class, "get"), Map.of()));
		assertThrows(IllegalStateException.class,
				() -> EndpointChain.of(Endpoint.of(Items.class, "file"), Map.of(), Endpoint.of(Sub.class, "get"), Map.of()));

		// A POST_FOR_GET method counts as a sub-resource method endpoint and answers POST.
		assertTrue(Endpoint.of(Items.class, "search").isSubResourceMethodEndpoint());
		assertEquals("found", send("POST", "/items/search", null).body());
	}

	@Test
	void olderLinkApiConvertsValues() throws Exception {
		HttpResponse<String> response = send("GET", "/old/7?color=red&tag=x&tag=y", null);
		assertEquals(base + "/old/7?color=red&tag=x&tag=y{&n}", response.body(), response.statusCode() + "");
		assertEquals(base + "/old/files/{+key}", send("GET", "/old/files/a/b", null).body());
	}

	@Test
	void pagesLinkToTheirNeighbours() throws Exception {
		// With no query parameters the defaults are offset 0 and limit 50, so next is offset 50.
		JsonNode first = json(send("GET", "/items", null));
		assertEquals(0, first.get("offset").asInt());
		assertEquals(50, first.get("limit").asInt());
		assertEquals(base + "/items?offset=50&limit=50", first.get("_links").get("next").get("href").asText());

		JsonNode page = json(send("GET", "/items?offset=20&limit=10", null));
		assertEquals(base + "/items?offset=20&limit=10", page.get("_links").get("self").get("href").asText());
		assertEquals(base + "/items?offset=10&limit=10", page.get("_links").get("prev").get("href").asText());
		JsonNode start = json(send("GET", "/items?offset=5&limit=10", null));
		// Offset 5 with limit 10 would give a prev offset of minus 5; it is clamped to 0.
		assertEquals(base + "/items?offset=0&limit=10", start.get("_links").get("prev").get("href").asText());
	}
}

/*
 * Checks the shallow ETag interceptors end to end on CXF. Two JAX-RS servers share one free port
 * under different paths: both carry ShallowEtagCxfOutInterceptor with the shared CONFIG, and only
 * the one at base also has the post-processing interceptor. Requests go through java.net.http, and
 * the tests check the ETag header, 304 on a match, the cases where no ETag is added, and the 500
 * responses. Both servers start once before all tests and are destroyed after them.
 */
package com.drarara.commons.rest.etag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EtagTest {

	@Path("/")
	public static class Resource {
		@GET
		@Path("json")
		@Produces("application/json")
		public String json() {
			return "{\"a\":1}";
		}

		@POST
		@Path("json")
		@Produces("application/json")
		public String post() {
			return "{\"a\":1}";
		}

		@GET
		@Path("nostore")
		@Produces("application/json")
		public Response noStore() {
			return Response.ok("{\"a\":1}").header("Cache-Control", "no-store").build();
		}

		@GET
		@Path("empty")
		public Response empty() {
			return Response.ok().build();
		}

		@GET
		@Path("text")
		@Produces("text/plain")
		public String text() {
			return "text";
		}

		@GET
		@Path("failing")
		@Produces("application/json")
		public StreamingOutput failing() {
			return output -> {
				throw new IOException("the body could not be written");
			};
		}
	}

	static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Shared by both servers, so a change made during a test applies at once; a test that changes
	 * it must restore it.
	 */
	static final ShallowEtagConfig CONFIG = new ShallowEtagConfig();
	static Server withEtags;
	static Server withoutPostProcessing;
	static String base;
	static String broken;

	/**
	 * Builds a server with Resource as a singleton; the ETag interceptor is always added, and the
	 * post-processing one only when asked.
	 */
	static Server start(String address, boolean postProcessing) {
		JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
		factory.setAddress(address);
		factory.setResourceClasses(Resource.class);
		factory.setResourceProvider(Resource.class, new SingletonResourceProvider(new Resource()));
		ShallowEtagCxfOutInterceptor interceptor = new ShallowEtagCxfOutInterceptor();
		interceptor.setEtagConfig(CONFIG);
		factory.getOutInterceptors().add(interceptor);
		if (postProcessing) {
			factory.getOutInterceptors().add(new ShallowEtagPostProcessingCxfOutInterceptor());
		}
		return factory.create();
	}

	@BeforeAll
	static void startServers() throws Exception {
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed so CXF can bind
		// that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		base = "http://127.0.0.1:" + port + "/etag/";
		broken = "http://127.0.0.1:" + port + "/broken/";
		// Both servers use the same port and are told apart by path.
		withEtags = start(base, true);
		withoutPostProcessing = start(broken, false);
	}

	@AfterAll
	static void stopServers() {
		withEtags.destroy();
		withoutPostProcessing.destroy();
	}

	/**
	 * Sends the request with no body, adding If-None-Match only when a value is given.
	 */
	static HttpResponse<String> send(String method, String url, String ifNoneMatch) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
				.method(method, HttpRequest.BodyPublishers.noBody());
		if (ifNoneMatch != null) {
			builder.header("If-None-Match", ifNoneMatch);
		}
		return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void getOfJsonGetsAnEtagAndA304WhenItMatches() throws Exception {
		HttpResponse<String> first = send("GET", base + "json", null);
		assertEquals(200, first.statusCode());
		assertEquals("{\"a\":1}", first.body());
		String etag = first.headers().firstValue("ETag").orElseThrow();
		// The ETag is weak, written as W/ followed by a quoted value.
		assertTrue(etag.startsWith("W/\""), etag);

		HttpResponse<String> second = send("GET", base + "json", etag);
		// A matching If-None-Match gives 304 with an empty body, and any other tag gets the full
		// 200 response.
		assertEquals(304, second.statusCode());
		assertEquals("", second.body());
		assertEquals(200, send("GET", base + "json", "W/\"other\"").statusCode());
	}

	@Test
	void etagsAreSkippedWhereTheyDoNotApply() throws Exception {
		// No ETag is added for a no-store response, for POST, for an empty body, or for text/plain
		// while only application/json is enabled.
		assertFalse(send("GET", base + "nostore", null).headers().firstValue("ETag").isPresent());
		assertFalse(send("POST", base + "json", null).headers().firstValue("ETag").isPresent());
		HttpResponse<String> empty = send("GET", base + "empty", null);
		assertEquals(200, empty.statusCode());
		assertFalse(empty.headers().firstValue("ETag").isPresent());
		HttpResponse<String> text = send("GET", base + "text", null);
		assertEquals("text", text.body());
		assertFalse(text.headers().firstValue("ETag").isPresent());
		try {
			// Enabling text/plain makes its response tagged, and disabling ETags stops tagging
			// while the body is still served.
			CONFIG.setEnabledMediaTypes(List.of("application/json", "text/plain"));
			assertTrue(send("GET", base + "text", null).headers().firstValue("ETag").isPresent());
			CONFIG.setEtagDisabled(true);
			HttpResponse<String> disabled = send("GET", base + "json", null);
			assertEquals("{\"a\":1}", disabled.body());
			assertFalse(disabled.headers().firstValue("ETag").isPresent());
		} finally {
			// Restores the settings the other tests rely on, even if an assertion failed.
			CONFIG.setEnabledMediaTypes(List.of("application/json"));
			CONFIG.setEtagDisabled(false);
		}
	}

	@Test
	void aBodyThatFailsToWriteGivesA500() throws Exception {
		// A body that throws while being written is answered with 500.
		assertEquals(500, send("GET", base + "failing", null).statusCode());
	}

	@Test
	void withoutThePostProcessingInterceptorTheRequestFails() throws Exception {
		// Without the post-processing interceptor the same JSON request is answered with 500.
		assertEquals(500, send("GET", broken + "json", null).statusCode());
	}
}

/*
 * Checks how HalModule writes Representation, Link and VndError as HAL JSON, with one mapper
 * shared by all tests. write serializes and then parses back to a tree, so assertions compare
 * compact node text rather than the indented output. The tests cover plain properties with self
 * and templated links, embedded representations, how RelSemantic turns links and embedded values
 * into objects or arrays, the empty case and the forms of vnd.error.
 */
package com.drarara.commons.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.commons.json.jackson.Jackson2ObjectMapperFactory;
import com.drarara.commons.rest.hal.HalModule;
import com.drarara.commons.rest.vnderror.VndError;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HalTest {

	public static class Item {
		public String name = "n";
		public int size = 3;
	}

	static final ObjectMapper MAPPER;
	static {
		Jackson2ObjectMapperFactory factory = new Jackson2ObjectMapperFactory();
		factory.setModules(List.of(new HalModule()));
		MAPPER = factory.createObjectMapper();
	}

	/**
	 * Reparsing removes the mapper's indentation, so toString on the resulting nodes gives compact
	 * JSON for exact comparison.
	 */
	static JsonNode write(Object value) throws Exception {
		return MAPPER.readTree(MAPPER.writeValueAsString(value));
	}

	@Test
	void representationIsRenderedAsHal() throws Exception {
		Representation rep = new Representation(new Item(), "http://h/items/1")
				.addLinks(Link.of("http://h/items{?q}", "search").withTitle("Search").withName("s"))
				.embed("child", new Representation(new Item(), "http://h/items/2"));

		JsonNode json = write(rep);

		assertEquals("n", json.get("name").asText());
		assertEquals(3, json.get("size").asInt());
		JsonNode self = json.get("_links").get("self");
		// A self link given to the constructor is written with href alone.
		assertEquals("{\"href\":\"http://h/items/1\"}", self.toString());
		JsonNode search = json.get("_links").get("search");
		// The href holds a URI template, so templated true is added; the fields come out as href,
		// templated, name and title.
		assertEquals("{\"href\":\"http://h/items{?q}\",\"templated\":true,\"name\":\"s\",\"title\":\"Search\"}",
				search.toString());
		assertEquals("http://h/items/2", json.get("_embedded").get("child").get("_links").get("self").get("href").asText());
	}

	@Test
	void relSemanticShapesLinksAndEmbedded() throws Exception {
		// One link for a rel is written as an object and two as an array; COLLECTION forces an
		// array even for one link, and SINGLETON forces an object even for two.
		Representation rep = new Representation()
				.addLinks(Link.of("/a", "one"), Link.of("/b", "two"), Link.of("/c", "two"), Link.of("/d", "coll"),
						Link.of("/e", "single"), Link.of("/f", "single"))
				.setRelSemantic("coll", RelSemantic.COLLECTION)
				.setRelSemantic("single", RelSemantic.SINGLETON)
				.embed("e", new Representation(Map.of("k", "v")))
				.setRelSemantic("e", RelSemantic.COLLECTION);

		JsonNode links = write(rep).get("_links");

		assertEquals("/a", links.get("one").get("href").asText());
		assertEquals(2, links.get("two").size());
		assertEquals("[{\"href\":\"/d\"}]", links.get("coll").toString());
		// Of the two single links only the one to /e is written.
		assertEquals("{\"href\":\"/e\"}", links.get("single").toString());
		// COLLECTION set on an embedded rel wraps its lone representation in an array.
		assertEquals("[{\"k\":\"v\"}]", write(rep).get("_embedded").get("e").toString());
	}

	@Test
	void emptyRepresentationHasNoLinksOrEmbedded() throws Exception {
		// With no links and nothing embedded, neither _links nor _embedded appears, and a map
		// payload gives just its entries.
		assertEquals("{}", write(new Representation()).toString());
		assertEquals("{\"a\":1}", write(new Representation(Map.of("a", 1))).toString());
	}

	@Test
	void vndErrorsCarryMessageLogrefProfileAndProperties() throws Exception {
		assertEquals("{\"message\":\"m\",\"logref\":\"42\"}",
				write(VndError.getVndErrorRepresentation("m", "42")).toString());

		// With null as logref the field is left out, the extra properties become top-level fields
		// and the type becomes a profile link.
		JsonNode typed = write(VndError.getVndErrorRepresentation("notFound", "m", null, Map.of("id", 7)));
		assertEquals(7, typed.get("id").asInt());
		assertFalse(typed.has("logref"));
		assertEquals("urn:drarara.mdm:errors/notFound", typed.get("_links").get("profile").get("href").asText());

		// Extra properties without an error type are refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> VndError.getVndErrorRepresentation(null, "m", null, Map.of("id", 7)));
	}
}

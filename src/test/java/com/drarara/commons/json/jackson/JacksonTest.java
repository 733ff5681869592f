/*
 * Checks the ObjectMapper that Jackson2ObjectMapperFactory builds: its defaults for dates,
 * indentation and unknown properties, StringWrapperModule round trips, and the settings for YAML,
 * unknown properties, null fields, decimals and date parsing. The nested classes are the payloads
 * being written and read.
 */
package com.drarara.commons.json.jackson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.util.lang.StringWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.google.common.base.Throwables;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JacksonTest {

	public static class Dated {
		public String name;
		public Date when;
	}

	public static class Code extends StringWrapper {
		public Code(String value) {
			super(value);
		}
	}

	/**
	 * Email rejects a value without @ in its constructor, so reading a list containing one makes
	 * deserialization fail.
	 */
	public static class Email extends StringWrapper {
		public Email(String value) {
			super(value);
			if (!value.contains("@")) {
				throw new IllegalArgumentException("no @ in " + value);
			}
		}
	}

	public static class Holder {
		public Code code;
		public List<Code> codes;
	}

	@Test
	void factoryMapperWritesAndReadsIsoDates() throws Exception {
		ObjectMapper mapper = new Jackson2ObjectMapperFactory().createObjectMapper();
		Dated dated = new Dated();
		dated.name = "a";
		// A fixed instant with nonzero milliseconds, to show milliseconds survive both writing and
		// reading.
		dated.when = new Date(1580473800123L);

		String json = mapper.writeValueAsString(dated);

		assertTrue(json.contains("\"when\" : \"2020-01-31T12:30:00.123Z\""), json);
		assertTrue(json.contains("\n"), "indented by default");
		assertEquals(dated.when, mapper.readValue(json, Dated.class).when);
		// By default a property the class lacks fails the read.
		assertThrows(UnrecognizedPropertyException.class, () -> mapper.readValue("{\"other\":1}", Dated.class));
	}

	@Test
	void stringWrappersAreWrittenAsPlainStringsAndReadBack() throws Exception {
		Jackson2ObjectMapperFactory factory = new Jackson2ObjectMapperFactory();
		factory.setModules(List.of(new StringWrapperModule()));
		// Indentation is off so the written JSON can be compared as one exact string.
		factory.setIndentOutput(false);
		ObjectMapper mapper = factory.createObjectMapper();
		Holder holder = new Holder();
		holder.code = new Code("A1");
		holder.codes = List.of(new Code("B"), new Code("C"));

		String json = mapper.writeValueAsString(holder);

		assertEquals("{\"code\":\"A1\",\"codes\":[\"B\",\"C\"]}", json);
		Holder read = mapper.readValue(json, Holder.class);
		assertEquals(new Code("A1"), read.code);
		assertEquals(List.of(new Code("B"), new Code("C")), read.codes);

		// The middle element oops fails; the message names the wrapper type and the value, and the
		// root cause is the constructor's own exception.
		Exception refused = assertThrows(Exception.class,
				() -> mapper.readValue("[\"a@x\",\"oops\",\"b@y\"]", new TypeReference<List<Email>>() {}));
		assertTrue(refused.getMessage().contains("Unable to deserialize [Email] from [oops]"), refused.getMessage());
		assertEquals("no @ in oops", Throwables.getRootCause(refused).getMessage());
	}

	@Test
	void settingsChangeTheMapper() throws Exception {
		Jackson2ObjectMapperFactory factory = new Jackson2ObjectMapperFactory();
		factory.setYamlMapper(true);
		factory.setFailOnUnknownProperties(false);
		factory.setIgnoreNullFields(true);
		ObjectMapper yaml = factory.createObjectMapper();

		assertTrue(yaml instanceof YAMLMapper);
		assertEquals("a", yaml.readValue("name: a\nother: 1\n", Dated.class).name);
		String written = yaml.writeValueAsString(new Dated());
		// With null fields ignored, an empty Dated writes neither name nor when.
		assertFalse(written.contains("name"), written);

		factory.setYamlMapper(false);
		ObjectMapper json = factory.createObjectMapper();
		Map<?, ?> read = json.readValue("{\"f\":0.1}", Map.class);
		// Floating-point numbers are read as BigDecimal, so 0.1 stays exact.
		assertEquals(new BigDecimal("0.1"), read.get("f"));
		// A one-digit fraction .5 is read as 500 milliseconds, and a value with no fraction parses
		// too.
		assertEquals(Instant.parse("2024-02-29T23:59:59.500Z"), json.readValue("\"2024-02-29T23:59:59.5Z\"", Date.class).toInstant());
		assertEquals(Instant.parse("2024-02-29T23:59:59Z"), json.readValue("\"2024-02-29T23:59:59Z\"", Date.class).toInstant());
	}
}

package com.drarara.commons.json.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.HandlerInstantiator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.drarara.commons.util.time.DateUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Creates {@link ObjectMapper} instances with a configurable setup.
 */
public class Jackson2ObjectMapperFactory {

	/**
	 * Defaults to no modules; setModules stores the given collection as is, so a null passed there
	 * reaches registerModules.
	 */
	private Collection<com.fasterxml.jackson.databind.Module> modules = Collections.emptyList();

	private HandlerInstantiator handlerInstantiator;

	/**
	 * Unlike the other flags, indentation is always set explicitly, so false actively disables
	 * INDENT_OUTPUT.
	 */
	private boolean indentOutput = true;

	private boolean useIso8601DateFormat = true;

	private boolean useYaml = false;

	private boolean failOnUnknownProperties = true;

	private boolean ignoreNullFields = false;

	private boolean failOnEmptyBeans = true;

	/**
	 * Build a new {@link ObjectMapper} instance using the current builder
	 * configuration.
	 * <p>
	 * This can be called multiple times to obtain multiple object mappers
	 * with the same configuration.
	 * @return the configured {@link ObjectMapper} instance
	 */
	public ObjectMapper createObjectMapper() {
		// Every call builds a fresh mapper, so mappers from earlier calls are unaffected by later
		// setter calls.
		final ObjectMapper mapper;
		if (useYaml) {
			mapper = new YAMLMapper();

		} else {
			mapper = new ObjectMapper();
		}

		// Modules are registered before the feature settings below, so those settings are the ones
		// left in place on the returned mapper.
		mapper.registerModules(this.modules);

		// Only relaxed when asked; otherwise the mapper keeps its own default for unknown
		// properties.
		if (!failOnUnknownProperties) {
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}

		if (this.handlerInstantiator != null) {
			mapper.setHandlerInstantiator(this.handlerInstantiator);
		}

		if (this.indentOutput) {
			mapper.enable(SerializationFeature.INDENT_OUTPUT);
		} else {
			mapper.disable(SerializationFeature.INDENT_OUTPUT);
		}

		// When false, the mapper keeps its default date format rather than a non-ISO one.
		if (useIso8601DateFormat) {
			mapper.setDateFormat(DateUtils.createIso8601DateFormat());
		}

		if (ignoreNullFields) {
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		}

		// Always written from the flag, so a module cannot leave this feature changed.
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, failOnEmptyBeans);

		// Always on: floating-point JSON numbers read into untyped targets become BigDecimal, not
		// Double, so no precision is lost.
		mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

		return mapper;
	}

	/**
	 * Set a list of modules to be registered with any {@link ObjectMapper} created
	 * by this factory bean.
	 */
	public void setModules(Collection<com.fasterxml.jackson.databind.Module> modules) {
		this.modules = modules;
	}

	/**
	 * Set the {@link HandlerInstantiator} to be registered on any
	 * {@link ObjectMapper} created by this factory bean.
	 */
	public void setHandlerInstantiator(HandlerInstantiator handlerInstantiator) {
		this.handlerInstantiator = handlerInstantiator;
	}

	/**
	 * Determine whether serialization should occur in a pretty-print fashion.
	 */
	public void setIndentOutput(boolean indentOutput) {
		this.indentOutput = indentOutput;
	}

	/**
	 * Allow serialization as ISO-8601 timestamps.
	 */
	public void setUseIso8601DateFormat(boolean useIso8601DateFormat) {
		this.useIso8601DateFormat = useIso8601DateFormat;
	}

	/**
	 * Set whether to fail deserialization when encountering an unknown property, or not.
	 */
	public void setFailOnUnknownProperties(boolean failOnUnknownProperties) {
		this.failOnUnknownProperties = failOnUnknownProperties;
	}

	/**
	 * Use YAML mapper.
	 */
	public void setYamlMapper(boolean useYaml) {
		this.useYaml = useYaml;
	}

	/**
	 * Set whether `null` fields are left out of serialization.
	 */
	public void setIgnoreNullFields(boolean ignoreNullFields) {
		this.ignoreNullFields = ignoreNullFields;
	}

	/**
	 * Configure whether serialization should fail when a bean does not contains any property.
	 * Disabling the feature can be usefull in case of wrapper beans that are only here to handle headers for example.
	 */
	public void setFailOnEmptyBeans(boolean failOnEmptyBeans) {
		this.failOnEmptyBeans = failOnEmptyBeans;
	}
}

/*
 * Supplies Jackson deserializers for every type assignable to StringWrapper. The JSON value is
 * read as a string and passed to the first public constructor of the concrete target class. For
 * all other types it returns null, so Jackson keeps searching its other deserializer sources.
 */
package com.drarara.commons.json.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.drarara.commons.util.lang.StringWrapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

class StringWrapperDeserializers extends Deserializers.Base {

	@Override
	public JsonDeserializer<?> findBeanDeserializer(final JavaType type, DeserializationConfig config, BeanDescription beanDesc)
			throws JsonMappingException {
		if (StringWrapper.class
				.isAssignableFrom(type.getRawClass())) {
			return new JsonDeserializer<StringWrapper>() {
				@Override
				public StringWrapper deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
					// The value is read as a string whatever the JSON token is, so a wrapper is
					// always rebuilt from one string argument.
					String value = p.readValueAs(String.class);
					try {
						// This expects the wrapper class's first public constructor to take a
						// single String.
						return (StringWrapper) type.getRawClass()
								.getConstructors()[0]
										.newInstance(value);
					} catch (
							InstantiationException
							| IllegalAccessException
							| IllegalArgumentException
							| InvocationTargetException
							| SecurityException e) {
						// Reflective failures are rethrown unchecked, with the simple class name
						// and the raw string in the message.
						throw new RuntimeException(String.format("Unable to deserialize [%s] from [%s]", type.getRawClass()
								.getSimpleName(), value), e);
					}
				}
			};
		}
		return null;
	}

}

/*
 * Makes StringWrapper values travel as plain JSON strings. On output the wrapped value is written.
 * On input StringWrapperDeserializers rebuilds the wrapper through its constructor. It takes
 * effect once registered on an ObjectMapper, for example through the factory's module list.
 */
package com.drarara.commons.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.drarara.commons.util.lang.StringWrapper;

import java.io.IOException;

public class StringWrapperModule extends com.fasterxml.jackson.databind.Module {
	@Override
	public String getModuleName() {
		return "Common StringWrapper Module";
	}

	@Override
	public Version version() {
		return Version.unknownVersion();
	}

	@Override
	public void setupModule(SetupContext context) {
		SimpleSerializers ser = new SimpleSerializers();
		ser.addSerializer(StringWrapper.class, new JsonSerializer<StringWrapper>() {
			@Override
			public void serialize(StringWrapper value, JsonGenerator gen, SerializerProvider serializers)
					throws IOException {
				// Only getValue() is written, so the JSON holds a bare string and not an object.
				gen.writeString(value.getValue());
			}
		});
		context.addSerializers(ser);
		// Registering the deserializers here keeps reading symmetric with the serializer above.
		context.addDeserializers(new StringWrapperDeserializers());
	}

}

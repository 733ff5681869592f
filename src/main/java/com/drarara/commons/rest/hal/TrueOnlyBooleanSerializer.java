package com.drarara.commons.rest.hal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes a boolean and counts false as empty, so under NON_EMPTY only true is written.
 */
public class TrueOnlyBooleanSerializer extends StdSerializer<Boolean> {

    public TrueOnlyBooleanSerializer() {
        super(Boolean.class);
    }

    /**
     * null and false both count as empty, so NON_EMPTY leaves both out.
     */
    @Override
    public boolean isEmpty(SerializerProvider provider, Boolean value) {
        return value == null || !value;
    }

    @Override
    public void serialize(Boolean value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Jackson writes null values through its null serializer, so value is non-null here.
        gen.writeBoolean(value);
    }
}

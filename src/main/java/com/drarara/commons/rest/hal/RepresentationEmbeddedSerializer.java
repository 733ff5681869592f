package com.drarara.commons.rest.hal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContainerSerializer;
import com.google.common.base.Preconditions;
import com.drarara.commons.rest.Representation;

import java.io.IOException;
import java.util.Map;

/**
 * Serializes an enclosed map of {@link Iterable}s as a set of {@link Iterable}s
 * using {@link OptionalListSerializer}.
 * 
 */
class RepresentationEmbeddedSerializer extends ContainerSerializer<Map<String, Iterable<Representation>>> {

    /**
     * The owning representation is kept so each rel's semantic can be looked up while serializing.
     */
    private Representation representation;

    /**
     * Constructor.
     */
    public RepresentationEmbeddedSerializer(Representation representation) {
        super(Map.class, false);
        this.representation = Preconditions.checkNotNull(representation);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public JavaType getContentType() {
    	// No content type is exposed; the map values are serialized by this
    	// serializer itself.
        return null;
    }

    @Override
    public JsonSerializer<?> getContentSerializer() {
    	// we handle the serialization within the serializer itself, so not
    	// required as influenced by annotations.
        return null;
    }

    @Override
    public boolean hasSingleElement(Map<String, Iterable<Representation>> value) {
        // Always false, because the embedded map is written as an object and never collapsed to a
        // single element.
        return false;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected ContainerSerializer<?> _withValueTypeSerializer(TypeSerializer vts) {
        return null;
    }

    @Override
    public boolean isEmpty(SerializerProvider provider, Map<String, Iterable<Representation>> value) {
    	// An empty map counts as empty, so the NON_EMPTY inclusion on "_embedded" drops the
    	// property.
    	return value.isEmpty();
    }
    
    @Override
    public void serialize(Map<String, Iterable<Representation>> value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        gen.writeStartObject();
        // Each rel gets a fresh OptionalListSerializer because the shape depends on that rel's
        // semantic in the owning representation.
        for(Map.Entry<String, Iterable<Representation>> entry:value.entrySet()){
            String rel = entry.getKey();
            gen.writeFieldName(rel);
            OptionalListSerializer serializer = new OptionalListSerializer(representation.getRelSemantic(rel));
            serializer.serialize(entry.getValue(), gen, provider);
        }
        gen.writeEndObject();
    }

}

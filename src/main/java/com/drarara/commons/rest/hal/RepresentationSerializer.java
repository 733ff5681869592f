/*
 * Writes a Representation as a single HAL JSON object: content properties at the root, then
 * "_links", then "_embedded". Content is inlined either by writing a Map's entries or by using an
 * unwrapping serializer for the content's runtime class. Links and embedded resources go to
 * RepresentationLinksSerializer and RepresentationEmbeddedSerializer, each built with the
 * representation so they can look up rel semantics.
 */
package com.drarara.commons.rest.hal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.NameTransformer;
import com.google.common.collect.Iterables;
import com.drarara.commons.rest.Representation;

import java.io.IOException;
import java.util.Map;

/**
 * Custom serializer for {@link Representation} objects.
 * 
 */
public class RepresentationSerializer extends StdSerializer<Representation> {

    /**
     * Writes only field/value pairs, with no start or end object, so it must run while the
     * enclosing object is open. Each value goes through gen.writeObject.
     */
    private static class UnwrappedMapSerializer extends StdSerializer<Map<String, Object>> {
        public UnwrappedMapSerializer() {
            super(Map.class, false);
        }

        @Override
        public void serialize(Map<String, Object> value, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            for (java.util.Map.Entry<String, Object> entry : value.entrySet()) {
                gen.writeFieldName(entry.getKey());
                gen.writeObject(entry.getValue());
            }
        }
    }

    /**
     * Constructor.
     */
    @SuppressWarnings("unchecked")
    public RepresentationSerializer() {
        super(Representation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void serialize(Representation representation, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        jgen.writeStartObject();

        // With null content no content fields are written, so the result can be just {} or only
        // "_links" and "_embedded".
        if (representation.getContent() != null) {
            if (representation.getContent() instanceof Map) {
                // content dumped directly to the root element of the document
                UnwrappedMapSerializer mapSerializer = new UnwrappedMapSerializer();
                mapSerializer.serialize((Map<String, Object>) representation.getContent(), jgen, provider);
            } else {
                // For bean types, unwrappingSerializer returns a serializer that writes fields
                // without braces. Types that cannot unwrap keep a plain serializer, so for example
                // content "abc" is written as "content": "abc".
                JsonSerializer<Object> contentSerializer = provider
                        .findValueSerializer(representation.getContent().getClass()).unwrappingSerializer(
                                NameTransformer.NOP);
                if (!contentSerializer.isUnwrappingSerializer()) {
                    jgen.writeFieldName("content");
                }
                contentSerializer.serialize(representation.getContent(), jgen, provider);
            }
        }

        // An empty link iterable writes no "_links" key at all. getLinks and getEmbedded must not
        // return null.
        if (!Iterables.isEmpty(representation.getLinks())) {
            jgen.writeFieldName("_links");
            RepresentationLinksSerializer linksSerializer = new RepresentationLinksSerializer(
                    representation);
            linksSerializer.serialize(representation.getLinks(), jgen, provider);
        }

        if (!representation.getEmbedded().isEmpty()) {
            jgen.writeFieldName("_embedded");
            RepresentationEmbeddedSerializer embeddedSerializer = new RepresentationEmbeddedSerializer(
                    representation);
            embeddedSerializer.serialize(representation.getEmbedded(), jgen, provider);
        }

        // The object is closed only after content, links and embedded resources are all written,
        // because each step writes into the same open object.
        jgen.writeEndObject();
    }

}

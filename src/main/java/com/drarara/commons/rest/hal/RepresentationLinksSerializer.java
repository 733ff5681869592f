/*
 * Groups a representation's links by rel and writes them as one JSON object keyed by rel. Each
 * group is handed to an OptionalListSerializer built with the rel semantic that the Representation
 * reports for that rel, so the semantic decides between null, a single link and an array.
 * RepresentationSerializer creates one of these per representation and calls serialize right after
 * writing the "_links" field name.
 */
package com.drarara.commons.rest.hal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContainerSerializer;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.drarara.commons.rest.Link;
import com.drarara.commons.rest.Representation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializes an {@link Iterable} of {@link Link}s as a map of links delimited
 * by rel using {@link OptionalListSerializer}.
 * 
 */
class RepresentationLinksSerializer extends ContainerSerializer<Iterable<Link>> {

    /**
     * Used only to look up the rel semantic for each group; the constructor throws
     * NullPointerException if it is null.
     */
    private Representation representation;

    /**
     * Constructor.
     */
    public RepresentationLinksSerializer(Representation representation) {
        super(Iterable.class, false);
        this.representation = Preconditions.checkNotNull(representation);
    }

    /**
     * No content type or content serializer is declared because the links may be of different Link
     * subclasses, and OptionalListSerializer resolves a serializer from each element's runtime
     * class.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public JavaType getContentType() {
        return null;
    }

    @Override
    public JsonSerializer<?> getContentSerializer() {
        return null;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected ContainerSerializer<?> _withValueTypeSerializer(TypeSerializer vts) {
        return null;
    }

    @Override
    public boolean hasSingleElement(Iterable<Link> value) {
        // Iterables.size walks the whole iterable unless it is a Collection.
        if (Iterables.size(value) == 1)
            return true;
        else
            return false;
    }

    @Override
    public boolean isEmpty(SerializerProvider provider, Iterable<Link> value) {
        // Reporting emptiness lets a NON_EMPTY inclusion rule skip "_links" when there are no
        // links.
        return Iterables.isEmpty(value);
    }

    @Override
    public void serialize(Iterable<Link> value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        // LinkedHashMap keeps rels in the order they first appear, and each list keeps the links
        // in input order. For example, links with rels a, b, a give the keys a then b, with both a
        // links under a.
        Map<String, List<Link>> linksByRel = new LinkedHashMap<String, List<Link>>();

        for (Link link : value) {
            List<Link> links = linksByRel.get(link.getRel());
            if (links == null) {
                links = new ArrayList<Link>();
                linksByRel.put(link.getRel(), links);
            }
            links.add(link);
        }

        // Every rel becomes exactly one field, so links that share a rel never produce duplicate
        // keys.
        gen.writeStartObject();
        for (Map.Entry<String, List<Link>> entry : linksByRel.entrySet()) {
            String rel = entry.getKey();
            gen.writeFieldName(rel);
            OptionalListSerializer serializer = new OptionalListSerializer(
                    representation.getRelSemantic(rel));
            serializer.serialize(entry.getValue(), gen, provider);
        }
        gen.writeEndObject();
    }

}

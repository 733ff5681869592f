package com.drarara.commons.rest.hal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContainerSerializer;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.drarara.commons.rest.RelSemantic;

import java.io.IOException;
import java.util.Collections;

/**
 * A {@link ContainerSerializer} for representing {@link Iterable}s as a HAL
 * collection, singleton, or option.
 * 
 */
class OptionalListSerializer extends ContainerSerializer<Iterable<? extends Object>> {

    private final RelSemantic relSemantic;

    /**
     * Constructor.
     */
    public OptionalListSerializer(RelSemantic relSemantic) {
        super(Iterable.class, false);
        this.relSemantic = Preconditions.checkNotNull(relSemantic);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public JavaType getContentType() {
    	// We lie and say that we don't have a content type as we iterate over heterogeneous
    	// sets of links.
        return null;
    }

    @Override
    public JsonSerializer<?> getContentSerializer() {
    	// We serialize possibly heterogeneous internal types of Links.
        return null;
    }

    @Override
    public boolean hasSingleElement(Iterable<? extends Object> value) {
        // Iterables.size walks the whole iterable unless it is a Collection.
        if (Iterables.size(value) == 1)
            return true;
        else
            return false;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected ContainerSerializer<?> _withValueTypeSerializer(TypeSerializer vts) {
        return null;
    }

    @Override
    public void serialize(Iterable<? extends Object> value, JsonGenerator gen, SerializerProvider provider) // 
            throws IOException {
        // The rel semantic alone picks the JSON shape; the same iterable can become null, a bare
        // object or an array.
        switch(relSemantic){
        case SINGLETON:
            // An empty singleton relation is written as null, not as an empty array.
            if (Iterables.isEmpty(value)) {
                gen.writeNull();
            } else {
                // singleton *always* serialized as a single link
                serializeContent(Collections.singleton(value.iterator().next()), gen, provider);
            }
            break;
        // Collections are always arrays, even with zero or one element, so clients can rely on the
        // type.
        case COLLECTION:
            gen.writeStartArray();
            serializeContent(value, gen, provider);
            gen.writeEndArray();
            break;
        // Any other semantic acts as an option: null for none, a bare value for one, an array for
        // several.
        default:
            if (Iterables.isEmpty(value)) {
                // optional.empty relations become null
                gen.writeNull();
            } else if (Iterables.size(value) == 1) {
                // optional.one relations become a single representation
                serializeContent(value, gen, provider);
            } else {
                // optional.many relations become an array
                gen.writeStartArray();
                serializeContent(value, gen, provider);
                gen.writeEndArray();
            }
        }
    }

    private void serializeContent(Iterable<?> value, JsonGenerator gen, SerializerProvider provider) //
            throws IOException {
        // Each element is looked up by its runtime class, so mixed element types in one relation
        // each get their own serializer.
        for (Object o : value) {
            // A null element is written as JSON null through the provider's null serializer.
            if(o==null){
                provider.defaultSerializeNull(gen);
            }else{
                provider.findValueSerializer(o.getClass()).serialize(o, gen, provider);
            }
        }
    }

}

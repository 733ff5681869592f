package com.drarara.commons.rest.vnderror;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.drarara.commons.rest.Link;
import com.drarara.commons.rest.Representation;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class VndError {

    private static final String URN_DRARARA_MDM_ERRORS = "urn:drarara.mdm:errors/";

    /**
     * Build an Representation that complies with the vnd.error spec
     * @param type the sub-type of the error 
     * @param message message
     * @param logref optional log reference
     * @param additionalProperties additional error properties, in the flat structure vis-a-vis message
     * @return the error representation
     */
    public static Representation getVndErrorRepresentation(@Nullable String type, String message, @Nullable String logref, Map<String, Object> additionalProperties){
        Preconditions.checkNotNull(message);
        Preconditions.checkNotNull(additionalProperties);
        if (type == null) {
            // An untyped error gets no profile link, so extra properties are rejected; they are
            // only allowed alongside a type.
            Preconditions.checkArgument(additionalProperties.isEmpty(), "additionalProperties must be empty in case of an un-typed vdn.error");
        }

        ImmutableMap.Builder<String, Object> content = ImmutableMap.<String,Object>builder()
            .put("message", message);

        if(logref != null){
            content.put("logref", logref);
        }

        // ImmutableMap.Builder throws on duplicate keys at build(), so additionalProperties must
        // not contain "message", or "logref" when one is given.
        content.putAll(additionalProperties);

        Representation representation = new Representation(content.build());
        
        // The type becomes a profile link whose href is the fixed URN prefix plus the type, e.g.
        // type "notFound" gives "urn:drarara.mdm:errors/notFound".
        if(type != null) {
            representation.addLinks(
                    // this is not an expected URL, just an identifier for now
                    new Link(URN_DRARARA_MDM_ERRORS+type, "profile")
            );
        }

        return representation;
    }

    /**
     * Untyped form, so no profile link and no extra properties.
     */
    public static Representation getVndErrorRepresentation(String message, @Nullable String logref){
        return getVndErrorRepresentation(null, message, logref, Collections.emptyMap());
    }


    public static Representation getVndErrorRepresentation(@Nullable String type, String message, @Nullable String logref){
        return getVndErrorRepresentation(type, message, logref, Collections.emptyMap());
    }

}

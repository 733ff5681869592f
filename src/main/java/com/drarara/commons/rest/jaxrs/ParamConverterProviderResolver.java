package com.drarara.commons.rest.jaxrs;

import com.google.common.base.Preconditions;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

/**
 * Wildcard media types let ResourceSupport find it via getContextResolver with WILDCARD_TYPE.
 */
@Provider
@Consumes("*/*")
@Produces("*/*")
public class ParamConverterProviderResolver implements ContextResolver<ParamConverterProvider> {
    private ParamConverterProvider paramConverterProvider;

    public ParamConverterProviderResolver(final ParamConverterProvider paramConverterProvider) {
        this.paramConverterProvider = Preconditions.checkNotNull(paramConverterProvider);
    }

    @Override
    public ParamConverterProvider getContext(Class<?> clazz) {
        return this.paramConverterProvider;
    }
}

/*
 * Base class for JAX-RS resources. It receives the request's UriInfo, Providers and
 * SecurityContext by @Context injection and offers them to subclasses, along with linkTo shortcuts
 * that pass the injected UriInfo to LinkBuilder. These private fields are set only by the
 * runtime's injection, so the helpers need an instance the runtime manages.
 */
package com.drarara.commons.rest.jaxrs;

import com.drarara.commons.rest.jaxrs.meta.Endpoint;
import com.drarara.commons.rest.jaxrs.meta.EndpointChain;

import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Providers;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResourceSupport {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Context
    private UriInfo uriInfo;
    @Context
    private Providers providers;
    @Context
    private SecurityContext securityContext;

    protected UriInfo getUriInfo() {
        return uriInfo;
    }

    protected SecurityContext getSecurityContext() {
        return securityContext;
    }

    protected Providers getProviders() {
        return providers;
    }

    /**
     * Expects an authenticated request, whose security context holds a user principal.
     */
    protected String getUserName() {
        return getSecurityContext().getUserPrincipal().getName();
    }

    /**
     * With no template values, any placeholder in the endpoint path stays in the link as a
     * template.
     */
    protected LinkBuilder linkTo(final Endpoint endpoint) {
        return linkTo(endpoint, Collections.emptyMap());
    }

    protected LinkBuilder linkTo(final Endpoint endpoint,
                                 final Map<String, Object> templateVariables) {
        return LinkBuilder.linkTo(uriInfo, endpoint, templateVariables);
    }

    protected LinkBuilder linkTo(final Endpoint endpoint,
                                 final Map<String, Object> templateVariables,
                                 final boolean shouldEncodeSlashInPath) {
        return LinkBuilder.linkTo(uriInfo, endpoint, templateVariables, shouldEncodeSlashInPath);
    }

    protected LinkBuilder linkTo(final EndpointChain endpointChain) {
        return LinkBuilder.linkTo(uriInfo, endpointChain);
    }

    @Nullable
    private ContextResolver<ParamConverterProvider> getParamConverterProviderResolver() {
        // The resolver is looked up for the wildcard media type, and the result is null when none
        // is registered.
        return providers.getContextResolver(ParamConverterProvider.class, MediaType.WILDCARD_TYPE);
    }

    @Nullable
    protected final ParamConverterProvider lookupParamConverterProvider() {
        ContextResolver<? extends ParamConverterProvider> resolver = getParamConverterProviderResolver();
        if (resolver != null) {
            // The runtime subclass is passed as the class to resolve for.
            return resolver.getContext(getClass());
        } else {
            return null;
        }
    }

    /**
     * Bad guess on uri. Please don't use
     *
     * @deprecated
     */
    @Deprecated
    protected String guessResourceUri() {
        // Returns the matched URI of the current resource instance, the same prefix toUri uses for
        // chains that do not start at a root resource.
        return UriInfoUtils.getCurrentResourceClassInstanceUri(getUriInfo());
    }
}

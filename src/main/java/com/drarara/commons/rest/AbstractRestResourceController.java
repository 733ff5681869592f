/*
 * Base class for JSON resource classes. The JAX-RS runtime injects the request's UriInfo,
 * Providers and SecurityContext into its fields, and subclasses use them to read the user name and
 * to build links. Links go through a LinkBuilderFactory. It is created on first use from the
 * injected UriInfo and a ParamConverterProvider found through a Providers context resolver, so
 * link methods work only after injection has taken place.
 */
package com.drarara.commons.rest;

import com.google.common.base.Preconditions;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Providers;

import java.lang.reflect.Method;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class AbstractRestResourceController {

	/**
	 * The logger is named after the concrete subclass, because getClass() is resolved at runtime.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	@Context
	private UriInfo uriInfo;

	@Context
	private Providers providers;

	@Context
	private SecurityContext securityContext;

	private LinkBuilderFactory linkBuilderFactory;

	protected UriInfo getUriInfo() {
		return uriInfo;
	}

	protected SecurityContext getSecurityContext() {
		return securityContext;
	}

	protected Providers getProviders() {
		return providers;
	}

	protected String getUserName() {
		// The name comes from the injected security context's principal, so this is meant for
		// authenticated requests.
		return getSecurityContext().getUserPrincipal()
				.getName();
	}

	protected LinkBuilderFactory getLinkBuilderFactory() {
		// Calling link methods before injection fails here with IllegalStateException instead of
		// failing later.
		Preconditions.checkState(uriInfo != null, "uriInfo is not set");
		Preconditions.checkState(providers != null, "providers is not set");
		// The factory is built once per controller instance and cached. Later calls reuse the same
		// UriInfo and provider lookup.
		if (linkBuilderFactory == null) {
			linkBuilderFactory = new LinkBuilderFactory(uriInfo, Optional.ofNullable(lookupParamConverterProvider()));
		}
		return linkBuilderFactory;
	}

	protected LinkBuilder linkTo(Class<?> controller) {
		// A null method name links to the resource class path only.
		return linkTo(controller, null);
	}

	protected LinkBuilder linkTo(Class<?> controller, String method) {
		return getLinkBuilderFactory().linkTo(controller, method);
	}

	protected LinkBuilder linkTo(Method method) {
		// The link goes to the declaring class, with the method located by name.
		return linkTo(method.getDeclaringClass(), method.getName());
	}

	@Nullable
	private ContextResolver<ParamConverterProvider> getParamConverterProviderResolver() {
		// The wildcard media type asks for a resolver regardless of content type.
		return providers.getContextResolver(ParamConverterProvider.class, MediaType.WILDCARD_TYPE);
	}

	@Nullable
	protected final ParamConverterProvider lookupParamConverterProvider() {

		ContextResolver<? extends ParamConverterProvider> resolver = getParamConverterProviderResolver();

		if (resolver != null) {
			// The resolver is asked for the provider that fits the concrete controller class. When
			// no resolver exists, null flows into an empty Optional.
			return resolver.getContext(getClass());
		}

		return null;
	}

}

/*
 * Creates LinkBuilder objects that join the request's base URI, a controller path and, when given,
 * a resource method. Each builder shares the UriInfo and optional ParamConverterProvider passed to
 * the constructor. The controller path is the value of the class's Path annotation, which Spring's
 * AnnotationUtils also looks up on superclasses and interfaces. When no Path annotation is found,
 * the path is taken from the URIs the current request has matched. A method named by string is
 * resolved to the first public method with that name.
 */
package com.drarara.commons.rest;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.ParamConverterProvider;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * Factory used to create LinkBuilders.
 */
@Deprecated
public class LinkBuilderFactory {

    /**
     * Supplies the base URI and, when a class has no Path annotation, the matched resources and
     * URIs of the current request.
     */
    private final UriInfo uriInfo;
    /**
     * Passed unchanged to every builder, so an empty Optional is valid but null is rejected in the
     * constructor.
     */
    private final Optional<ParamConverterProvider> paramConverterProvider;

    /**
     * getMethods includes inherited public methods, and its order is unspecified, so with
     * overloads the method picked is whichever appears first; no match throws
     * IllegalArgumentException naming the method and class.
     */
    private static Method findMethodWithName(Class<?> controller, final String methodName) {
        Preconditions.checkNotNull(controller);
        Preconditions.checkNotNull(methodName);
        com.google.common.base.Optional<Method> m = FluentIterable.from(Arrays.asList(controller.getMethods()))
                .firstMatch(new Predicate<Method>() {
                    @Override
                    public boolean apply(Method m) {
                        return m.getName().equals(methodName);
                    }
                });
        if (m.isPresent()) {
            return m.get();
        } else {
            throw new IllegalArgumentException(
                    "method \"" + methodName + "\" not found on class \"" + controller.getName() + "\"");
        }
    }

    public LinkBuilderFactory(UriInfo uriInfo, Optional<ParamConverterProvider> paramConverterProvider) {
        Preconditions.checkNotNull(uriInfo, "uriInfo must not be null");
        Preconditions.checkNotNull(paramConverterProvider, "paramConverterProvider must not be null");
        this.uriInfo = uriInfo;
        this.paramConverterProvider = paramConverterProvider;
    }

    /**
     * Yields a builder whose method is null, so only base URI and controller path take part.
     */
    public LinkBuilder linkTo(Class<?> controller) {
        Preconditions.checkNotNull(controller);
        return linkTo(controller, (String) null);
    }

    public LinkBuilder linkTo(Method method) {
        Preconditions.checkNotNull(method);
        // The given method is kept, so an overload is not swapped for another of the same name.
        return new LinkBuilder(paramConverterProvider, uriInfo.getBaseUri(), getControllerPath(method.getDeclaringClass()),
                method);
    }

    /**
     * A null methodName is allowed and gives a builder with no method, as in the single-argument
     * form.
     */
    public LinkBuilder linkTo(Class<?> controller, String methodName) {
        Preconditions.checkNotNull(controller);
        return linkTo(controller, methodName, getControllerPath(controller));
    }

    /**
     * The controller's own Path, or else the path of the latest matched resource.
     */
    private String getControllerPath(Class<?> controller) {
        final Path resourcePath = AnnotationUtils.findAnnotation(controller, Path.class);
        return resourcePath == null ? getLatestMatchedResourceControllerUriPath() : resourcePath.value();
    }

    /**
     * The controllerPath is used as given, with no lookup of the Path annotation or of matched
     * URIs.
     */
    public LinkBuilder linkTo(Class<?> controller, String methodName, String controllerPath) {
        Preconditions.checkNotNull(controller);
        Method method = methodName != null ? findMethodWithName(controller, methodName) : null;
        return new LinkBuilder(paramConverterProvider, uriInfo.getBaseUri(), controllerPath, method);
    }

    /**
     * Matched URIs come current first; when there is one more URI than resources, the first entry
     * is skipped. For example, 2 URIs with 2 resources return entry 0, and 3 URIs with 2 resources
     * return entry 1.
     */
    private String getLatestMatchedResourceControllerUriPath() {
        final List<Object> matchedResources = uriInfo.getMatchedResources();
        final List<String> matchedURIs = uriInfo.getMatchedURIs();
        if (matchedURIs.size() == matchedResources.size()) {
            return matchedURIs.get(0);
        } else if (matchedURIs.size() == matchedResources.size() + 1) {
            return matchedURIs.get(1);
        } else {
            // Any other size difference, such as 4 URIs for 2 resources, is rejected.
            throw new IllegalStateException("Unexpected matchedURIs / matchedResources");
        }
    }

}

/*
 * Describes a JAX-RS resource class or one of its methods. Static factories read Path,
 * HTTP-method, QueryParam and BeanParam annotations through Spring's AnnotationUtils, join the
 * class and method path segments into one slash-separated path, and classify the target as a root
 * resource class, resource method, sub-resource method or sub-resource locator. The of(Method) and
 * of(Class, String) factories delegate to of(Class, Method), which holds the classification rules.
 * All state is computed once in the factory and kept in final fields. Equality and hashing rest on
 * the resource class and method alone.
 */
package com.drarara.commons.rest.jaxrs.meta;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.reflect.Invokable;
import com.google.common.reflect.Parameter;
import com.drarara.commons.rest.jaxrs.annotations.POST_FOR_GET;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

/**
 * An abstraction between java methods and HTTP endpoints.
 * <p/>
 * This class represents a root resource class, resource method, sub-resource method or sub-resource locator in JAX-RS
 * World. Resource methods and sub-resource methods must be annotated with an HTTP method annotation.
 * <p/>
 * This class also abstracts the way to get the URI of a method
 *
 */

public class Endpoint {

    /**
     * Annotations checked in this order by of(Class, Method); finding any one of them marks the
     * method as handling an HTTP verb, with POST_FOR_GET counted like the standard ones.
     */
    private static final Collection<Class<? extends Annotation>> HTTP_METHODS = Arrays
            .asList(GET.class, POST.class, PUT.class, PATCH.class, DELETE.class, HEAD.class, OPTIONS.class,
                    POST_FOR_GET.class);

    /**
     * Method ownwer (resource class)
     */
    private final Class<?> resourceClass;

    /**
     * Optional reference to a possible method. An annotation Path must be found on the class.
     */
    @Nullable
    private final Method method;

    /**
     * Full path of the method.
     * <p/>
     * The full path is the concatenation of the potential Path annotation on the <code>resourceClass</code> and the
     * Path annotation on the <code>method</code> if any
     */
    private final String path;

    /**
     * True when the resource class has a Path annotation, which AnnotationUtils may find on a
     * superclass or interface.
     */
    private final boolean rootResourceClass;

    /**
     * True only for a method with an HTTP-method annotation and no Path of its own.
     */
    private final boolean resourceMethod;

    /**
     * True for a method with both its own Path and an HTTP-method annotation.
     */
    private final boolean subResourceMethod;

    /**
     * True for a method with its own Path but no HTTP-method annotation; EndpointChain requires
     * this on every entry but the last.
     */
    private final boolean subResourceLocator;

    /**
     * All query parameters found in the method
     */
    private final ImmutableCollection<QueryParamInfo> queryParameters;

    /**
     * Builds a root-resource endpoint with no method and no query parameters. The path is the Path
     * value as written, without the slash trimming of(Class, Method) applies, so "/users/" stays
     * "/users/". Throws IllegalArgumentException when no Path is found.
     */
    public static Endpoint of(Class<?> resourceClass) throws IllegalArgumentException {
        Preconditions.checkNotNull(resourceClass);

        Path pathAnnotation = AnnotationUtils.findAnnotation(resourceClass, Path.class);

        if (pathAnnotation == null) {
            throw new IllegalArgumentException(
                    "This factory method requires the " + "resourceClass to have a Path annotation");
        }

        return new Endpoint(resourceClass, null, pathAnnotation.value(), ImmutableList.of(), true, false, false,
                false);
    }

    /**
     * Splits the class Path and the method Path on slashes and joins the segments with single
     * slashes: class "/users/" and method "/{id}/orders" give "users/{id}/orders", with no leading
     * slash. With neither Path the result is the empty string.
     */
    public static Endpoint of(Class<?> resourceClass, Method method) throws IllegalArgumentException {
        Preconditions.checkNotNull(resourceClass);
        Preconditions.checkNotNull(method);

        boolean rootResourceClass = false;
        boolean resourceMethod = false;
        boolean subResourceMethod = false;
        boolean subResourceLocator = false;

        final List<String> path = new LinkedList<>();
        Path pathAnnotation = AnnotationUtils.findAnnotation(resourceClass, Path.class);

        if (pathAnnotation != null) {
            String pathOnClass = pathAnnotation.value();
            // Outer slashes are trimmed and empty pieces dropped, so "a//b" yields the two
            // segments a and b.
            path.addAll(Splitter.on("/").omitEmptyStrings().splitToList(
                    StringUtils.trimTrailingCharacter(StringUtils.trimLeadingCharacter(pathOnClass, '/'), '/')));
            rootResourceClass = true;
        }

        // pathAnnotation is reused: from here on it holds the method's own Path, which alone
        // decides the classification below.
        pathAnnotation = AnnotationUtils.findAnnotation(method, Path.class);

        if (pathAnnotation != null) {
            String pathOnMethod = pathAnnotation.value();
            path.addAll(Splitter.on("/").omitEmptyStrings().splitToList(
                    StringUtils.trimTrailingCharacter(StringUtils.trimLeadingCharacter(pathOnMethod, '/'), '/')));

        }

        boolean hasHttpMethodAnnotation = false;

        // Stops at the first HTTP-method annotation found, since only its presence matters.
        for (final Iterator<Class<? extends Annotation>> iterator = HTTP_METHODS.iterator();
                iterator.hasNext() && !hasHttpMethodAnnotation; ) {
            Class<? extends Annotation> httpMethod = iterator.next();
            hasHttpMethodAnnotation = (AnnotationUtils.findAnnotation(method, httpMethod) != null);
        }

        // A method Path with an HTTP verb makes a sub-resource method; without a verb it is a
        // sub-resource locator.
        if (pathAnnotation != null) {
            if (hasHttpMethodAnnotation) {
                subResourceMethod = true;
            } else {
                subResourceLocator = true;
            }
        } else {
            // With no method Path, a method lacking an HTTP verb is not a JAX-RS method and is
            // rejected.
            if (!hasHttpMethodAnnotation) {
                throw new IllegalArgumentException("method is not a valid JAXRS annotated method");
            }

            resourceMethod = true;
        }

        return new Endpoint(resourceClass, method, path.isEmpty() ? "" : Joiner.on("/").join(path),
                ImmutableList.copyOf(lookupQueryParams(method)), rootResourceClass, resourceMethod, subResourceMethod,
                subResourceLocator);
    }

    /**
     * Uses the declaring class as resource class, so an inherited method is resolved against the
     * superclass that declares it and that class's Path.
     */
    public static Endpoint of(Method method) throws IllegalArgumentException {
        Preconditions.checkNotNull(method);
        return Endpoint.of(method.getDeclaringClass(), method);
    }

    /**
     * Try to find the not overloaded method which can be considered unique. This will not work in the case of several
     * not overloaded method
     *
     * @param methodName
     * @param resourceClass
     */
    public static Endpoint of(Class<?> resourceClass, String methodName) throws IllegalArgumentException {
        Preconditions.checkNotNull(resourceClass);
        Preconditions.checkNotNull(methodName);

        // getMethods returns only public methods, inherited ones included, so a non-public method
        // is never found and any overload sharing the name makes the count exceed one.
        Collection<Method> methods = Arrays.asList(resourceClass.getMethods()).stream()
                .filter(m -> m.getName().equals(methodName)).collect(Collectors.toList());

        Preconditions.checkArgument(!methods.isEmpty(),
                "Method '" + methodName + "' not found on class '" + resourceClass + "'");
        Preconditions.checkArgument(methods.size() == 1,
                "Several definition of method '" + methodName + "' exists on class '" + resourceClass + "'");

        return Endpoint.of(resourceClass, methods.iterator().next());
    }

    /**
     * Collects query parameters in parameter order. A QueryParam parameter gives its own name and
     * raw type; otherwise a BeanParam parameter contributes each QueryParam field declared
     * directly on its type, since getDeclaredFields skips fields of the bean's superclasses. A
     * parameter with neither annotation adds nothing.
     */
    private static Collection<QueryParamInfo> lookupQueryParams(Method m) {
        Preconditions.checkNotNull(m);
        Collection<QueryParamInfo> queryParams = new LinkedList<>();

        for (Parameter p : Invokable.from(m).getParameters()) {
            QueryParam queryParamAnnotation = AnnotationUtils.findAnnotation(p, QueryParam.class);

            if (queryParamAnnotation != null) {
                // getRawType drops generic arguments, so a List<String> parameter is recorded as
                // List.
                queryParams.add(new QueryParamInfo(queryParamAnnotation.value(), p.getType().getRawType()));
            } else {
                BeanParam beanParamAnnotation = AnnotationUtils.findAnnotation(p, BeanParam.class);

                if (beanParamAnnotation != null) {
                    Class<?> type = p.getType().getRawType();

                    for (Field f : type.getDeclaredFields()) {
                        queryParamAnnotation = AnnotationUtils.findAnnotation(f, QueryParam.class);

                        if (queryParamAnnotation != null) {
                            queryParams.add(new QueryParamInfo(queryParamAnnotation.value(), f.getType()));
                        }
                    }
                }
            }
        }

        return queryParams;
    }

    private Endpoint(Class<?> resourceClass, @Nullable Method method, String path,
            ImmutableCollection<QueryParamInfo> queryParams, boolean rootResourceClass, boolean resourceMethod,
            boolean subResourceMethod, boolean subResourceLocator) {
        // A null resource class, path or query collection fails here with NullPointerException;
        // only method may be null, for class-only endpoints.
        this.resourceClass = Preconditions.checkNotNull(resourceClass);
        this.method = method;
        this.path = Preconditions.checkNotNull(path);
        this.queryParameters = Preconditions.checkNotNull(queryParams);
        this.rootResourceClass = rootResourceClass;
        this.resourceMethod = resourceMethod;
        this.subResourceLocator = subResourceLocator;
        this.subResourceMethod = subResourceMethod;
    }

    public boolean isRootResourceClassEndpoint() {
        return rootResourceClass;
    }

    public boolean isResourceMethodEndpoint() {
        return resourceMethod;
    }

    public boolean isSubResourceMethodEndpoint() {
        return subResourceMethod;
    }

    public boolean isSubResourceLocatorEndpoint() {
        return subResourceLocator;
    }

    public String getPath() {
        return path;
    }

    public Collection<QueryParamInfo> getQueryParameters() {
        return queryParameters;
    }

    public Class<?> getResourceClass() {
        return resourceClass;
    }

    @Nullable
    public Method getMethod() {
        return method;
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceClass, method);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        Endpoint other = (Endpoint) obj;

        // Path, flags and query parameters are not compared; they are derived from class and
        // method, so they agree whenever these do.
        if (Objects.equals(resourceClass, other.resourceClass) && Objects.equals(method, other.method)) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "Endpoint{" + "resourceClass=" + resourceClass + ", method=" + method + '}';
    }
}

/*
 * Builds link URIs for JAX-RS resource classes and, optionally, one resource method. The resource
 * path is appended to a base URI, followed by the method's @Path. Template variables are resolved
 * from named parameters collected through withParameter(s). Query parameters declared with
 * @QueryParam, directly or inside a @BeanParam, become concrete values when a non-null value was
 * supplied, or otherwise stay as an RFC 6570 query template. Values pass through the
 * ParamConverterProvider's converter when one exists. Path params carrying ".+" or ".*" become
 * reserved expansions. The builder is mutable, so parameters and name accumulate across calls.
 */
package com.drarara.commons.rest;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.reflect.Invokable;
import com.google.common.reflect.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.CollectionUtils;

/**
 * Builder API to create links.
 */
@Deprecated
public class LinkBuilder {

	/**
	 * This matches a path segment that carries a regexp, such as "{path:.+}": a word-character
	 * name, a colon, then the pattern.
	 */
	private static final Pattern TEMPLATE_PARAM_WITH_REGEX_PATTERN = Pattern.compile("\\{\\w+:.+\\}");

	/**
	 * Holder class for a {@link QueryParam} and its parameter type.
	 */
	private static class QueryParamHolder {

		private QueryParam queryParam;
		private Class<?> paramType;

		public QueryParamHolder(QueryParam queryParam, Class<?> paramType) {
			this.queryParam = queryParam;
			this.paramType = paramType;
		}

		/**
		 * Returns the {@link QueryParam}.
		 * 
		 * @return the queryParam
		 */
		public QueryParam getQueryParam() {
			return queryParam;
		}

		/**
		 * Returns the parameter type of the {@link QueryParam}.
		 * 
		 * @return the paramType
		 */
		public Class<?> getParamType() {
			return paramType;
		}
	}

	/**
	 * Replaces path template params carrying a ".+" or ".*" regexp by RFC 6570 reserved expansions ({+name}).
	 * Any other regexp is rejected.
	 */
	private static String cleanupUri(String uri) {

		// The -1 limit keeps empty trailing segments, so "a/b/" splits to a, b and "" and joins
		// back with its trailing slash.
		List<String> segments = new ArrayList<>();

		for (String s : uri.split("/", -1)) {
			if (TEMPLATE_PARAM_WITH_REGEX_PATTERN.matcher(s)
					.find()) {
				// For example, "{path:.+}" yields the name "path" and the pattern ".+", and
				// becomes "{+path}".
				String parameterName = s.substring(1, s.indexOf(":"));
				String pattern = s.substring(s.indexOf(":") + 1, s.length() - 1);
				// A segment such as "{id:[0-9]+}" has no RFC 6570 equivalent and is rejected.
				if (!(pattern.equals(".+") || pattern.equals(".*"))) {
					throw new IllegalArgumentException(
							"Cannot convert path param \"" + s + "\" with regexp to a valid rfc6570 template param");
				}
				segments.add("{+" + parameterName + "}");
			} else {
				segments.add(s);
			}

		}

		return Joiner.on("/")
				.join(segments);
	}

	@SuppressWarnings("unchecked")
	private static <T> Object resolvableValue(T value, Optional<ParamConverterProvider> provider) {

		if (provider.isPresent()) {
			// The converter is looked up by the value's runtime class, with no generic type or
			// annotations. Without a provider or a matching converter, the value is returned
			// unchanged for UriBuilder to stringify.
			ParamConverter<? super T> converter = (ParamConverter<? super T>) provider.get()
					.getConverter(value.getClass(), null, null);

			if (converter != null) {
				return converter.toString(value);
			}
		}

		return value;
	}

	private static Collection<QueryParamHolder> lookupQueryParams(Method method) {

		Preconditions.checkNotNull(method);

		Collection<QueryParamHolder> queryParams = new LinkedList<>();

		for (Parameter p : Invokable.from(method)
				.getParameters()) {
			QueryParam queryParamAnnotation = AnnotationUtils.findAnnotation(p, QueryParam.class);
			if (queryParamAnnotation != null) {
				// A directly annotated parameter contributes its own raw type.
				queryParams.add(new QueryParamHolder(queryParamAnnotation, p.getType()
						.getRawType()));
			} else {
				BeanParam beanParamAnnotation = AnnotationUtils.findAnnotation(p, BeanParam.class);
				if (beanParamAnnotation != null) {
					Class<?> type = p.getType()
							.getRawType();
					// Only fields declared on the bean class itself are scanned, so inherited
					// fields and annotated setters are not found.
					for (Field f : type.getDeclaredFields()) {
						queryParamAnnotation = AnnotationUtils.findAnnotation(f, QueryParam.class);
						if (queryParamAnnotation != null) {
							queryParams.add(new QueryParamHolder(queryParamAnnotation, f.getType()));
						}
					}
				}

			}

		}

		return queryParams;
	}

	private static Collection<QueryParamHolder> findMappedQueryParams(
			final Method method,
			final Map<String, Object> parameters) {

		Preconditions.checkNotNull(method);
		Preconditions.checkNotNull(parameters);

		// A param is mapped when its name has a non-null value in the parameters map.
		return lookupQueryParams(method)
				.stream()
						.filter(holder -> parameters.get(holder.getQueryParam()
								.value()) != null)
						.collect(Collectors.toList());
	}

	private static Collection<QueryParamHolder> findUnmappedQueryParams(
			final Method method,
			final Map<String, Object> parameters) {

		Preconditions.checkNotNull(method);
		Preconditions.checkNotNull(parameters);

		// A param is unmapped only when its name is absent. A name present with a null value is
		// therefore neither mapped nor unmapped, and drops out of the link.
		return lookupQueryParams(method)
				.stream()
						.filter(holder -> !parameters.containsKey(holder.getQueryParam()
								.value()))
						.collect(Collectors.toList());
	}

	private static boolean isExpandableType(Class<?> type) {
		// Expandable types are rendered with the explode modifier "*".
		if (type.isArray() || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
			return true;
		} else {
			return false;
		}
	}

	private String buildTemplatedQueryString(
			final Collection<QueryParamHolder> unmappedQueryParams,
			final Collection<QueryParamHolder> mappedQueryParams) {

		Collection<String> varspecs = new ArrayList<>();

		for (QueryParamHolder holder : mappedQueryParams) {
			String template = holder.getQueryParam()
					.value();
			// A collection-typed param given a single scalar value gets an exploded variable as
			// well. For example, ids declared as a List with value 5 gives "?ids=5" plus
			// "{&ids*}".
			if (isExpandableType(holder.getParamType()) && !isExpandableType(parameters.get(template)
					.getClass())) {
				varspecs.add(template + "*");
			}
		}
		for (QueryParamHolder holder : unmappedQueryParams) {
			String template = holder.getQueryParam()
					.value();
			if (isExpandableType(holder.getParamType())) {
				varspecs.add(template + "*");
			} else {
				varspecs.add(template);
			}
		}

		if (varspecs.isEmpty()) {
			return "";
		} else {
			// "{?" starts the query string when no concrete params were added, and "{&" continues
			// it. For example, with nothing mapped, an unmapped int page and a List tags give
			// "{?page,tags*}".
			return new StringBuilder(mappedQueryParams.isEmpty() ? "{?" : "{&").append(Joiner.on(",")
					.join(varspecs))
					.append("}")
					.toString();
		}
	}

	private final Optional<ParamConverterProvider> paramConverterProvider;
	private final URI baseUri;
	private final String resourcePath;
	private final Method method;
	/**
	 * This map is shared by path template resolution and query params. Entries with null values
	 * are skipped by both.
	 */
	private final Map<String, Object> parameters = new HashMap<>();
	/**
	 * The name is the only other mutable state. It is copied into every Link built afterwards.
	 */
	private String name;

	public LinkBuilder(Optional<ParamConverterProvider> paramConverterProvider, URI baseUri, Class<?> controller) {

		this(paramConverterProvider, baseUri, controller, null);
	}

	public LinkBuilder(Optional<ParamConverterProvider> paramConverterProvider, URI baseUri, Class<?> controller, Method method) {

		// The resource path is the class's @Path template. A null method means the link has no
		// method path and no query params.
		this(paramConverterProvider, baseUri, UriBuilder.fromResource(Preconditions.checkNotNull(controller, "controller must not be null"))
				.toTemplate(), method);
	}

	public LinkBuilder(Optional<ParamConverterProvider> paramConverterProvider, URI baseUri, String resourcePath, Method method) {

		// The Optional itself must not be null, but it may be empty.
		this.paramConverterProvider = Preconditions.checkNotNull(paramConverterProvider, "paramConverterProvider");
		this.baseUri = Preconditions.checkNotNull(baseUri, "baseUri must not be null");
		this.resourcePath = Preconditions.checkNotNull(resourcePath, "resourcePath must not be null");
		this.method = method;
	}

	/**
	 * Adds the given parameter with the given name and value.
	 * 
	 * @param parameter the name of the parameter to replace in the template.
	 * @param value the value to apply to the template variable.
	 * @return this builder
	 */
	public LinkBuilder withParameter(String parameter, Object value) {

		// A later value under the same name replaces the earlier one.
		parameters.put(parameter, value);
		return this;
	}

	/**
	 * Adds the given parameters to the builder.
	 * 
	 * @param paramValues the parameter values by name
	 * @return this builder
	 */
	public LinkBuilder withParameters(Map<String, Object> paramValues) {

		parameters.putAll(paramValues);
		return this;
	}

	/**
	 * Creates a {@link Link} with the given rel and the current {@link LinkBuilder} configuration.
	 * 
	 * @param rel the link relation
	 * @return the created link
	 */
	public Link withRel(String rel) {
		// The URI is recomputed from the current state on each call.
		return new Link(toUri(), rel, name);
	}

	/**
	 * Creates a self {@link Link} with the current {@link LinkBuilder} configuration.
	 * 
	 * @return the created link
	 */
	public Link withSelfRel() {
		return withRel("self");
	}

	public LinkBuilder withName(String name) {
		this.name = name;
		return this;
	}

	public String toUri() {
		String template = doGetUriTemplate(UriBuilder.fromUri(baseUri));
		// resolveTemplates drops the regexp of the path params it leaves unresolved ("{path:.+}"
		// becomes "{path}"), so they are put back for cleanupUri.
		Path methodPath = method == null ? null : AnnotationUtils.findAnnotation(method, Path.class);
		// The resource and method paths are split again so that each "{name:regex}" segment can
		// replace its bare "{name}" form. For example, an unresolved "{path}" is restored to
		// "{path:.+}", which cleanupUri then turns into "{+path}".
		for (String segment : (resourcePath + "/" + (methodPath == null ? "" : methodPath.value())).split("/")) {
			if (TEMPLATE_PARAM_WITH_REGEX_PATTERN.matcher(segment)
					.find()) {
				template = template.replace("{" + segment.substring(1, segment.indexOf(":")) + "}", segment);
			}
		}
		return cleanupUri(template);
	}

	private String doGetUriTemplate(UriBuilder uriBuilder) {

		uriBuilder.path(resourcePath);

		if (method != null) {
			final Collection<QueryParamHolder> mappedQueryParams = findMappedQueryParams(method, parameters);
			// Concrete query params are added to the builder's query part, which later decides
			// whether the template opens with "{?" or "{&".
			doAddMappedQueryParams(uriBuilder, mappedQueryParams);

			Path methodPath = AnnotationUtils.findAnnotation(method, Path.class);
			if (methodPath != null) {
				// This appends the method's own @Path value after the resource path.
				uriBuilder = uriBuilder.path(method);
			}

			// The resolved path-and-query template is followed by the RFC 6570 query template for
			// params that have no value.
			return doResolveUriTemplates(uriBuilder).toTemplate() +
					buildTemplatedQueryString(findUnmappedQueryParams(method, parameters), mappedQueryParams);
		} else {
			return doResolveUriTemplates(uriBuilder).toTemplate();
		}
	}

	private UriBuilder doResolveUriTemplates(UriBuilder builder) {

		// Null values are filtered out, so their templates stay unresolved in the output. Passing
		// false keeps slashes in values as path separators, and each value is converted through
		// resolvableValue.
		return builder
				.resolveTemplates(Maps.transformValues(Maps.filterEntries(parameters, new Predicate<Map.Entry<String, Object>>() {

					@Override
					public boolean apply(Map.Entry<String, Object> entry) {
						if (entry.getValue() != null) {
							return true;
						}

						return false;
					}

				}), new Function<Object, Object>() {

					@Override
					public Object apply(Object value) {
						return resolvableValue(value, paramConverterProvider);
					}
				}), false);
	}

	private UriBuilder doAddMappedQueryParams(UriBuilder builder, Collection<QueryParamHolder> queryParams) {

		Preconditions.checkNotNull(builder);
		Preconditions.checkNotNull(queryParams);

		for (QueryParamHolder holder : queryParams) {
			Object value = parameters.get(
					holder.getQueryParam()
							.value());
			// Iterables and arrays add one query parameter per element, for example ids=[1,2] gives
			// ?ids=1&ids=2.
			if (value != null && value.getClass().isArray()) {
				// Arrays, including primitive arrays, become lists so that they take the Iterable
				// branch below.
				value = CollectionUtils.arrayToList(value);
			}
			if (value instanceof Iterable) {
				for (Object element : (Iterable<?>) value) {
					builder.queryParam(
							holder.getQueryParam()
									.value(),
							resolvableValue(element, paramConverterProvider));
				}
			} else {
				// A scalar value becomes a single query param after conversion.
				builder.queryParam(
						holder.getQueryParam()
								.value(),
						resolvableValue(value, paramConverterProvider));
			}
		}

		return builder;
	}
}

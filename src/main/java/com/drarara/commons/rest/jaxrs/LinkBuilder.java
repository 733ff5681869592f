/*
 * Builds link URIs from endpoint metadata. toUri starts at the request's base URI, appends each
 * endpoint of the chain and resolves that entry's own template values, leaving unresolved
 * placeholders as templates. Path params declared with a .+ or .* regex become RFC 6570 reserved
 * expansions. Only the last endpoint's query parameters are rendered, as concrete pairs for
 * supplied values plus an RFC 6570 query expansion for the rest. Every static linkTo overload ends
 * in the EndpointChain one, and withRel wraps the URI in a Link.
 */
package com.drarara.commons.rest.jaxrs;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.drarara.commons.rest.Link;
import com.drarara.commons.rest.jaxrs.meta.Endpoint;
import com.drarara.commons.rest.jaxrs.meta.EndpointChain;
import com.drarara.commons.rest.jaxrs.meta.QueryParamInfo;

import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class LinkBuilder {
    /**
     * Sentinel compared by identity: mapping a query parameter's name to this object drops that
     * parameter from the link, neither filled in nor templated. With query params a and b and
     * values {a: sentinel}, the query part is just {?b}.
     */
    public static final Object QUERY_PARAM_EXCLUSION_VALUE = new Object();
    /**
     * Matches a path segment that declares a regex, such as {path:.+}: a word name, a colon and a
     * non-empty pattern inside braces.
     */
    private static final Pattern TEMPLATE_PARAM_WITH_REGEX_PATTERN = Pattern.compile("\\{\\w+:.+}");

    public static LinkBuilder linkTo(final UriInfo uriInfo, final Endpoint endpoint) {
        return linkTo(uriInfo, endpoint, ImmutableMap.of());
    }

    public static LinkBuilder linkTo(final UriInfo uriInfo, final Endpoint endpoint,
            final Map<String, Object> templateValues) {
        return linkTo(uriInfo, endpoint, templateValues, false);
    }

    public static LinkBuilder linkTo(final UriInfo uriInfo, final Endpoint endpoint,
            final Map<String, Object> templateValues, final boolean shouldEncodeSlashInPath) {
        return linkTo(uriInfo,
                EndpointChain.builder().append(endpoint, templateValues, shouldEncodeSlashInPath).build());
    }

    /**
     * Every other overload ends here. Both arguments must be non-null, and toUri also needs the
     * chain to hold at least one entry.
     */
    public static LinkBuilder linkTo(final UriInfo uriInfo, final EndpointChain endpointChain) {
        Preconditions.checkNotNull(uriInfo);
        Preconditions.checkNotNull(endpointChain);
        return new LinkBuilder(uriInfo, endpointChain);
    }

    private static String buildQueryString(
            Collection<QueryParamInfo> queryParams,
            Map<String, Object> templateVariables) {

        Preconditions.checkNotNull(queryParams);
        Preconditions.checkNotNull(templateVariables);

        if (queryParams.isEmpty()) {
            return "";
        }

        // A param counts as resolved when its name is a key of the map, and as excluded when that
        // key maps to the sentinel; an absent key reads as null, so it is never excluded.
        Predicate<QueryParamInfo> queryParamIsResolved = q -> templateVariables.containsKey(q.getParamName());
        Predicate<QueryParamInfo> queryParamIsExcluded = q -> templateVariables
                .get(q.getParamName()) == QUERY_PARAM_EXCLUSION_VALUE;

        // Params that are unresolved and not excluded become templates, resolved ones become
        // concrete pairs, and excluded ones land in neither list. With a (String), ids (List) and
        // c, and values {a: x, ids: [1, 2]}, the result is ?a=x&ids=1&ids=2{&ids*,c}.
        Collection<QueryParamInfo> parameterizedQueryParams = queryParams.stream()
                .filter(queryParamIsExcluded.negate().and(queryParamIsResolved.negate())).collect(Collectors.toList());
        Collection<QueryParamInfo> resolvedQueryParams = queryParams.stream()
                .filter(queryParamIsExcluded.negate().and(queryParamIsResolved)).collect(Collectors.toList());

        StringBuilder builder = new StringBuilder();

        if (!resolvedQueryParams.isEmpty()) {
            builder.append(buildResolvedQueryPart(resolvedQueryParams, templateVariables));
        }
        builder.append(buildParameterizedQueryPart(parameterizedQueryParams, resolvedQueryParams, templateVariables));

        return builder.toString();
    }

    private static String buildParameterizedQueryPart(
            Collection<QueryParamInfo> unresolvedQueryParams,
            Collection<QueryParamInfo> resolvedQueryParams,
            Map<String, Object> templateVariables) {

        // Resolved collection or array params are listed first with the explode modifier, keeping
        // them open for further values. Unresolved params follow in their given order and are
        // exploded when composite.
        Collection<String> varspecs = new LinkedList<>();

        for (QueryParamInfo param : resolvedQueryParams) {
            if (isCompositeType(param.getParamType())) {
                varspecs.add(param.getParamName() + "*");
            }
        }

        for (QueryParamInfo param : unresolvedQueryParams) {
            String template = param.getParamName();
            if (isCompositeType(param.getParamType())) {
                varspecs.add(template + "*");
            } else {
                varspecs.add(template);
            }
        }

        if (varspecs.isEmpty()) {
            return "";
        }

        // {& continues a query string already started by the resolved part; {? opens a new one.
        boolean hasActualQueryParamResolved = resolvedQueryParams.stream()
                .anyMatch(param -> templateVariables.get(param.getParamName()) != QUERY_PARAM_EXCLUSION_VALUE);

        return (hasActualQueryParamResolved ? "{&" : "{?") + Joiner.on(",").join(varspecs) + "}";
    }

    /**
     * Marshall resolved query parameters to a query string. Each parameter value must be converted to a template
     * variable and then resolved to the actual parameter value. Complexity here is that :
     * <ul>
     * <li>multiple values in collections must be handled</li>
     * <li>complex object must benefit from template variable serialization built into Jersey frameworks</li>
     * <li>template variable name must be unique (they're unique per UriBuilder) so we uniquify them</li>
     * </ul>
     */
    private static String buildResolvedQueryPart(
            Collection<QueryParamInfo> resolvedQueryParams,
            Map<String, Object> templateVariables) {

        Preconditions.checkNotNull(resolvedQueryParams);
        Preconditions.checkNotNull(templateVariables);

        if (resolvedQueryParams.isEmpty()) {
            return "";
        }

        // The builder has an empty path, so toTemplate returns only the query part, starting with
        // ?.
        UriBuilder queryBuilder = UriBuilder.fromPath("");

        for (QueryParamInfo param : resolvedQueryParams) {
            Object value = templateVariables.get(param.getParamName());

            // Normalize parameter value to be unique (avoid multi-valued parameter value handling inside UriBuilder)
            List<?> paramValues;
            // An empty collection or array yields no pair here, though a composite param still
            // appears exploded in the template part.
            if (value instanceof Iterable) {
                paramValues = StreamSupport.stream(((Iterable<?>) value).spliterator(), false)
                        .collect(Collectors.toList());
            } else if (value.getClass().isArray()) {
                // Primitive arrays such as int[] are read element by element too.
                paramValues = CollectionUtils.arrayToList(value);
            } else {
                paramValues = Collections.singletonList(value);
            }

            // Complex objects should be resolved using UriBuilder (to allow standard JAXRS support for serialization)
            // Iterable types should create multiple param & use templates thx to UriBuilder features in this case

            Map<String, Object> templateParamVariables = new HashMap<>();

            // Each element gets its own placeholder, named after the param plus its index. ids=[7,
            // 9] adds ids={ids0}&ids={ids1}, which resolve to ids=7&ids=9.
            for (int i = 0; i < paramValues.size(); i++) {
                String variableName = param.getParamName() + i;
                queryBuilder.queryParam(param.getParamName(), "{" + variableName + "}");
                templateParamVariables.put(variableName, paramValues.get(i));
            }

            // Resolving before the next param is added keeps names from clashing, since param a1
            // at index 0 and param a at index 10 would both be named a10.
            for (Map.Entry<String, Object> entry : templateParamVariables.entrySet()) {
                queryBuilder.resolveTemplate(entry.getKey(), entry.getValue());
            }
        }

        return queryBuilder.toTemplate();
    }

    /**
     * Splitting on "/" keeps trailing empty segments, so a trailing slash is kept.
     */
    private static String cleanupUri(String uri) {
        List<String> segments = new ArrayList<>();

        for (String segment : uri.split("/", -1)) {

            // Handle uritemplate to rfc6570
            if (TEMPLATE_PARAM_WITH_REGEX_PATTERN.matcher(segment).find()) {
                // For {path:.+} the name is path and the pattern is .+, which becomes {+path}: the
                // RFC 6570 reserved expansion that lets the value contain slashes.
                String paramName = segment.substring(1, segment.indexOf(":"));
                String regexPattern = segment.substring(segment.indexOf(":") + 1, segment.length() - 1);

                // Manage .+ and .*
                if (regexPattern.equals(".+") || regexPattern.equals(".*")) {
                    segments.add("{+" + paramName + "}");
                } else {
                    // Any other pattern, such as [0-9]+, has no RFC 6570 form, so toUri throws.
                    throw new IllegalArgumentException(
                            "Cannot convert path param \"" + segment + "\" with regexp to a valid rfc6570 template param");
                }
            } else {
                segments.add(segment);
            }
        }
        return Joiner.on("/").join(segments);
    }

    /**
     * Arrays and Collection subtypes count as composite; any other declared type does not,
     * including an Iterable that is not a Collection.
     */
    private static boolean isCompositeType(final Class<?> type) {
        if (!type.isArray() && !Collection.class.isAssignableFrom(type)) {
            return false;
        } else {
            return true;
        }
    }

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final UriInfo uriInfo;
    private final EndpointChain endpointChain;

    private LinkBuilder(final UriInfo uriInfo, final EndpointChain endpointChain) {
        this.uriInfo = Preconditions.checkNotNull(uriInfo);
        this.endpointChain = Preconditions.checkNotNull(endpointChain);
    }

    public Link withSelfRel() {
        return withRel("self");
    }

    public Link withRel(final String rel) {
        Preconditions.checkNotNull(rel);
        return Link.of(this.toUri(), rel);
    }

    public String toUri() {
        UriBuilder uriBuilder = uriInfo.getBaseUriBuilder();

        // Each entry's path is appended in chain order and resolved right away with that entry's
        // own values. A placeholder an entry leaves open can still be filled by a later entry's
        // value of the same name.
        for (int i = 0; i < endpointChain.entries().size(); i++) {
            if (i == 0) {
                EndpointChain.EndpointEntry firstEntry = endpointChain.entries().get(0);
                // This needs a UriInfo from a matched request, as UriInfoUtils throws when nothing
                // has been matched.
                if (!firstEntry.getEndpoint().isRootResourceClassEndpoint()) {
                    // If first endpoint is not a root resource class endpoint we need to start resolving URIs from
                    // the current resource class instance
                    uriBuilder.path(UriInfoUtils.getCurrentResourceClassInstanceUri(uriInfo));
                }
            }

            EndpointChain.EndpointEntry entry = endpointChain.entries().get(i);

            uriBuilder = uriBuilder
                    .path(entry.getEndpoint().getPath())
                    .resolveTemplates(entry.getTemplateVariables(), entry.shouldEncodeSlashInPath());
        }

        // Only the last entry's query parameters and values feed the query part; query parameters
        // of earlier entries are not rendered.
        EndpointChain.EndpointEntry lastEntry = endpointChain.entries().get(endpointChain.entries().size() - 1);

        // resolveTemplates drops the regexp of the path params it leaves unresolved ("{path:.+}"
        // becomes "{path}"), so they are put back for cleanupUri.
        String template = uriBuilder.toTemplate();
        // The replace is textual over the whole template. If files/{path:.+} is left unresolved,
        // .../files/{path} turns back into .../files/{path:.+}, and cleanupUri then gives
        // .../files/{+path}; a resolved value leaves nothing to replace.
        for (EndpointChain.EndpointEntry entry : endpointChain.entries()) {
            for (String segment : entry.getEndpoint().getPath().split("/")) {
                if (TEMPLATE_PARAM_WITH_REGEX_PATTERN.matcher(segment).find()) {
                    template = template.replace("{" + segment.substring(1, segment.indexOf(":")) + "}", segment);
                }
            }
        }

        return cleanupUri(template) + buildQueryString(lastEntry
                .getEndpoint()
                .getQueryParameters(), lastEntry.getTemplateVariables());
    }
}

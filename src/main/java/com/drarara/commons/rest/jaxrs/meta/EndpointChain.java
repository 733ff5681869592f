/*
 * Holds an ordered, non-empty list of endpoints with the template values for each one's path,
 * describing how a call walks from a resource through sub-resource locators to its final endpoint.
 * Chains are made only through Builder, directly or via the fixed-arity of factories, and build
 * checks the linkage before producing an immutable chain.
 */
package com.drarara.commons.rest.jaxrs.meta;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A chain of endpoints triggered to reach a final endpoint.
 * <p/>
 * This class is used to determine the URI to use when doing an HTTP call to a given endpoint. This is required in the
 * case of sub-resource locator.
 *
 */

public class EndpointChain {

    /**
     * Pairs one endpoint with its template values and the encode-slash flag given to append; only
     * Builder creates instances.
     */
    public static final class EndpointEntry {

        private final Endpoint endpoint;

        private final Map<String, Object> templateVariables;

        private final boolean shouldEncodeSlashInPath;

        private EndpointEntry(Endpoint endpoint, Map<String, Object> templateValues, boolean shouldEncodeSlashInPath) {
            this.endpoint = Preconditions.checkNotNull(endpoint);
            // The map is copied, so later changes to the caller's map do not reach the entry;
            // ImmutableMap.copyOf also rejects null keys or values.
            this.templateVariables = ImmutableMap.copyOf(Preconditions.checkNotNull(templateValues));
            this.shouldEncodeSlashInPath = shouldEncodeSlashInPath;
        }

        public Endpoint getEndpoint() {
            return endpoint;
        }

        public Map<String, Object> getTemplateVariables() {
            return templateVariables;
        }

        public boolean shouldEncodeSlashInPath() {
            return shouldEncodeSlashInPath;
        }
    }

    private final ImmutableList<EndpointEntry> entries;

    /**
     * Each of these builds the same chain as appending the pairs in order with slash encoding off.
     */
    public static EndpointChain of(Endpoint ep1, Map<String, Object> vars1, Endpoint ep2, Map<String, Object> vars2) {
        return builder().append(ep1, vars1).append(ep2, vars2).build();
    }

    public static EndpointChain of(Endpoint ep1, Map<String, Object> vars1, Endpoint ep2, Map<String, Object> vars2,
            Endpoint ep3, Map<String, Object> vars3) {
        return builder().append(ep1, vars1).append(ep2, vars2).append(ep3, vars3).build();
    }

    public static EndpointChain of(Endpoint ep1, Map<String, Object> vars1, Endpoint ep2, Map<String, Object> vars2,
            Endpoint ep3, Map<String, Object> vars3, Endpoint ep4, Map<String, Object> vars4) {
        return builder().append(ep1, vars1).append(ep2, vars2).append(ep3, vars3).append(ep4, vars4).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    private EndpointChain(ImmutableList<EndpointEntry> entries) {
        Preconditions.checkNotNull(entries);
        Preconditions.checkArgument(!entries.isEmpty(), "entries must not be empty");
        this.entries = entries;
    }

    public List<EndpointEntry> entries() {
        return Collections.unmodifiableList(entries);
    }

    public static class Builder {

        /**
         * Kept mutable until build copies it, so the builder can keep appending and build again.
         */
        private final List<EndpointEntry> entries = new LinkedList<>();

        private Builder() {
        }

        public Builder append(Endpoint endpoint) {
            return append(endpoint, ImmutableMap.of());
        }

        public Builder append(Endpoint endpoint, Map<String, Object> templateValues) {
            return append(endpoint, templateValues, false);
        }

        public Builder append(Endpoint endpoint, Map<String, Object> templateValues, boolean encodeSlashInPath) {
            Preconditions.checkNotNull(endpoint);
            Preconditions.checkNotNull(templateValues);
            entries.add(new EndpointEntry(endpoint, templateValues, encodeSlashInPath));
            return this;
        }

        public EndpointChain build() {

            // An empty builder cannot build, so every chain has at least one entry.
            Preconditions.checkState(!entries.isEmpty(), "built EndpointChain is empty");

            // Check the inputs
            if (entries.size() > 1) {
                // Each entry except the last must be a sub-resource locator whose return type can
                // hold the next entry's resource class: a locator returning Object accepts any
                // class. A single entry passes unchecked, and getMethod is not null here because
                // only of(Class, Method) sets the locator flag.
                for (int i = 1; i < entries.size(); i++) {
                    Endpoint prevEndpoint = entries.get(i - 1).endpoint;
                    Preconditions.checkState(prevEndpoint.isSubResourceLocatorEndpoint(),
                            "endpoint " + prevEndpoint + " should be a sub-resource locator");
                    Endpoint endpoint = entries.get(i).endpoint;
                    Preconditions.checkState(
                            prevEndpoint.getMethod().getReturnType().isAssignableFrom(endpoint.getResourceClass()),
                            "inconsistent linkage found between endpoint " + endpoint + " and previous endpoint "
                                    + prevEndpoint);
                }
            }

            return new EndpointChain(ImmutableList.copyOf(entries));
        }
    }
}

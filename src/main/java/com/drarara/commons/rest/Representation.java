/*
 * Collects optional content, an ordered list of links, embedded representations grouped by rel,
 * and a per-rel rendering semantic. Each constructor ends in the (content, uri) form, which adds a
 * self link only when the URI is not null. The mutators return this, so calls can be chained.
 * Getters return read-only views over the live collections, so later additions are visible through
 * them. Embedded rels and semantics keep insertion order because both maps are LinkedHashMaps.
 */
package com.drarara.commons.rest;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Container for links, wrapped content and embedded resource representations.
 */
public class Representation {
    @Nullable
    private final Object content;
    /**
     * Insertion order is kept; getResourceLink relies on it to pick the first self link.
     */
    private final Collection<Link> links = new LinkedList<>();
    private final Map<String, Iterable<Representation>> embedded = new LinkedHashMap<>();
    private final Map<String, RelSemantic> relSemantics = new LinkedHashMap<>();

    public Representation() {
        // A null argument resolves to the String overload because String is more specific than
        // Object; both paths give no content and no links.
        this(null);
    }

    public Representation(@Nullable Object content) {
        this(content, null);
    }

    /**
     * A String argument always binds here, so it becomes the self link URI and not the content;
     * pass it as an Object to store it as content.
     */
    public Representation(@Nullable String uri) {
        this(null, uri);
    }

    public Representation(@Nullable Object content, @Nullable String uri) {
        if (uri != null) {
            this.addLinks(new Link(uri, LinkRels.SELF));
        }
        this.content = content;
    }

    /**
     * Returns the link that represents the current request URI, this is always the "self" link.
     * 
     * @return the link, or null if not set
     */
    @Nullable
    public Link getResourceLink() {
        // Returns the earliest self link when several were added; null when none exists.
        for (final Link link : this.links) {
            if (link.getRel().equals(LinkRels.SELF)) {
                return link;
            }
        }
        return null;
    }

    public Representation addLinks(Iterable<Link> links) {
        Preconditions.checkNotNull(links, "links must not be null");
        // The links are first copied into an ImmutableList, which rejects null elements, so a null
        // element fails before any link is added.
        this.links.addAll(FluentIterable.from(links).toList());
        return this;
    }

    public Representation addLinks(Link... links) {
        Preconditions.checkNotNull(links, "links must not be null");
        this.addLinks(Arrays.asList(links));
        return this;
    }

    public Iterable<Link> getLinks() {
        return Collections.unmodifiableCollection(this.links);
    }

    public Object getContent() {
        return this.content;
    }

    public Map<String, Iterable<Representation>> getEmbedded() {
        return Collections.unmodifiableMap(this.embedded);
    }

    public Representation embed(String rel, Representation representation, Representation... others) {
        Preconditions.checkNotNull(representation, "resource must not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(rel), "rel must not be null or empty");
        FluentIterable<Representation> representations =
                FluentIterable.<Representation> from(new Representation[] { representation });
        // A null others array is skipped, giving a single-element group.
        if (others != null) {
            representations = representations.append(others);
        }
        // The snapshot list rejects null entries among others.
        return embed(rel, representations.toList());
    }

    public Representation embed(String rel, Iterable<Representation> representations) {
        Preconditions.checkNotNull(representations, "resources must not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(rel), "rel must not be null or empty");

        // A repeated rel extends its group: embedding [a] and then [b, c] under "item" yields a,
        // b, c.
        Iterable<Representation> value = this.embedded.get(rel);
        if (value == null) {
            // FluentIterable.from wraps the iterable without copying it, so later changes to a
            // mutable source show in the embedded group.
            this.embedded.put(rel, FluentIterable.from(representations));
        } else {
            this.embedded.put(rel, FluentIterable.from(value).append(representations));
        }

        return this;
    }

    @Override
    public String toString() {
        return String.format("Representation { content: %s, %s }, Embedding { %s }", getContent(), this.links, this.embedded);
    }

    /**
     * A second call for the same rel replaces the earlier semantic.
     */
    public Representation setRelSemantic(String rel, RelSemantic relSemantics) {
        Preconditions.checkNotNull(relSemantics);
        Preconditions.checkNotNull(rel);
        this.relSemantics.put(rel, relSemantics);
        return this;
    }

    public RelSemantic getRelSemantic(String rel) {
        // Any rel never set, including null, falls back to NATURAL.
        if (this.relSemantics.containsKey(rel)) {
            return this.relSemantics.get(rel);
        } else {
            return RelSemantic.NATURAL;
        }
    }
}

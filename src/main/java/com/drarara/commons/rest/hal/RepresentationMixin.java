/*
 * Jackson mixin annotations that describe the HAL layout of a Representation. Links go under
 * "_links" and embedded representations go under "_embedded", each left out when empty. Content
 * properties are unwrapped into the root object, and the resource link is never written. HalModule
 * registers only LinkMixin and RepresentationSerializer, which writes the same layout by hand.
 */
package com.drarara.commons.rest.hal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.drarara.commons.rest.Link;
import com.drarara.commons.rest.Representation;

import java.util.Map;

/**
 * Mixin class to unwrap content properties and represent links and embedded
 * collections using the _links and _embedded properties.
 * 
 */
public abstract class RepresentationMixin extends Representation {

    @Override
    @JsonProperty("_links")
    @JsonInclude(value = Include.NON_EMPTY)
    @JsonSerialize(using = RepresentationLinksSerializer.class)
    public abstract Iterable<Link> getLinks();

    @Override
    @JsonProperty("_embedded")
    @JsonInclude(value = Include.NON_EMPTY)
    @JsonSerialize(using = RepresentationEmbeddedSerializer.class, contentAs = Iterable.class)
    public abstract Map<String, Iterable<Representation>> getEmbedded();

    @Override
    @JsonUnwrapped
    public abstract Object getContent();

    @Override
    @JsonIgnore
    public abstract Link getResourceLink();
}

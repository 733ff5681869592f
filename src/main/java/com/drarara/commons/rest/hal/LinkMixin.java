/*
 * Jackson mixin that HalModule registers for Link to reshape each link's JSON. The rel property is
 * ignored because RepresentationLinksSerializer already writes the rel as the field name that
 * groups the links. The optional attributes are left out when they are empty.
 */
package com.drarara.commons.rest.hal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.drarara.commons.rest.Link;

/**
 * Mixin class to omit fields from {@link Link}s if they have not been set.
 * 
 */
@JsonIgnoreProperties("rel")
public abstract class LinkMixin extends Link {
    // defaults to false
    @Override
    @JsonInclude(value = Include.NON_EMPTY)
    @JsonSerialize(using = TrueOnlyBooleanSerializer.class)
    public abstract boolean isTemplated();

    /**
     * NON_EMPTY drops the key when the value is null or an empty string, so an unset name writes
     * nothing.
     */
    @Override
    @JsonInclude(value = Include.NON_EMPTY)
    public abstract String getName();

    @Override
    @JsonInclude(value = Include.NON_EMPTY)
    public abstract String getProfile();

    @Override
    @JsonInclude(value = Include.NON_EMPTY)
    public abstract String getTitle();

    @Override
    @JsonInclude(value = Include.NON_EMPTY)
    public abstract String getDeprecation();

}

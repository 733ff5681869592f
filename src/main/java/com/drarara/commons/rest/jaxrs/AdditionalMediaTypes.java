/*
 * Media-type constants for HAL JSON, vnd.error JSON and ZIP, each given as a MediaType object and
 * as an equal string. The string form is a compile-time constant, so annotations such as @Produces
 * can use it.
 */
package com.drarara.commons.rest.jaxrs;

import jakarta.ws.rs.core.MediaType;

public abstract class AdditionalMediaTypes {
    public static final MediaType APPLICATION_HAL_JSON_TYPE = new MediaType("application", "hal+json");
    public static final String APPLICATION_HAL_JSON = "application/hal+json";
    public static final MediaType APPLICATION_VND_ERROR_TYPE = new MediaType("application", "vnd.error+json");
    public static final String APPLICATION_VND_ERROR = "application/vnd.error+json";
    public static final MediaType APPLICATION_ZIP_TYPE = new MediaType("application", "zip");
    public static final String APPLICATION_ZIP = "application/zip";
}

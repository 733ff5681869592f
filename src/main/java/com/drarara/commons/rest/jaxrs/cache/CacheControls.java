/*
 * Shared JAX-RS CacheControl constants parsed from header strings: one disables caching, one
 * allows reuse for 30 minutes and one for a day.
 */
package com.drarara.commons.rest.jaxrs.cache;

import jakarta.ws.rs.core.CacheControl;

/**Common cache controls
 *
 */
public abstract class CacheControls {

    public static CacheControl NO_CACHING = CacheControl.valueOf("no-cache");

    /**
     * Cache for 30 minutes
     */
    public static CacheControl SHORT_TERM_CACHING = CacheControl.valueOf("max-age=1800");

    /**
     * Cache for 1 day
     */
    public static CacheControl LONG_TERM_CACHING = CacheControl.valueOf("max-age=86400");
}

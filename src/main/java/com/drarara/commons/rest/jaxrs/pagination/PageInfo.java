/*
 * Holds offset/limit pagination bound from the "offset" and "limit" query parameters (default 0
 * and 50), and derives the neighbouring pages and a parameter map for building page URIs.
 */
package com.drarara.commons.rest.jaxrs.pagination;

import com.google.common.collect.ImmutableMap;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

public class PageInfo {
    
    public static final PageInfo DEFAULT = new PageInfo(0,50);

    public static final String OFFSET_PARAM = "offset";

    public static final String LIMIT_PARAM = "limit";

    @QueryParam(OFFSET_PARAM)
    @DefaultValue("0")
    private long offset = 0;

    @QueryParam(LIMIT_PARAM)
    @DefaultValue("50")
    private int limit = 50;
    
    public PageInfo(){
    }

    public PageInfo(long offset, int limit){
        setLimit(limit);
        setOffset(offset);
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        // note could also set some checks about limit min/max
        this.limit = limit;
    }

    public PageInfo nextPage(){
        // Advances by one page, e.g. offset 100 and limit 50 gives offset 150.
        return new PageInfo(offset+limit, limit);
    }

    public PageInfo previousPage(){
        // Clamps at zero, so offset 30 with limit 50 yields 0 rather than -20.
        return new PageInfo(offset < limit ? 0 : offset-limit, limit);
    }

    /**
     * Keys match the query parameter names, so the map yields a query string that binds back to
     * the same page.
     */
    public Map<String, Object> toUriParams(){
        return ImmutableMap.of(
            OFFSET_PARAM, getOffset(),
            LIMIT_PARAM, getLimit()
        );
    }
}

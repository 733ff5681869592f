/*
 * Value pairing a query parameter's name with its Java type, as collected by Endpoint from
 * QueryParam annotations; equality and hashing use both fields.
 */
package com.drarara.commons.rest.jaxrs.meta;

import java.util.Objects;

public class QueryParamInfo {

    private final String paramName;

    private final Class<?> paramType;

    /**
     * Package-private, so only code in this package creates instances; neither argument is
     * checked, and Objects.equals and Objects.hash tolerate null fields.
     */
    QueryParamInfo(String paramName, Class<?> paramType) {
        this.paramType = paramType;
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    public Class<?> getParamType() {
        return paramType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(paramName, paramType);
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        QueryParamInfo other = (QueryParamInfo) obj;

        if (Objects.equals(paramName, other.paramName) && Objects.equals(paramType, other.paramType)) {
            return true;
        }

        return false;
    }
}

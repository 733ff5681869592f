/*
 * Maps Spring Security's AccessDeniedException to a 403 Forbidden vnd.error response with the
 * fixed message "Access is denied", and asks ToVndErrorMapper to log the stack trace at warn
 * level.
 */
package com.drarara.commons.rest.jaxrs;

import jakarta.ws.rs.core.Response;

import org.springframework.security.access.AccessDeniedException;

public class AccessDeniedExceptionMapper extends ToVndErrorMapper<AccessDeniedException> {
    @Override
    protected Response.StatusType getErrorStatusInfo(AccessDeniedException t) {
        return Response.Status.FORBIDDEN;
    }

    @Override
    protected LogLevel getStackTraceLogLevel(AccessDeniedException t) {
        return LogLevel.WARN;
    }

    @Override
    protected String buildErrorMessage(AccessDeniedException t, Response.StatusType status) {
        return "Access is denied";
    }
}

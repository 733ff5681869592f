/*
 * Maps any WebApplicationException to a vnd.error response carrying the status of the exception's
 * own response.
 */
package com.drarara.commons.rest.jaxrs;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import javax.annotation.Nonnull;

public class WebApplicationExceptionMapper extends ToVndErrorMapper<WebApplicationException> {
    @Override
    protected Response.StatusType getErrorStatusInfo(@Nonnull final WebApplicationException t) {
        return t.getResponse().getStatusInfo();
    }

    @Override
    protected LogLevel getStackTraceLogLevel(@Nonnull final WebApplicationException t) {
        // 4xx statuses such as 404 log at debug; 3xx and 5xx log at warn.
        if (Response.Status.Family.CLIENT_ERROR == t.getResponse().getStatusInfo().getFamily()) {
            return LogLevel.DEBUG;
        }
        return LogLevel.WARN;
    }

    @Override
    protected String buildErrorMessage(@Nonnull final WebApplicationException t,
                                       @Nonnull final Response.StatusType status) {
        // Only a 422 exception with a non-blank message shows that message. A blank one, such as
        // two spaces, and every other exception get the family-based default.
        if (t instanceof UnprocessableEntityException &&
                t.getMessage() != null &&
                !t.getMessage().isBlank()) {
            return t.getMessage();
        }
        return super.buildErrorMessage(t, status);
    }
}

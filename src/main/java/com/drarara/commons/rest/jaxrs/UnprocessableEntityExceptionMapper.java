/*
 * Maps UnprocessableEntityException to a vnd.error response with the status of the exception's own
 * response, which that class checks is 422. The stack trace is logged at debug level.
 */
package com.drarara.commons.rest.jaxrs;

import jakarta.ws.rs.core.Response;

import java.util.Optional;

import javax.annotation.Nonnull;

public class UnprocessableEntityExceptionMapper extends ToVndErrorMapper<UnprocessableEntityException> {
    @Override
    protected Response.StatusType getErrorStatusInfo(@Nonnull final UnprocessableEntityException t) {
        return t.getResponse().getStatusInfo();
    }

    @Override
    protected LogLevel getStackTraceLogLevel(final UnprocessableEntityException t) {
        return LogLevel.DEBUG;
    }

    @Override
    protected String buildErrorMessage(final UnprocessableEntityException t, final Response.StatusType status) {
        // A null message is sent as an empty string.
        return Optional.ofNullable(t.getMessage()).orElse("");
    }
}

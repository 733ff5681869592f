/*
 * Fallback mapper for any Throwable: Jackson input errors get client statuses, everything else
 * gets 500, and the stack trace is always requested at error level.
 */
package com.drarara.commons.rest.jaxrs;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;

import jakarta.ws.rs.core.Response;

import javax.annotation.Nonnull;

public class DefaultExceptionMapper extends ToVndErrorMapper<Throwable> {
    @Override
    protected Response.Status getErrorStatusInfo(@Nonnull Throwable t) {
        // Input that parsed but did not fit the target type gives 400; malformed JSON gives 415.
        if (t instanceof MismatchedInputException) {
            return Response.Status.BAD_REQUEST;
        } else if (t instanceof JsonParseException) {
            return Response.Status.UNSUPPORTED_MEDIA_TYPE;
        }

        return Response.Status.INTERNAL_SERVER_ERROR;
    }

    @Override
    protected LogLevel getStackTraceLogLevel(@Nonnull Throwable t) {
        return LogLevel.ERROR;
    }
}

/*
 * Exception for HTTP 422 Unprocessable Entity. Constructors without a Response build one from a
 * private 422 status type. Every constructor ends in the three-argument one, which rejects a
 * response with any other status.
 */
package com.drarara.commons.rest.jaxrs;

import com.google.common.base.Preconditions;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

/**
 * Thrown when a data structure in a request is not valid
 */
public class UnprocessableEntityException extends ClientErrorException {

    /**
     * Describes 422 as a client error; a new instance is made for each constructor call.
     */
    private static class UnprocessableStatusType implements Response.StatusType {
        @Override
        public Response.Status.Family getFamily() {
            return Response.Status.Family.CLIENT_ERROR;
        }

        @Override
        public String getReasonPhrase() {
            return "Unprocessable Entity";
        }

        @Override
        public int getStatusCode() {
            return 422;
        }
    }

    /**
     * The message defaults to an empty string, not null.
     */
    public UnprocessableEntityException() {
        this("", Response.status(new UnprocessableStatusType()).build(), null);
    }

    public UnprocessableEntityException(final Response response) {
        this("", response, null);
    }

    public UnprocessableEntityException(final Throwable cause) {
        this("", Response.status(new UnprocessableStatusType()).build(), cause);
    }

    public UnprocessableEntityException(final String message) {
        this(message, Response.status(new UnprocessableStatusType()).build(), null);
    }

    public UnprocessableEntityException(String message, Response response) {
        this(message, response, null);
    }

    public UnprocessableEntityException(String message, Response response, Throwable cause) {
        super(message, response, cause);

        // This check runs after the superclass constructor, so passing a 400 response makes
        // construction fail with IllegalArgumentException.
        Preconditions.checkArgument(response.getStatus() == 422);
    }
}

/*
 * Base for exception mappers that answer with a vnd.error JSON body. toResponse asks the subclass
 * for the status, then for the stack-trace log level. It logs the exception at that level with a
 * fresh random UUID as log reference if the logger has that level enabled. Finally it builds the
 * body from buildErrorMessage and that reference. Subclasses must supply status and level and may
 * override the client-facing message.
 */
package com.drarara.commons.rest.jaxrs;

import com.drarara.commons.rest.vnderror.VndError;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Produces(AdditionalMediaTypes.APPLICATION_VND_ERROR)
public abstract class ToVndErrorMapper<T extends Throwable> implements ExceptionMapper<T> {
    /**
     * The first slot is filled with the status code and reason phrase, such as 403 (Forbidden),
     * and the second with the log reference.
     */
    private static final String LOG_MSG = "An exception has been caught - status: %s, logref: %s";

    /**
     * OFF, like any level the logger has disabled, means no log line and no log reference.
     */
    protected enum LogLevel {
        OFF,
        DEBUG,
        INFO,
        WARN,
        ERROR
    };

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private static String logref() {
        return UUID.randomUUID().toString();
    }

    @Override
    public final Response toResponse(final T t) {

        // The status is computed once and shared by the log message and buildErrorMessage.
        Response.StatusType errorStatus = getErrorStatusInfo(t);

        // This is empty when nothing was logged, and the body then carries a null log reference,
        // so a reference in a response always points to a log line.
        final Optional<String> logref = logStackTraceIfEnabled(t, errorStatus, getStackTraceLogLevel(t));

        return Response.status(errorStatus)
                .entity(VndError.getVndErrorRepresentation(buildErrorMessage(t, errorStatus), logref.orElse(null)))
                .type(AdditionalMediaTypes.APPLICATION_VND_ERROR_TYPE)
                .build();
    }

    private Optional<String> logStackTraceIfEnabled(final T t, final Response.StatusType status, LogLevel logLevel) {
        Optional<String> logref = Optional.empty();

        switch (logLevel) {
        case DEBUG:
            if (logger.isDebugEnabled()) {
                //Only generate logref when we have to
                logref = Optional.of(ToVndErrorMapper.logref());
                logger.debug(buildLogMessage(status, logref.get()), t);
            }
            break;
        case INFO:
            if (logger.isInfoEnabled()) {
                //Only generate logref when we have to
                logref = Optional.of(ToVndErrorMapper.logref());
                logger.info(buildLogMessage(status, logref.get()), t);
            }
            break;
        case WARN:
            if (logger.isWarnEnabled()) {
                //Only generate logref when we have to
                logref = Optional.of(ToVndErrorMapper.logref());
                logger.warn(buildLogMessage(status, logref.get()), t);
            }
            break;
        case ERROR:
            if (logger.isErrorEnabled()) {
                //Only generate logref when we have to
                logref = Optional.of(ToVndErrorMapper.logref());
                logger.error(buildLogMessage(status, logref.get()), t);
            }
            break;

        //defaults do nothing
        case OFF:
        default:
        }

        return logref;
    }

    private String buildLogMessage(final Response.StatusType status, final String logref) {
        return String.format(LOG_MSG, status.getStatusCode() + " (" + status.getReasonPhrase() + ")", logref);
    }

    protected abstract Response.StatusType getErrorStatusInfo(final T t);

    protected abstract LogLevel getStackTraceLogLevel(final T t);

    /**
     * The default message depends only on the status family and never on the exception. A 404
     * gives "A client error occurred", a 500 gives "An internal server error occurred", and any
     * other family gets the lowercase fallback.
     */
    protected String buildErrorMessage(final T t, final Response.StatusType status) {
        if (status.getFamily() == Response.Status.Family.SERVER_ERROR) {
            return "An internal server error occurred";
        } else if (status.getFamily() == Response.Status.Family.CLIENT_ERROR) {
            return "A client error occurred";
        }
        return "an error occurred";
    }

}

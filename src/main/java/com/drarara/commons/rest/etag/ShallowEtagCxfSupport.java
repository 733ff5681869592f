/*
 * Buffers the response body of GET requests so a weak ETag can be computed from its bytes. The
 * pre-write step stores this object on the out message and swaps the output stream for a
 * CachedOutputStream. The post-write step restores the original stream. When the response
 * qualifies, that step hashes the buffered bytes and sets the ETag header. It then either answers
 * 304 when If-None-Match equals the tag, or copies the buffer to the original stream. The buffer
 * is closed after post-processing and on a fault.
 */
package com.drarara.commons.rest.etag;

import com.google.common.hash.HashCode;
import com.drarara.commons.util.io.IOUtil;

import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Objects;

import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ShallowEtagCxfSupport {
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    static final String HEADER_ETAG = "ETag";
    static final String WEAK_ETAG_PREFIX = "W/";
    static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    static final String HEADER_CACHE_CONTROL = "Cache-Control";

    private final ShallowEtagConfig config;
    private final Exchange exchange;
    private final Message message;

    private CachedOutputStream temporaryStream;
    private final HttpOutMessageHelper outMessageHelper;
    private final HttpInMessageHelper inMessageHelper;
    /**
     * Kept between the two steps so it can be restored and written to once the body is buffered.
     */
    private OutputStream originalContentStream;

    private static final CharSequence DIRECTIVE_NO_STORE = "no-store";

    ShallowEtagCxfSupport(Message outMessage, ShallowEtagConfig config) {
        // Must be the exchange's out message, because headers and status are written to it while
        // request data is read from the exchange's in message.
        if (!outMessage.getExchange().getOutMessage().equals(outMessage)) {
            throw new IllegalArgumentException("ShallowEtagSupport should be created on the out message.");
        }
        this.message = outMessage;
        this.exchange = outMessage.getExchange();
        this.config = config;
        this.outMessageHelper = new HttpOutMessageHelper(outMessage);
        this.inMessageHelper = new HttpInMessageHelper(exchange.getInMessage());
    }

    /**
     * The digest bytes are Base64-encoded inside quotes after the weak prefix; an MD5 digest is 16
     * bytes, giving 24 Base64 characters.
     */
    String computeWeakEtag(byte[] body) {
        HashCode hashCode = config.getHashFunction().newHasher().putBytes(body).hash();
        StringBuilder builder = new StringBuilder();
        builder.append(WEAK_ETAG_PREFIX);
        builder.append('"');
        builder.append(Base64.getEncoder().encodeToString(hashCode.asBytes()));
        builder.append('"');
        return builder.toString();
    }

    public boolean isEtagEnabledForRequest() {
        // Only GET requests are tagged; the config is read again on each call.
        if (config.isEtagDisabled() || !inMessageHelper.getRequestMethod().equals("GET")) {
            return false;
        } else {
            return true;
        }
    }

    public void handleMessagePreContentWrite() {
        // Store the ETAG support fur further user for this message.
        message.put(ShallowEtagCxfSupport.class, this);
        if (isEtagEnabledForRequest()) {
            logger.trace("ETag enabled for request [{}]. Setup CacheAndWriteOutputStream.", inMessageHelper.getRequestUrl());
            OutputStream originalContentStream = message.getContent(OutputStream.class);
            // With no stream to wrap, temporaryStream stays null and the post-write step does
            // nothing.
            if (originalContentStream != null) {
                this.originalContentStream = originalContentStream;
                this.temporaryStream = new CachedOutputStream();
                message.setContent(OutputStream.class, temporaryStream);
            } else {
                logger.debug("Can't process ETag outMessage.getContent(OutputStream.class) returned null.");
            }
        } else {
            logger.trace("ETag disabled for request [{}].", inMessageHelper.getRequestUrl());
        }
    }

    public void handleMessagePostContentWrite() {

        // Any case that was not buffered in the pre-write step skips all post-processing.
        if (isEtagEnabledForRequest() && temporaryStream != null) {
            try {
                // An identity check: if another interceptor replaced the stream, processing stops
                // with an exception, but the finally block still releases the buffer.
                if (message.getContent(OutputStream.class) == temporaryStream) {
                    // restore output stream
                    message.setContent(OutputStream.class, originalContentStream);
                    if (isEtagEnabledForResponse()) {
                        logger.trace("ETag enabled for response to url [{}].", inMessageHelper.getRequestUrl());
                        try {
                            byte[] responseContent = temporaryStream.getBytes();
                            String responseEtag = computeWeakEtag(responseContent);
                            String requestEtag = getRequestEtag();
                            outMessageHelper.setResponseHeader(HEADER_ETAG, responseEtag);
                            // Exact string comparison, so an If-None-Match holding a list of tags
                            // or "*" never matches and the full body is sent.
                            if (Objects.equals(requestEtag, responseEtag)) {
                                if (logger.isDebugEnabled())
                                    logger.debug("ETag [{}] equal to If-None-Match, sending 304", responseEtag);
                                // On a match the buffered bytes are dropped and only headers go
                                // out.
                                outMessageHelper.setResponseStatus(304);
                                // zero body
                                outMessageHelper.setResponseHeader("Content-Length", "0");
                            } else {
                                if (logger.isDebugEnabled())
                                    logger.debug("ETag [{}] not equal to If-None-Match [{}], sending normal response", responseEtag,
                                            requestEtag);
                                // copy from the buffered content to the original stream
                                writeResponseContentToPreviousStream();
                            }
                        } catch (IOException e) {
                            logger.error("ETag post processing failed for response to url [{}].", inMessageHelper.getRequestUrl(), e);
                            // If reading the buffer fails, the body is still copied, so the client
                            // gets a normal response.
                            writeResponseContentToPreviousStream();
                        }

                    } else {

                        logger.trace("ETag disabled for response to url [{}].", inMessageHelper.getRequestUrl());
                        writeResponseContentToPreviousStream();
                    }
                } else {
                    throw new IllegalStateException(
                            "Content OutputStream have been changed since handleMessagePreContentWrite!!!");
                }
            } finally {
                // The buffer may have spilled to a temporary file, so it is always closed;
                // clearing the field makes a second call a no-op.
                IOUtil.closeQuietly(temporaryStream);
                temporaryStream = null;
            }
        }
    }

    /**
     * Puts the original stream back for the fault response and releases the buffer, which may
     * spill to a temporary file.
     */
    public void handleFault() {
        // Only acts while a buffer is installed, so a fault after post-processing changes nothing.
        if (temporaryStream != null) {
            message.setContent(OutputStream.class, originalContentStream);
            IOUtil.closeQuietly(temporaryStream);
            temporaryStream = null;
        }
    }

    private void writeResponseContentToPreviousStream() {
        try {
            temporaryStream.writeCacheTo(originalContentStream);
        } catch (IOException e) {
            // Copy failures are rethrown unchecked because the callers declare no IOException.
            throw new RuntimeException(e);
        }
    }

    private String getRequestEtag() {
        return inMessageHelper.getRequestHeader(HEADER_IF_NONE_MATCH);
    }

    /**
     * Only a 200 response qualifies, and only with no ETag already set, no "no-store" directive
     * and an enabled Content-Type.
     */
    private boolean isEtagEnabledForResponse() {
        if (outMessageHelper.getResponseStatus() != 200 || responseAlreadyHasEtag()
                || responseHasCacheControlNoStore() || !isMediaTypeEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isMediaTypeEnabled() {
        // A response without a Content-Type header is not tagged.
        String contentType = outMessageHelper.getResponseHeader(HEADER_CONTENT_TYPE);
        // MediaType.valueOf throws IllegalArgumentException for a malformed Content-Type value.
        return contentType != null && config.isMediaTypeEnabled(MediaType.valueOf(contentType));
    }

    private boolean responseAlreadyHasEtag() {
        if (outMessageHelper.getResponseHeader(HEADER_ETAG) != null) {
            return true;
        }
        return false;
    }

    private boolean responseHasCacheControlNoStore() {
        String header = outMessageHelper.getResponseHeader(HEADER_CACHE_CONTROL);
        // A case-sensitive substring search, so "no-store" anywhere in the header value counts.
        if (header != null && header.contains(DIRECTIVE_NO_STORE)) {
            return true;
        }
        return false;
    }

    public static ShallowEtagCxfSupport lookupFrom(Message outMessage) {
        ShallowEtagCxfSupport etagSupport = outMessage.get(ShallowEtagCxfSupport.class);
        if (etagSupport == null) {
            // Normally unreachable: the support is stored on the out message before content is written
            throw new IllegalStateException("Could not find ShallowEtagSupport.");
        }
        return etagSupport;
    }

}
